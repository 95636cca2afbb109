/*
 * Opens a HID device for the HID channel, asking the user for USB permission when needed, or
 * writes bytes to the device already open. OPEN stores the connection, the claimed interface and
 * both interrupt endpoints on the shared controller. UsbBulkRead, UsbDeviceCommand and WRITE read
 * that controller state later. opened becomes true only once all four are stored. Every answer
 * goes through ResultChannel, which delivers it to Flutter on the main thread.
 */
package app.ccid

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import androidx.core.content.ContextCompat
import handlers.ResultHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** Opens a HID device (arg: its label) or writes to the open one (arg: the bytes), by [op]. */
class UsbOperation(private val controller: UsbHidController, private val arg: Any, private val op: Op) : ResultHandler {

    enum class Op { OPEN, WRITE }

    override fun invoke(reply: Any?): Any? {
        val result = reply as ResultChannel
        if (op == Op.WRITE) {
            val bytes = arg as ByteArray
            val conn = controller.connection
            if (!controller.opened || conn == null) return result.error("NOT_OPEN", "Device not open", null)
            // The write times out after 5000 ms; on success the answer is the number of bytes
            // sent.
            val n = conn.bulkTransfer(controller.outEndpoint, bytes, bytes.size, 5000)
            if (n < 0) result.error("WRITE_FAIL", "USB write failed", null) else result.success(n)
            return null
        }
        val device = controller.findDevice(arg as String)
            ?: return result.error("NO_DEVICE", "No HID device found", null)
        // askPermission blocks until the answer arrives. Its receiver is dispatched on the main
        // thread, so if this ran on the main thread it could only time out and answer
        // PERMISSION_DENIED.
        if (!controller.usbManager.hasPermission(device) && !askPermission(device))
            return result.error("PERMISSION_DENIED", "USB permission denied", null)
        // The first HID interface (class 3) and its interrupt endpoints.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass != UsbConstants.USB_CLASS_HID) continue
            val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_INT }
            val inEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val outEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            // If the first HID interface lacks an interrupt endpoint in either direction, the
            // search stops there. Later interfaces are not tried, and the answer is NO_HID.
            if (inEp == null || outEp == null) break
            // Releasing first leaves opened false, so a failed open or claim below leaves no
            // earlier device looking usable.
            controller.release()
            val conn = controller.usbManager.openDevice(device)
                ?: return result.error("OPEN_FAILED", "Failed to open USB device", null)
            // force = true lets the claim take the interface even when a kernel driver holds it.
            if (!conn.claimInterface(iface, true)) {
                conn.close()
                return result.error("CLAIM_FAILED", "Failed to claim HID interface", null)
            }
            // These are stored only after the claim succeeds, so a failed open never leaves half
            // the state set.
            controller.connection = conn
            controller.usbInterface = iface
            controller.inEndpoint = inEp
            controller.outEndpoint = outEp
            controller.opened = true
            return result.success(true)
        }
        return result.error("NO_HID", "No HID interface with interrupt endpoints", null)
    }

    /** Asks the user and waits up to a minute for the answer broadcast; true when granted. */
    private fun askPermission(device: UsbDevice): Boolean {
        val context = controller.activity
        val action = context.packageName + ".USB_HID_PERMISSION"
        // BooleanRef starts false, so a wait that times out returns false.
        val granted = Ref.BooleanRef()
        val latch = CountDownLatch(1)
        val receiver = PermissionReceiver(granted, latch)
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            // Mutable, so the system can add EXTRA_PERMISSION_GRANTED ("permission") to the intent.
            val intent = Intent(action).setPackage(context.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
            // request.
            controller.usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            // The await result itself is ignored; granted.element alone decides the answer.
            latch.await(60, TimeUnit.SECONDS)
        } finally {
            // The finally block unregisters the receiver even when requestPermission or the wait
            // throws.
            context.unregisterReceiver(receiver)
        }
        return granted.element
    }
}
