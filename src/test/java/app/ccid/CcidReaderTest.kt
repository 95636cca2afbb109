/*
 * Drives CcidReader through the CCID method channel under Robolectric, using a simulated token,
 * and checks the answers Dart would receive. The tests cover listing and describing the reader,
 * permission before connecting, and power-on, reset and power-off. They also cover a missing or
 * unplugged reader and the limit on reads while the reader asks for more time.
 */
package app.ccid

import android.hardware.usb.UsbManager
import elronia.info.MainActivity
import host.usb.CcidFunction
import host.usb.SimulatedDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CcidReaderTest {
    /**
     * JUnit makes a new instance for each test, so each test builds its own activity on first use.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The expected ATR comes from a separate CcidFunction, so the tests rely on every CcidFunction
     * giving the same ATR.
     */
    private val atr = CcidFunction().atr

    /** Calls the CCID channel as Dart does; answers the result, or the error code. */
    private fun call(method: String): Any? =
        activity.callChannel(MainActivity.CCID_CHANNEL, method, null, 60_000).let { if (it is ChannelError) it.code else it }

    private fun attach(permission: Boolean, ccid: CcidFunction = CcidFunction()) =
        SimulatedDevice.attach(activity, permission, ccid = ccid)

    @Test
    fun listsReaderAndDescribesIt() {
        attach(permission = false)
        assertEquals(listOf("DSC Token [13196:${SimulatedDevice.PRODUCT_ID}]"), call("listReaders"))
        val info = call("getDeviceInfo") as Map<*, *>
        assertEquals(false, info["connected"])
        assertEquals(SimulatedDevice.MANUFACTURER, info["manufacturerName"])
        assertEquals(13196, info["vendorId"])
        assertEquals("N/A", info["serialNumber"]) // unreadable without permission
        // "transmit" is not in CcidReader's method list, so onMethodCall answers notImplemented
        // without queuing a task.
        assertEquals("notImplemented", call("transmit"))
    }

    @Test
    fun connectsOnceGrantedAndDisconnects() {
        val device = attach(permission = false)
        // Without permission, connect answers PERMISSION_PENDING rather than failing. Granting it
        // through the UsbManager shadow lets the second connect succeed.
        assertEquals("PERMISSION_PENDING", call("connect"))
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        assertEquals(true, call("connect"))
        assertEquals(true, call("isConnected"))
        assertEquals(SimulatedDevice.SERIAL, (call("getDeviceInfo") as Map<*, *>)["serialNumber"])
        assertEquals(true, call("disconnect"))
        assertEquals(false, call("isConnected"))
    }

    @Test
    fun powersCardOnResetsAndOff() {
        attach(permission = true)
        // A card command before connect answers NOT_OPEN.
        assertEquals("NOT_OPEN", call("powerOn"))
        call("connect")
        assertArrayEquals(atr, call("powerOn") as ByteArray)
        assertArrayEquals(atr, call("reset") as ByteArray)
        assertEquals(true, call("powerOff"))
    }

    @Test
    fun noReaderOrUnpluggedOne() {
        assertEquals("NO_DEVICE", call("connect"))
        // With no reader attached, the device info holds only connected = false.
        assertEquals(mapOf("connected" to false), call("getDeviceInfo"))
        val device = attach(permission = true)
        call("connect")
        SimulatedDevice.detach(activity, device)
        // After a detach, isConnected answers false without disconnect being called.
        assertEquals(false, call("isConnected"))
    }

    @Test
    fun waitsWhileReaderAsksForTime() {
        val ccid = CcidFunction(timeExtensions = 3)
        attach(permission = true, ccid = ccid)
        call("connect")
        assertArrayEquals(atr, call("powerOn") as ByteArray)
        // The change is made on the same CcidFunction the simulated device holds, so the next
        // powerOn sees the new count.
        ccid.timeExtensions = 10 // an 11th read is not made
        assertEquals("RECV_FAIL", call("powerOn"))
    }
}
