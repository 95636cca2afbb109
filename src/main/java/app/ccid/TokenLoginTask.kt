package app.ccid

import app.ccid.UsbTokenPlugin.Companion.cachedPin
import app.ccid.UsbTokenPlugin.Companion.login
import app.ccid.UsbTokenPlugin.Companion.pkcs11
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Exception
import io.flutter.plugin.common.MethodCall

/**
 * Logs in to the token with the call's PIN and keeps the PIN for signing. A wrong
 * PIN throws "WRONG_PIN:<n>", where n comes from the token's PIN flags (-1 if unknown).
 */
class TokenLoginTask(val plugin: UsbTokenPlugin, val methodCall: MethodCall) :
    () -> Any? {
    override fun invoke(): Any? {
        // A missing PIN is passed to login as an empty string.
        val pin = methodCall.argument<String>("pin").orEmpty()
        return try {
            login(pin)
            // Kept for a context-specific login while signing.
            cachedPin = pin
            true
        } catch (e: PKCS11Exception) {
            var pinStatus = -1
            val device = plugin.findUsbDevice()
            // Product id 49 skips the token-info lookup.
            if (device == null || device.productId != 49) {
                try {
                    val flags = pkcs11!!.C_GetTokenInfo(UsbTokenPlugin.slotId).flags
                    // Checked in this order, so a locked PIN reports 0 even if other flags are set
                    // too.
                    pinStatus = when {
                        (flags and 0x40000L) != 0L -> 0 // CKF_USER_PIN_LOCKED
                        (flags and 0x20000L) != 0L -> 1 // CKF_USER_PIN_FINAL_TRY
                        (flags and 0x10000L) != 0L -> 3 // CKF_USER_PIN_COUNT_LOW
                        else -> -1
                    }
                } catch (_: Exception) {
                }
            }
            // Only PKCS11Exception is mapped. Other exceptions from login pass through unchanged.
            throw Exception("WRONG_PIN:$pinStatus")
        }
    }
}
