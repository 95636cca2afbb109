/*
 * Exercises the USB token handler singleton under Robolectric against a simulated device. The
 * tests cover listing devices by vendor, the permission flow, opening a CCID or HID interface, and
 * writing and reading by handle or by serial. They also check detach and unregister. The usb
 * property fetches the singleton for the test's application on first use and installs a listener
 * that appends one word per callback to events. attach plugs in a device, touches usb so the
 * handler exists, idles the main looper and clears events, so each test asserts only callbacks
 * that come later.
 */
package `in`.co.valnovo.innait.dsc.pkcs11.USBHandler

import android.app.Application
import android.os.Looper.getMainLooper
import host.usb.SimulatedDevice
import host.usb.SimulatedDevice.Companion.PRODUCT_ID
import host.usb.SimulatedDevice.Companion.SERIAL
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class USBHandlerTest {
    /**
     * The vendor id that the handler is asked to search for the simulated token.
     */
    private val vid = 13196
    private val app: Application by lazy { RuntimeEnvironment.getApplication() }
    private val events = ArrayList<String>()
    private val usb by lazy {
        USBHandler.getInstance(app).apply {
            setUSBListener(object : USBPermissionListener {
                override fun onPermissionGranted() { events += "granted" }
                override fun onPermissionDenied() { events += "denied" }
                override fun onDeviceAttached() { events += "attached" }
                override fun onDeviceDetached() { events += "detached" }
                override fun onNoDeviceFound() { events += "none" }
            })
        }
    }

    /** The singleton outlives a test's application: each test makes its own. */
    @Before @After fun dropSingleton() = ReflectionHelpers.setStaticField(USBHandler::class.java, "instance", null)

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun attach(permission: Boolean, userGrants: Boolean = true) =
        SimulatedDevice.attach(app, permission, userGrants).also { usb; idle(); events.clear() }

    /** PC_to_RDR_IccPowerOn with bSeq 7. */
    private val powerOn = byteArrayOf(0x62, 0, 0, 0, 0, 0, 7, 0, 0, 0)

    @Test
    fun opensCcidInterfaceOncePermittedAndTransfers() {
        attach(permission = false)
        assertEquals(listOf("DSC Token"), usb.getCCIDDeviceList(vid)) // serial unreadable yet
        // Without permission, opening asks for it and returns the pending code. The simulated
        // user's grant is delivered at the next idle().
        assertEquals(USBHandler.PB_PERMISSION_PENDING, usb.openCCIDInterface(vid, "DSC Token"))
        idle()
        assertEquals(listOf("granted"), events)
        assertEquals(listOf(SERIAL), usb.getCCIDDeviceList(vid))
        assertEquals(0, usb.openCCIDInterface(vid, "DSC Token")) // the key listed before permission
        assertEquals(0, usb.openCCIDInterface(vid, SERIAL))
        val buf = ByteArray(64)
        assertEquals(10, usb.write(0, powerOn))
        val n = usb.read(0, buf)
        // 0x80 is the CCID RDR_to_PC_DataBlock reply, and byte 6 echoes bSeq 7.
        assertEquals(0x80.toByte(), buf[0])
        assertEquals(7.toByte(), buf[6])
        // Byte 1 is the data length, so the reply read is the 10-byte header plus that many data
        // bytes.
        assertEquals(n - 10, buf[1].toInt())
        // The serial-based overloads reach the same open channel as handle 0 and give the same
        // counts.
        assertEquals(10, usb.write(powerOn, SERIAL))
        assertEquals(n, usb.read(buf, SERIAL))
        // Handle 1 was never opened, so the read gives -3, the same code as a write on a closed
        // handle below.
        assertEquals(-3, usb.read(1, buf))
    }

    @Test
    fun findsHandleAndReopensClosedDevice() {
        attach(permission = true)
        // A null serial still opens the attached device, and it gets handle 0.
        usb.openCCIDInterface(vid, null)
        assertEquals(0, usb.getChannelId(SERIAL))
        // An unknown serial gives -1, and an unknown handle gives an empty serial.
        assertEquals(-1, usb.getChannelId("other"))
        assertEquals(SERIAL, usb.getSerialByHandle(0))
        assertEquals("", usb.getSerialByHandle(1))
        usb.closeDevice(0)
        assertEquals(-3, usb.write(0, powerOn))
        // openDevice reopens the closed device by its serial on handle 0. An empty serial also
        // opens it, and an unknown one gives -1.
        assertEquals(0, usb.openDevice(SERIAL))
        assertEquals(10, usb.write(0, powerOn))
        usb.closeDevice(SERIAL)
        assertEquals(0, usb.openDevice(""))
        assertEquals(-1, usb.openDevice("other"))
    }

    @Test
    fun initOpensHidInterface() {
        // hasPermission gives -1 with no matching device, 0 for a device without permission, and 1
        // once permission is granted.
        assertEquals(-1, usb.hasPermission(vid, PRODUCT_ID))
        attach(permission = false)
        assertEquals(USBHandler.PB_PERMISSION_PENDING, usb.init(vid, PRODUCT_ID, -1, "DSC Token"))
        idle()
        assertEquals(1, usb.hasPermission(vid, PRODUCT_ID))
        assertEquals(0, usb.init(vid, PRODUCT_ID, -1, "DSC Token")) // the key listed before permission
        // The device is listed when the third array holds 1, but not when it holds 7.
        assertEquals(listOf(SERIAL), usb.getConnectedDeviceList(intArrayOf(vid), intArrayOf(PRODUCT_ID), intArrayOf(1), 1))
        assertEquals(listOf<String>(), usb.getConnectedDeviceList(intArrayOf(vid), intArrayOf(PRODUCT_ID), intArrayOf(7), 1))
        assertEquals(0, usb.init(vid, PRODUCT_ID, -1, SERIAL))
        // CTAPHID INIT on the broadcast channel: the answer carries the nonce back.
        val init = ByteArray(64).also { byteArrayOf(-1, -1, -1, -1, 0x86.toByte(), 0, 8, 1, 2, 3, 4, 5, 6, 7, 8).copyInto(it) }
        // Bytes 0 to 3 are the broadcast channel, byte 4 the INIT command 0x86, bytes 5 and 6 the
        // length 8, and bytes 7 to 14 the nonce.
        assertEquals(64, usb.write(0, init))
        val answer = ByteArray(64)
        assertEquals(64, usb.readWithTimeout(0, answer, 1000))
        // The reply must keep the channel and command in bytes 0 to 4 and the nonce in bytes 7 to
        // 14.
        assertArrayEquals(init.copyOfRange(0, 5), answer.copyOfRange(0, 5))
        assertArrayEquals(init.copyOfRange(7, 15), answer.copyOfRange(7, 15))
        // No further report is pending, so a 10 ms read times out and gives -1.
        assertEquals(-1, usb.readWithTimeout(0, answer, 10))
    }

    @Test
    fun permissionAnswersReachListener() {
        // With no device attached, the no-argument check reports onNoDeviceFound.
        usb.checkAndRequestPermission()
        assertEquals(listOf("none"), events)
        val device = attach(permission = false)
        assertEquals(0, usb.hasPermission(vid, PRODUCT_ID))
        usb.checkAndRequestPermission(vid, PRODUCT_ID)
        usb.checkAndRequestPermission(vid, PRODUCT_ID) // still waiting: not asked twice
        idle()
        // After the grant, the no-argument check reports granted again, which makes the second
        // "granted".
        usb.checkAndRequestPermission()
        assertEquals(listOf("granted", "granted"), events)
        events.clear()
        SimulatedDevice.detach(app, device)
        attach(permission = false, userGrants = false)
        usb.requestPermission(vid, PRODUCT_ID)
        usb.requestPermission(vid, 1)
        usb.checkAndRequestPermission(vid, 1)
        idle()
        assertEquals(listOf("none", "denied"), events)
    }

    @Test
    fun detachIsHandledWhileAReadWaits() {
        attach(permission = true)
        usb.openCCIDInterface(vid, SERIAL)
        // The reader blocks for up to 3 seconds, and the sleep lets it start waiting before the
        // detach.
        val reader = Thread { usb.readWithTimeout(0, ByteArray(64), 3000) }.apply { start() }
        Thread.sleep(300)
        val started = System.nanoTime()
        SimulatedDevice.detach(app, attach(permission = true))
        idle()
        // The detach must be handled in well under the reader's 3-second timeout, not after it.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 1500)
        assertEquals(listOf("detached"), events)
        reader.join()
    }

    @Test
    fun detachDropsEntryAndUnregisterStopsEvents() {
        val device = attach(permission = true)
        usb.openCCIDInterface(vid, "")
        SimulatedDevice.detach(app, device)
        idle()
        assertEquals(listOf("detached"), events)
        // After a detach, the device's serial no longer resolves to a handle.
        assertEquals(-1, usb.getChannelId(SERIAL))
        val again = attach(permission = true)
        usb.openCCIDInterface(vid, SERIAL)
        usb.deinit()
        // deinit drops the open handles, so handle 0 has no serial any more.
        assertEquals("", usb.getSerialByHandle(0))
        usb.unregister()
        // A second unregister must not throw, and after it no callback reaches events.
        usb.unregister()
        SimulatedDevice.detach(app, again)
        idle()
        assertEquals(listOf<String>(), events)
    }
}
