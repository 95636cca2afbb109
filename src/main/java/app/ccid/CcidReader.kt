package app.ccid

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.tasks.DispatchTask
import elronia.info.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Handles the CCID reader channel. Each call becomes a [CcidOperation] (by its index in [methods])
 * run one at a time on a background thread; this object holds the reader state they share.
 */
class CcidReader(val activity: MainActivity) : MethodChannel.MethodCallHandler {

    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    val vendorIds = setOf(13196)
    private val executor = Executors.newSingleThreadExecutor()
    private val methods = listOf("isConnected", "listReaders", "getDeviceInfo", "connect", "powerOn", "reset", "powerOff", "disconnect")

    var connection: UsbDeviceConnection? = null
    var ccidInterface: UsbInterface? = null
    var outEndpoint: UsbEndpoint? = null
    var inEndpoint: UsbEndpoint? = null
    /** bSeq of the next command; only its low byte is sent. */
    var sequence = 0
    /** USB transfer timeout in ms. */
    var timeout = 5000
    /** Size of the buffer a response is read into. */
    var maxPacket = 1024

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val op = methods.indexOf(call.method)
        if (op < 0) return result.notImplemented()
        val task = if (op == 3) CcidOperation(this, call.method) else CcidOperation(this, op)
        executor.execute(DispatchTask(task, 10, ResultChannel(this, result)))
    }

    /** The first attached device of [vendorIds] with a CCID interface (class 11). */
    fun findDevice(): UsbDevice? = usbManager.deviceList.values.firstOrNull { d ->
        d.vendorId in vendorIds && (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CSCID }
    }

    /** Drops whatever still waits on the IN endpoint, so the next response answers the next command. */
    fun sync(connection: UsbDeviceConnection) {
        val buf = ByteArray(maxPacket)
        while (connection.bulkTransfer(inEndpoint, buf, buf.size, 10) > 0) { }
    }
}
