/*
 * Serves a Flutter method channel for HID-style USB access. onMethodCall maps each method name to
 * a command object and passes it to runOnExecutor, which queues it on one single-thread executor
 * together with a ResultChannel wrapping the caller's result. Because commands run one at a time
 * in submission order on that thread, the connection, interface and endpoint fields are shared by
 * the open, write, read and close commands that run in sequence. findDevice and describeDevice
 * select a device by vendor id and an optional serial label.
 */
package app.ccid

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tasks.DispatchTask
import elronia.info.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Handles the HID method calls (listDevices, open, close, write, read, isOpen,
 * getDeviceInfo) for USB devices of one vendor id. Every call runs on a single
 * background thread.
 */
class UsbHidController(val activity: MainActivity) : MethodChannel.MethodCallHandler {

    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile so that reads from threads other than the executor see the latest value.
     */
    @Volatile var opened = false
    var connection: UsbDeviceConnection? = null
    var usbInterface: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listDevices" -> runOnExecutor(result, UsbDeviceCommand(UsbDeviceCommand.Op.LIST_DEVICES, this))
            "open" -> {
                // An empty serial lets findDevice take the first device with the matching vendor
                // id.
                val serial = call.argument<String>("serial").orEmpty()
                Log.i("PrecisionHid", "onMethodCall: open dispatched (serial='$serial')")
                runOnExecutor(result, UsbOperation(this, serial, UsbOperation.Op.OPEN))
            }
            "close" -> runOnExecutor(result, UsbDeviceCommand(UsbDeviceCommand.Op.CLOSE, this))
            "write" -> {
                val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                runOnExecutor(result, UsbOperation(this, bytes, UsbOperation.Op.WRITE))
            }
            "read" -> {
                // When the caller omits them, reads default to up to 4096 bytes and a 60000 ms
                // wait.
                val maxLen = call.argument<Int>("maxLen") ?: 4096
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 60000
                runOnExecutor(result, UsbBulkRead(this, maxLen, timeoutMs))
            }
            "isOpen" -> runOnExecutor(result, UsbDeviceCommand(UsbDeviceCommand.Op.IS_OPEN, this))
            "getDeviceInfo" -> runOnExecutor(result, UsbDeviceCommand(UsbDeviceCommand.Op.GET_DEVICE_INFO, this))
            else -> result.notImplemented()
        }
    }

    fun runOnExecutor(result: MethodChannel.Result, task: (Any?) -> Any?) {
        // Queuing every command on the same single-thread executor keeps calls from overlapping on
        // the shared connection.
        executor.execute(DispatchTask(task, 6, ResultChannel(this, result)))
    }

    // Only devices with vendor id 13196 are considered.
    fun findDevice(serial: String?): UsbDevice? = usbManager.deviceList.values.firstOrNull { it.vendorId == 13196 && (serial.isNullOrEmpty() || describeDevice(it) == serial) }

    /**
     * Builds the label compared with a requested serial: the serial number only when permission is
     * held, otherwise the product name, then the device name, and any exception falls back to the
     * names; e.g. a name with a trailing NUL and spaces is cut to its visible text.
     */
    fun describeDevice(device: UsbDevice): String {
        val name = try {
            if (usbManager.hasPermission(device)) {
                device.serialNumber ?: device.productName ?: device.deviceName
            } else {
                device.productName ?: device.deviceName
            }
        } catch (e: Exception) {
            device.productName ?: device.deviceName
        }
        // Keep printable ASCII only.
        return name.filter { it >= ' ' && it < '\u007f' }.trim()
    }
}
