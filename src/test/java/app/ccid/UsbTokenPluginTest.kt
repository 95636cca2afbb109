/*
 * Tests the token method channel against a software token, which is a PKCS12 file named by the
 * "token.p12" system property, with a SimulatedDevice standing in for the USB attach. The test
 * loads the same file through KeyStore, so it can check every returned signature against the
 * matching certificate. USBHandler's singleton and UsbTokenPlugin's static fields outlive a single
 * test, so init clears them before the activity is built. Channel errors become "E:" plus the
 * error message, or the code when there is no message.
 */
package app.ccid

import android.os.Looper.getMainLooper
import elronia.info.MainActivity
import host.usb.SimulatedDevice
import `in`.co.valnovo.innait.dsc.pkcs11.USBHandler.USBHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class UsbTokenPluginTest {
    /**
     * This path is relative, so it resolves against the working directory of the test run.
     */
    private val tokenFile = File("src/test/resources/token/token.p12")
    /**
     * The same PIN unlocks the PKCS12 file for the KeyStore and logs in to the token.
     */
    private val pin = "482916"
    private val activity: MainActivity

    init {
        // This must be set before connect; the lockout test points it at a copy after init.
        System.setProperty("token.p12", tokenFile.absolutePath)
        // The USB handler and the token state are process-wide: start each test afresh.
        ReflectionHelpers.setStaticField(USBHandler::class.java, "instance", null)
        UsbTokenPlugin.handlerReady = false
        UsbTokenPlugin.pkcs11 = null
        UsbTokenPlugin.sessionHandle = 0L
        // The activity is built last so that it starts from the cleared plugin state.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls the token channel as Dart does, idling the main looper until the answer: the value, or "E:message". */
    private fun call(method: String, args: Map<String, Any>? = null): Any? =
        activity.callChannel(MainActivity.TOKEN_CHANNEL, method, args, 20_000)
            .let { if (it is ChannelError) "E:${it.message ?: it.code}" else it }

    /**
     * The device is attached with permission already granted, so connect needs no user prompt.
     */
    private fun connect(): Any? { SimulatedDevice.attach(activity, permission = true); return call("connect") }

    /**
     * The KeyStore is lazy, so only tests that verify signatures load the file.
     */
    private val store by lazy { KeyStore.getInstance("PKCS12").apply { tokenFile.inputStream().use { load(it, pin.toCharArray()) } } }

    private fun cert(alias: String) = store.getCertificate(alias) as X509Certificate

    /**
     * The data is sent as Base64, and the key selector pairs such as "cn" or "thumbprint" are
     * spread into the arguments.
     */
    private fun sign(data: ByteArray, vararg by: Pair<String, String>) =
        call("signData", mapOf("data" to Base64.getEncoder().encodeToString(data), *by))

    /**
     * sig is the Base64 string that signData returned; it is verified as SHA256withRSA with the
     * alias's certificate.
     */
    private fun verifies(alias: String, data: ByteArray, sig: Any?) = Signature.getInstance("SHA256withRSA").run {
        initVerify(cert(alias)); update(data); verify(Base64.getDecoder().decode(sig as String))
    }

    @Test fun connectNeedsTokenAndPermission() {
        // With no device attached, connect answers false rather than an error.
        assertEquals(false, call("connect"))
        val refused = SimulatedDevice.attach(activity, permission = false, userGrants = false)
        assertEquals(false, call("connect"))
        // The refused device is detached so that the next attach is the only device present.
        SimulatedDevice.detach(activity, refused)
        SimulatedDevice.attach(activity, permission = false, userGrants = true)
        assertEquals(true, call("connect"))
    }

    @Test fun serialNumberAndDeviceInfo() {
        connect()
        val info = call("getDeviceInfo") as Map<*, *>
        assertEquals("token", info["label"])
        assertEquals("Software token", info["manufacturer"])
        assertEquals("PKCS12 file", info["model"])
        // The serial is 16 characters long, and getSerialNumber must report the same value.
        assertEquals(16, (info["serialNumber"] as String).length)
        assertEquals(info["serialNumber"], call("getSerialNumber"))
    }

    @Test fun wrongPinThenRightPin() {
        connect()
        // The first wrong PIN reports 3 in the error text.
        assertEquals("E:WRONG_PIN:3", call("login", mapOf("pin" to "000000")))
        assertEquals(true, call("login", mapOf("pin" to pin)))
    }

    @Test fun wrongPinsCountDownToLocked() {
        // Failed logins change the token file, so this test works on a temporary copy to keep the
        // shared fixture intact.
        val copy = File.createTempFile("locked", ".p12").apply { deleteOnExit() }
        tokenFile.copyTo(copy, overwrite = true)
        System.setProperty("token.p12", copy.absolutePath)
        connect()
        val left = (1..3).map { call("login", mapOf("pin" to "000000")) }
        // Three wrong PINs report 3, 1 and 0 in that order.
        assertEquals(listOf("E:WRONG_PIN:3", "E:WRONG_PIN:1", "E:WRONG_PIN:0"), left)
        // Once the count is 0, even the correct PIN is refused, and the token stays locked.
        assertEquals("E:WRONG_PIN:0", call("login", mapOf("pin" to pin)))
    }

    @Test fun signsDataByThumbprintCnOrDigestInfo() {
        connect()
        call("login", mapOf("pin" to pin))
        val data = "document to sign".toByteArray()
        // The thumbprint is the SHA-1 of the DER certificate as 40 uppercase hex characters.
        val tp = MessageDigest.getInstance("SHA-1").digest(cert("alice").encoded).joinToString("") { "%02X".format(it) }
        assertTrue(verifies("alice", data, sign(data, "thumbprint" to tp)))
        assertTrue(verifies("bob", data, sign(data, "cn" to "Bob Signer")))
        // This is a DigestInfo: a fixed 19-byte header followed by the 32-byte SHA-256 of the
        // data, 51 bytes in all.
        val digestInfo = byteArrayOf(0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03,
            0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20) + MessageDigest.getInstance("SHA-256").digest(data)
        // The signature still verifies over the raw data, so the prepared DigestInfo is signed as
        // given and is not hashed again; the lowercase CN also matches "Bob Signer".
        assertTrue(verifies("bob", data, sign(digestInfo, "cn" to "bob signer")))
        // An unknown CN gives an error that names the CN that was asked for.
        assertEquals("E:Private key not found for CN=Nobody", sign(data, "cn" to "Nobody"))
    }

    @Test fun alwaysAuthenticateKeyTakesThePinOnce() {
        connect()
        call("login", mapOf("pin" to pin))
        val data = "one more".toByteArray()
        assertTrue(verifies("always-auth-carol", data, sign(data, "cn" to "Carol Always")))
        // A second signature with the same key fails until the PIN is entered again.
        assertEquals("E:PIN required for signing (re-enter PIN)", sign(data, "cn" to "Carol Always"))
        call("login", mapOf("pin" to pin))
        assertTrue(verifies("always-auth-carol", data, sign(data, "cn" to "Carol Always")))
    }

    @Test fun certRefsWithEqualIdBytesAreEqual() {
        val a = CertRef("alice signer", "tp", byteArrayOf(1, 2))
        // The two CertRefs use separate byte arrays with the same content, yet are equal with
        // equal hashes.
        assertEquals(a, CertRef("alice signer", "tp", byteArrayOf(1, 2)))
        assertEquals(a.hashCode(), CertRef("alice signer", "tp", byteArrayOf(1, 2)).hashCode())
    }

    @Test fun detachDropsLoginAndDisconnectEnds() {
        val device = SimulatedDevice.attach(activity, permission = true)
        call("connect")
        call("login", mapOf("pin" to pin))
        SimulatedDevice.detach(activity, device)
        // Idling lets the detach be handled before the device is attached again.
        shadowOf(getMainLooper()).idle()
        SimulatedDevice.attach(activity, permission = true)
        // After the detach the login is gone, so signing fails even with a device attached again.
        assertTrue((sign(byteArrayOf(1), "cn" to "Bob Signer") as String).startsWith("E:"))
        assertEquals(true, call("disconnect"))
        // After disconnect, calls that need the token answer "Token not connected".
        assertEquals("E:Token not connected", call("getSerialNumber"))
    }

    @Test fun derSequenceMustCoverExactlyTheRest() {
        fun der(vararg b: Int) = UsbTokenPlugin.isDerSequence(ByteArray(b.size) { b[it].toByte() })
        // Tag 0x30 with a short-form length of 3 and exactly 3 bytes after it passes.
        assertTrue(der(0x30, 0x03, 0x02, 0x01, 0x05))
        // The long form 0x81 0x80 means 128 content bytes, and exactly 128 follow.
        assertTrue(UsbTokenPlugin.isDerSequence(byteArrayOf(0x30, 0x81.toByte(), 0x80.toByte()) + ByteArray(128)))
        // A declared length of 4 with only 3 bytes following fails.
        assertFalse(der(0x30, 0x04, 0x02, 0x01, 0x05))
        // A declared length of 2 with 3 bytes following fails, because the length must cover
        // exactly the rest.
        assertFalse(der(0x30, 0x02, 0x02, 0x01, 0x05))
        // Tag 0x31 is not accepted as a sequence.
        assertFalse(der(0x31, 0x03, 0x02, 0x01, 0x05))
        // The indefinite length 0x80 is rejected.
        assertFalse(der(0x30, 0x80, 0x02, 0x01, 0x05, 0x00, 0x00))
        // 0x82 needs two length bytes, and only one is present.
        assertFalse(der(0x30, 0x82, 0x01))
        // A lone tag with no length byte fails.
        assertFalse(der(0x30))
    }
}
