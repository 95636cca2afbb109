// Stands in for a USB crypto token plugged into the phone: vendor 13196 "DSC Token" with a CCID
// interface (a reader with a card) and a CTAPHID interface. It is the device's firmware: OUT bytes
// go to the interface's UsbFunction, whose answers wait for IN transfers; and it answers the serial
// number as Android 10+ does (only with permission).
package host.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class SimulatedDevice(
    private val context: Context,
    /** What the simulated user answers to a permission request. */
    @Volatile var userGrants: Boolean,
    val ccid: UsbFunction,
    val hid: UsbFunction,
) : IUsbSerialReader {

    private lateinit var device: UsbDevice
    @Volatile private var attached = true
    private val answers = HashMap<Int, LinkedBlockingDeque<ByteArray>>()

    private fun queue(inAddress: Int) = synchronized(answers) { answers.getOrPut(inAddress) { LinkedBlockingDeque() } }

    /** Bytes sent to an OUT endpoint: its interface's function answers on that interface's IN endpoint. */
    fun write(endpoint: UsbEndpoint, data: ByteArray): Int {
        if (!attached) return -1
        val iface = interfaces().first { i -> (0 until i.endpointCount).any { i.getEndpoint(it).address == endpoint.address } }
        val inEp = (0 until iface.endpointCount).map { iface.getEndpoint(it) }.first { it.address and 0x80 != 0 }
        val fn = if (iface.interfaceClass == CCID_CLASS) ccid else hid
        fn.onOut(data).forEach { queue(inEp.address).putLast(it) }
        return data.size
    }

    /** The next answer for an IN endpoint, waiting up to [timeout] ms (0: forever); -1 when none. */
    fun read(endpoint: UsbEndpoint, buf: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (!attached) return -1
        val q = queue(endpoint.address)
        val a = (if (timeout == 0) q.takeFirst() else q.pollFirst(timeout.toLong(), TimeUnit.MILLISECONDS)) ?: return -1
        val n = minOf(length, a.size)
        a.copyInto(buf, offset, 0, n)
        if (n < a.size) q.putFirst(a.copyOfRange(n, a.size))
        return n
    }

    private fun interfaces() = (0 until device.interfaceCount).map { device.getInterface(it) }

    override fun getSerial(packageName: String?): String {
        if (!(context.getSystemService(Context.USB_SERVICE) as UsbManager).hasPermission(device))
            throw SecurityException("User has not given permission to device $device")
        return SERIAL
    }

    override fun asBinder(): IBinder? = null

    companion object {
        const val VENDOR_ID = 13196
        const val PRODUCT_ID = 0x0302
        const val PRODUCT = "DSC Token"
        const val MANUFACTURER = "Simulated Tokens"
        const val SERIAL = "SIM0001"
        const val CCID_CLASS = 11
        const val HID_CLASS = 3
        const val CCID_ID = 0
        const val HID_ID = 1
        private var count = 0

        /**
         * Plugs a device in (with or without permission already given) and sends the attach
         * broadcast; [userGrants] is the simulated user's answer to a permission request.
         */
        fun attach(
            context: Context, permission: Boolean, userGrants: Boolean = true,
            ccid: UsbFunction = CcidFunction(), hid: UsbFunction = CtapHidFunction(),
        ): UsbDevice {
            val sim = SimulatedDevice(context, userGrants, ccid, hid)
            val ccidIface = UsbInterface(CCID_ID, 0, "CCID", CCID_CLASS, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x82, 2, 64, 0)))
            }
            val hidIface = UsbInterface(HID_ID, 0, "FIDO", HID_CLASS, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x03, 3, 64, 5), UsbEndpoint(0x84, 3, 64, 5)))
            }
            val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(ccidIface, hidIface)) }
            val name = "/dev/bus/usb/001/%03d".format(++count)
            sim.device = UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, MANUFACTURER, PRODUCT, "1.00",
                arrayOf(config), SERIAL, false, false, false, false, false).build(sim)
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(sim.device, permission)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, sim.device))
            return sim.device
        }

        /** Unplugs the device: its transfers fail from now on, and the detach broadcast goes out. */
        fun detach(context: Context, device: UsbDevice) {
            of(device)?.attached = false
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        }

        /** The simulation behind a device, or null for a device not made here. */
        fun of(device: UsbDevice): SimulatedDevice? =
            ReflectionHelpers.getField<Any?>(device, "mSerialNumberReader") as? SimulatedDevice
    }
}
