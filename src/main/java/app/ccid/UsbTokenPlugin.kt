package app.ccid

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchTask
import elronia.info.MainActivity
import `in`.co.valnovo.innait.dsc.pkcs11.USBHandler.USBHandler
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Exception
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import task.Task
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The token channel's handler: each call runs as a task on a worker thread, one at a time under
 * [lock], against the PKCS#11 module of the USB token; the answer comes back on the main thread.
 */
class UsbTokenPlugin(val activity: MainActivity) : MethodChannel.MethodCallHandler {

    val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newCachedThreadPool()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val job: () -> Any? = when (call.method) {
            "connect" -> TokenSignTask(this, TokenSignTask.KIND_CONNECT)
            "disconnect" -> TokenSignTask(this, TokenSignTask.KIND_DISCONNECT)
            "getSerialNumber" -> TokenSignTask(this, TokenSignTask.KIND_GET_SERIAL)
            "getDeviceInfo" -> TokenSignTask(this, TokenSignTask.KIND_GET_DEVICE_INFO)
            "login" -> TokenLoginTask(this, call)
            "signData" -> TokenSignTask(this, call)
            else -> return result.notImplemented()
        }
        worker.execute(DispatchTask(this, Task(job), ResultChannel(this, result), 4))
    }

    /** The attached token (first device of its vendor), or null. */
    fun findUsbDevice(): UsbDevice? =
        (activity.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
            .firstOrNull { it.vendorId == VENDOR_ID }

    /**
     * Asks for USB permission and loads the module, both on the main thread while this worker
     * waits, then initializes the module and takes the first slot that holds a token.
     */
    fun connectDevice(): Boolean {
        if (findUsbDevice() == null) return false
        val permission = CountDownLatch(1)
        permissionGranted = false
        permissionLatch = permission
        mainHandler.post(app.tasks.DispatchTask(this, 8, permission))
        if (!permission.await(PERMISSION_WAIT_S, TimeUnit.SECONDS) || !permissionGranted) return false

        dropSession()
        val loaded = BooleanArray(1)
        val latch = CountDownLatch(1)
        mainHandler.post(DispatchTask(this, loaded, latch, 3))
        if (!latch.await(LOAD_WAIT_S, TimeUnit.SECONDS) || !loaded[0]) return false
        val module = pkcs11 ?: return false
        try {
            module.C_Initialize(null)
        } catch (e: PKCS11Exception) {
            if (e.errorCode != CKR_CRYPTOKI_ALREADY_INITIALIZED) throw e
        }
        slotId = module.C_GetSlotList(true).firstOrNull() ?: return false
        return true
    }

    /** Closes the session and releases the module; the kept PIN is forgotten. */
    fun disconnectToken() {
        val module = pkcs11
        dropSession()
        pkcs11 = null
        runCatching { module?.C_Finalize(null) }
    }

    /** The token's label, manufacturer, model and serial number. */
    fun getDeviceInfo(): Map<String, Any?> {
        val info = module().C_GetTokenInfo(slotId)
        return hashMapOf(
            "label" to String(info.label).trim(),
            "manufacturer" to String(info.manufacturerID).trim(),
            "model" to String(info.model).trim(),
            "serialNumber" to String(info.serialNumber).trim(),
        )
    }

    companion object {
        private const val VENDOR_ID = 13196
        private const val PERMISSION_WAIT_S = 60L
        private const val LOAD_WAIT_S = 20L
        private const val CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L
        private const val CKU_USER = 1L
        private const val CKF_RW_SERIAL_SESSION = 0x6L

        /** Held by every token task, so one task at a time uses the module. */
        val lock = Any()

        @Volatile var pkcs11: PKCS11? = null
        @Volatile var slotId = 0L
        /** The open session, 0 (CK_INVALID_HANDLE) when none. */
        @Volatile var sessionHandle = 0L
        /** The PIN of the last good login, kept for one context-specific login while signing. */
        @Volatile var cachedPin: String? = null
        @Volatile var handlerReady = false
        @Volatile var tokenHandler: USBHandler? = null
        /** The outstanding permission request's answer, set by common.Callback. */
        @Volatile var permissionLatch: CountDownLatch? = null
        @Volatile var permissionGranted = false

        private fun module(): PKCS11 = pkcs11 ?: throw IllegalStateException("Token not connected")

        fun openSessionIfNeeded() {
            if (sessionHandle == 0L) sessionHandle = module().C_OpenSession(slotId, CKF_RW_SERIAL_SESSION, null, null)
        }

        /** A user login; any earlier one is logged out first so the PIN is always checked. */
        fun login(pin: String) {
            openSessionIfNeeded()
            runCatching { module().C_Logout(sessionHandle) }
            module().C_Login(sessionHandle, CKU_USER, pin.toCharArray())
        }

        /** Forgets the session (closing it if the module is still there) and the kept PIN. */
        fun dropSession() {
            val session = sessionHandle
            sessionHandle = 0L
            cachedPin = null
            if (session != 0L) runCatching { pkcs11?.C_CloseSession(session) }
        }

        /** True when [bytes] are exactly one DER SEQUENCE: tag 0x30 and a length covering the rest. */
        fun isDerSequence(bytes: ByteArray): Boolean {
            if (bytes.size < 2 || bytes[0] != 0x30.toByte()) return false
            val first = bytes[1].toInt() and 0xFF
            if (first < 0x80) return first == bytes.size - 2
            val n = first and 0x7F
            if (n == 0 || n > 4 || bytes.size < 2 + n) return false
            var len = 0L
            for (i in 0 until n) len = (len shl 8) or (bytes[2 + i].toLong() and 0xFF)
            return len == (bytes.size - 2 - n).toLong()
        }
    }
}
