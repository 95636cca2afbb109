/*
 * Drives MainActivity's HID method channel under Robolectric against a SimulatedDevice attached to
 * a freshly built activity. The cases cover listing, opening with a permission request, a
 * write/read exchange, closing, and device info. Each channel error is flattened to an "E:code"
 * string, so success values and failures are compared the same way.
 */
package app.ccid

import android.hardware.usb.UsbManager
import elronia.info.MainActivity
import host.usb.SimulatedDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbHidControllerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Calls the HID channel as Dart does, idling the main looper until the answer: the value, or "E:code". */
    private fun call(method: String, args: Map<String, Any>? = null): Any? =
        activity.callChannel(MainActivity.HID_CHANNEL, method, args, 10_000).let { if (it is ChannelError) "E:${it.code}" else it }

    /**
     * With permission false the device starts without USB permission, and grants decides whether
     * the simulated user accepts the request that open makes.
     */
    private fun attach(permission: Boolean, grants: Boolean = true) = SimulatedDevice.attach(activity, permission, grants)

    @Test fun listDevicesGivesLabelsOfVendorDevices() {
        // With no device attached the list is empty rather than an error.
        assertEquals(emptyList<String>(), call("listDevices"))
        attach(false)
        // The device is listed even though permission was not granted.
        assertEquals(listOf(SimulatedDevice.PRODUCT), call("listDevices"))
    }

    @Test fun openAsksPermissionAndOpens() {
        val device = attach(permission = false, grants = true)
        assertEquals(false, call("isOpen"))
        // The "serial" argument is matched against the label that listDevices reports, which here
        // is the product name and not SimulatedDevice.SERIAL.
        assertEquals(true, call("open", mapOf("serial" to SimulatedDevice.PRODUCT)))
        // Opening went through a real permission request, so UsbManager now reports the
        // permission.
        assertEquals(true, activity.getSystemService(UsbManager::class.java)!!.hasPermission(device))
        assertEquals(true, call("isOpen"))
    }

    @Test fun openFailsWhenRefusedOrUnknown() {
        attach(permission = false, grants = false)
        // Without a serial, open takes the attached device; a refused request gives
        // PERMISSION_DENIED and leaves the controller closed.
        assertEquals("E:PERMISSION_DENIED", call("open"))
        assertEquals(false, call("isOpen"))
        // A serial that matches no attached device gives NO_DEVICE.
        assertEquals("E:NO_DEVICE", call("open", mapOf("serial" to "NOPE")))
    }

    @Test fun writeInitThenReadAnswer() {
        attach(true)
        call("open")
        val nonce = ByteArray(8) { (it + 1).toByte() }
        // Layout of the 64-byte packet: bytes 0–3 are 0xFF, byte 4 is 0x86, bytes 5–6 are 0 and 8,
        // and the 8-byte nonce fills bytes 7–14; the rest stays zero.
        val init = ByteArray(64).also { byteArrayOf(-1, -1, -1, -1, 0x86.toByte(), 0, 8).copyInto(it); nonce.copyInto(it, 7) }
        assertEquals(64, call("write", mapOf("bytes" to init)))
        val answer = call("read", mapOf("maxLen" to 64, "timeoutMs" to 2000)) as ByteArray
        assertEquals(64, answer.size)
        // The first seven bytes of the answer match the request except byte 6, so the expected
        // header is FF FF FF FF 86 00 11 where the request had 00 08.
        assertArrayEquals(init.copyOf(7).also { it[6] = 17 }, answer.copyOf(7))
        assertArrayEquals(nonce, answer.copyOfRange(7, 15))
        // ByteBuffer reads big-endian, so this checks that bytes 15–18 are not all 0xFF.
        assertNotEquals(-1, java.nio.ByteBuffer.wrap(answer, 15, 4).int)
    }

    @Test fun closeThenWriteAndReadFail() {
        // A write before any open fails with NOT_OPEN.
        assertEquals("E:NOT_OPEN", call("write", mapOf("bytes" to ByteArray(64))))
        attach(true)
        call("open")
        assertEquals(true, call("close"))
        assertEquals(false, call("isOpen"))
        assertEquals("E:NOT_OPEN", call("write", mapOf("bytes" to ByteArray(64))))
        // After close, both directions report NOT_OPEN rather than a transfer failure.
        assertEquals("E:NOT_OPEN", call("read", mapOf("timeoutMs" to 50)))
    }

    @Test fun transfersFailWithoutAnswerOrDevice() {
        val device = attach(true)
        call("open")
        // The device is open but nothing was written, so no answer arrives within 50 ms and the
        // read gives READ_FAIL.
        assertEquals("E:READ_FAIL", call("read", mapOf("timeoutMs" to 50)))
        SimulatedDevice.detach(activity, device)
        // Once the device is detached while open, the write fails with WRITE_FAIL rather than
        // NOT_OPEN.
        assertEquals("E:WRITE_FAIL", call("write", mapOf("bytes" to ByteArray(64))))
    }

    @Test fun getDeviceInfoDescribesDevice() {
        assertEquals("E:NO_DEVICE", call("getDeviceInfo"))
        attach(true)
        call("open")
        val info = call("getDeviceInfo") as Map<*, *>
        // serialNumber carries SimulatedDevice.SERIAL, whereas the label used to open and list is
        // PRODUCT.
        assertEquals(SimulatedDevice.SERIAL, info["serialNumber"])
        assertEquals(SimulatedDevice.PRODUCT, info["productName"])
        assertEquals(SimulatedDevice.VENDOR_ID, info["vendorId"])
        assertEquals(SimulatedDevice.PRODUCT_ID, info["productId"])
        assertEquals(true, info["opened"])
    }
}
