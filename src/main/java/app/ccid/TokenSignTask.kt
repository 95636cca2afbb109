/*
 * Runs one token operation per instance as a no-argument function that returns its result. The
 * secondary constructors fix the kind and store either the plugin (connect, disconnect, serial,
 * device info) or the method call (signing) in target, and invoke casts target back according to
 * kind. Signing opens a session if needed and lists the token's certificates. It picks one by
 * SHA-1 thumbprint, then by common name, then as the sole certificate, and finds the private key
 * that shares its CKA_ID. It signs with CKM_RSA_PKCS, doing a context-specific login with the PIN
 * kept by the login task when the key demands it, and clears that PIN after a successful sign.
 */
package app.ccid

import android.util.Base64
import android.util.Log
import app.ccid.UsbTokenPlugin.Companion.cachedPin
import app.ccid.UsbTokenPlugin.Companion.dropSession
import app.ccid.UsbTokenPlugin.Companion.isDerSequence
import app.ccid.UsbTokenPlugin.Companion.openSessionIfNeeded
import app.ccid.UsbTokenPlugin.Companion.pkcs11
import app.ccid.UsbTokenPlugin.Companion.sessionHandle
import app.ccid.UsbTokenPlugin.Companion.slotId
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.CK_ATTRIBUTE
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.CK_MECHANISM
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Exception
import io.flutter.plugin.common.MethodCall
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Token operation chosen by [kind]: connect, disconnect, serial number, device info or signing. */
class TokenSignTask private constructor(
    val kind: Int,
    val target: Any,
) : () -> Any? {
    /**
     * Pass only the four public plugin kinds here; any other kind value reaches the signing
     * branch, whose cast of target to MethodCall would then fail.
     */
    constructor(plugin: UsbTokenPlugin, kind: Int) : this(kind, plugin)
    /**
     * The plugin argument is not stored; signing reaches the token through the companion state of
     * UsbTokenPlugin.
     */
    constructor(plugin: UsbTokenPlugin, call: MethodCall) : this(KIND_SIGNDATA, call)

    /**
     * The kind chosen at construction decides how target is cast, and an unknown kind falls to the
     * else branch, which treats it as signing.
     */
    override fun invoke(): Any? = when (kind) {
        KIND_CONNECT -> {
            val plugin = target as UsbTokenPlugin
            try {
                // Its return value becomes the task's result; an exception is logged and turned
                // into false instead of propagating.
                plugin.connectDevice()
            } catch (e: Exception) {
                Log.e("PrecisionToken", "Connect: " + e.message)
                false
            }
        }
        KIND_DISCONNECT -> {
            val plugin = target as UsbTokenPlugin
            // Reports true whenever disconnectToken returns; an exception from it propagates to
            // the caller.
            plugin.disconnectToken()
            true
        }
        KIND_GET_SERIAL -> {
            // A missing, non-string or empty serialNumber entry yields the text N/A.
            val plugin = target as UsbTokenPlugin
            (plugin.getDeviceInfo()["serialNumber"] as? String)?.takeIf { it.isNotEmpty() } ?: "N/A"
        }
        KIND_GET_DEVICE_INFO -> {
            val plugin = target as UsbTokenPlugin
            plugin.getDeviceInfo()
        }
        else -> {
            val call = target as MethodCall
            // Missing arguments become empty strings, so an absent thumbprint or name simply fails
            // to match and leaves only the single-certificate fallback.
            val b64 = call.argument<String>("data") ?: ""
            val cn = call.argument<String>("cn") ?: ""
            val tp = call.argument<String>("thumbprint") ?: ""

            // Must come before any use of sessionHandle below, because the searches, attribute
            // reads and signing all run in that session.
            openSessionIfNeeded()

            // Base64 payload: either a DER DigestInfo or data that is hashed below.
            val digestInfo = Base64.decode(b64, Base64.NO_WRAP)
            Log.i(
                "PrecisionToken",
                "signData: cn=$cn tp=" + tp.take(12) +
                        " digestInfoLen=${digestInfo.size} session=$sessionHandle"
            )

            // Normalised to the form of the computed thumbprints (lowercase hex) and subject
            // names, so matching ignores case and surrounding spaces.
            val wantTp = tp.trim().lowercase()
            val wantCn = cn.trim().lowercase()

            // Enumerate every certificate on the token with its value (CKA_VALUE)
            // and id (CKA_ID).
            val findCerts = arrayOf(
                CK_ATTRIBUTE().apply { type = 0L; pValue = 1L }, // CKA_CLASS = CKO_CERTIFICATE
                CK_ATTRIBUTE().apply { type = 1L; pValue = true } // CKA_TOKEN
            )
            pkcs11!!.C_FindObjectsInit(sessionHandle, findCerts)
            // At most 64 certificate handles are returned; C_FindObjectsFinal ends the search so
            // that the key search later in the same session can start its own.
            val certHandles = pkcs11!!.C_FindObjects(sessionHandle, 64L)
            pkcs11!!.C_FindObjectsFinal(sessionHandle)

            val cf = CertificateFactory.getInstance("X.509")
            val sha1 = MessageDigest.getInstance("SHA-1")
            // A certificate whose attributes cannot be read, or that lacks a byte-array value or
            // id, is dropped instead of failing the whole sign.
            val certs: List<CertRef> = certHandles.mapNotNull { handle ->
                val certAttrs = arrayOf(
                    CK_ATTRIBUTE().apply { type = 17L; pValue = null }, // CKA_VALUE
                    CK_ATTRIBUTE().apply { type = 258L; pValue = null } // CKA_ID
                )
                try {
                    pkcs11!!.C_GetAttributeValue(sessionHandle, handle, certAttrs)
                } catch (_: Throwable) {
                    return@mapNotNull null
                }
                val der = certAttrs[0].pValue as? ByteArray ?: return@mapNotNull null
                val id = certAttrs[1].pValue as? ByteArray ?: return@mapNotNull null
                // A value that does not parse as X.509, or has no CN in its subject, gets an empty
                // label, which the name match below never accepts.
                val cnLabel = runCatching {
                    val x = cf.generateCertificate(der.inputStream()) as X509Certificate
                    // Takes the first CN= value up to the next comma; e.g. subject "CN=Test User,
                    // O=Example" gives "test user".
                    Regex("CN=([^,]+)", RegexOption.IGNORE_CASE)
                        .find(x.subjectDN.name)?.groupValues?.get(1)?.trim()?.lowercase() ?: ""
                }.getOrDefault("")
                // SHA-1 of the DER bytes as two lowercase hex digits per byte, 40 characters in
                // all, compared as-is with the requested thumbprint.
                val derTp = sha1.digest(der).joinToString("") { "%02x".format(it) }
                CertRef(cnLabel, derTp, id)
            }

            // Priority is an exact thumbprint, then a non-empty matching CN, then the only
            // certificate if exactly one exists; with two or more unmatched certificates, cert is
            // null and no key is used.
            val cert = certs.firstOrNull { it.thumbprint == wantTp }
                ?: certs.firstOrNull { it.commonName.isNotEmpty() && it.commonName == wantCn }
                ?: certs.singleOrNull()

            val foundKey: Long? = if (cert == null) {
                Log.e(
                    "PrecisionToken",
                    "findPrivateKey: no cert matches tp='$wantTp' / cn='$cn' among ${certs.size} " +
                            "cert(s) — refusing (would sign with wrong key)"
                )
                null
            } else {
                Log.i(
                    "PrecisionToken",
                    "findPrivateKey: matched cert cn='${cert.commonName}' tp=" +
                            cert.thumbprint.take(12) + " (by " +
                            (if (wantTp.isNotEmpty() && cert.thumbprint == wantTp) "thumbprint" else "cn/fallback") + ")"
                )
                // Private key that shares the certificate's CKA_ID.
                val classAttr = CK_ATTRIBUTE().apply { type = 0L; pValue = 3L } // CKA_CLASS = CKO_PRIVATE_KEY
                val tokenAttr = CK_ATTRIBUTE().apply { type = 1L; pValue = true } // CKA_TOKEN
                val idAttr = CK_ATTRIBUTE().apply { type = 258L; pValue = cert.certId } // CKA_ID
                pkcs11!!.C_FindObjectsInit(sessionHandle, arrayOf(classAttr, tokenAttr, idAttr))
                // Asks for one handle only; if no private key carries the certificate's CKA_ID,
                // keys is empty and foundKey becomes null.
                val keys = pkcs11!!.C_FindObjects(sessionHandle, 1L)
                pkcs11!!.C_FindObjectsFinal(sessionHandle)
                keys.firstOrNull()
            }
            // A missing certificate and a missing key both end here with the same message.
            val priKeyHandle = foundKey ?: throw Exception("Private key not found for CN=$cn")

            // A DER DigestInfo is signed as given; anything else is hashed with
            // SHA-256 and wrapped in a DigestInfo, as CKM_RSA_PKCS expects.
            Log.i(
                "PrecisionToken",
                "signData: digestInfo hex=" + digestInfo.joinToString("") { "%02x".format(it) }
            )
            // isDerSequence decides whether the input is already a DigestInfo; e.g. 10 arbitrary
            // bytes become the 19 prefix bytes plus a 32-byte digest, 51 bytes to sign.
            val signInput: ByteArray = if (isDerSequence(digestInfo)) {
                digestInfo
            } else {
                val digest = MessageDigest
                    .getInstance("SHA-256").digest(digestInfo)
                // ASN.1: 30 31 30 0d 06 09 60 86 48 01 65 03 04 02 01 05 00 04 20 <32 bytes>
                val prefix = byteArrayOf(
                    0x30, 0x31, 0x30, 0x0d,
                    0x06, 0x09,
                    0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01,
                    0x05, 0x00,
                    0x04, 0x20
                )
                // 19-byte prefix plus the 32-byte SHA-256 digest gives the 51-byte DigestInfo.
                prefix + digest
            }
            Log.i(
                "PrecisionToken",
                "signData: isDigestInfo=${isDerSequence(digestInfo)} → signLen=${signInput.size}"
            )
            // Diagnostic only (never blocks the sign): the mechanism list and
            // CKM_RSA_PKCS support, then the key's ALWAYS_AUTHENTICATE flag.
            runCatching {
                val mechs = pkcs11!!.C_GetMechanismList(slotId)
                val hasRsaPkcs = mechs.any { it == 1L } // CKM_RSA_PKCS
                Log.i(
                    "PrecisionToken",
                    "signData: ${mechs.size} mechs hasRSA_PKCS=$hasRsaPkcs " +
                            "list=${mechs.joinToString(",") { "0x" + java.lang.Long.toHexString(it) }}"
                )
                val minfo = pkcs11!!.C_GetMechanismInfo(slotId, 1L)
                Log.i("PrecisionToken", "signData: CKM_RSA_PKCS info=$minfo")
            }.onFailure { Log.w("PrecisionToken", "signData: mech info read failed: ${it.message}") }
            // A Boolean true or a non-zero first byte means true; a read failure or any other
            // value type counts as false, so the context login is skipped.
            val alwaysAuth = runCatching {
                val aa = arrayOf(
                    CK_ATTRIBUTE().apply { type = 514L; pValue = null }, // CKA_ALWAYS_AUTHENTICATE
                )
                pkcs11!!.C_GetAttributeValue(sessionHandle, priKeyHandle, aa)
                when (val v = aa[0].pValue) {
                    is Boolean -> v
                    is ByteArray -> v.isNotEmpty() && v[0] != 0.toByte()
                    else -> false
                }
            }.onFailure {
                Log.w("PrecisionToken", "ALWAYS_AUTHENTICATE read failed: ${it.message}")
            }.getOrDefault(false)
            Log.i(
                "PrecisionToken",
                "signData: priKey handle=$priKeyHandle alwaysAuth=$alwaysAuth — C_SignInit(CKM_RSA_PKCS)"
            )
            val mech = CK_MECHANISM().apply {
                mechanism = 1L // CKM_RSA_PKCS
                pParameter = null
            }
            // C_SignInit comes before the context-specific login, which applies to the operation
            // just initialised.
            pkcs11!!.C_SignInit(sessionHandle, mech, priKeyHandle)
            if (alwaysAuth) {
                // Keys with CKA_ALWAYS_AUTHENTICATE need a context-specific login
                // with the PIN before C_Sign.
                // Closing the session ends the initialized sign operation, so the next sign after
                // a new login can start one.
                val pin = cachedPin
                    ?: run { dropSession(); throw Exception("PIN required for signing (re-enter PIN)") }
                Log.i("PrecisionToken", "signData: C_Login(CKU_CONTEXT_SPECIFIC) for ALWAYS_AUTHENTICATE key")
                try {
                    // User type 2 is the context-specific login; the cached PIN is passed as
                    // characters.
                    pkcs11!!.C_Login(
                        sessionHandle,
                        2L, // CKU_CONTEXT_SPECIFIC
                        pin.toCharArray()
                    )
                } catch (e: PKCS11Exception) {
                    // A PIN error drops the session before rethrowing, which ends the initialised
                    // sign operation; other codes leave the session open and signing continues.
                    val code = e.errorCode
                    // PIN errors are rethrown; any other code is ignored
                    if (code == 0xA0L || code == 0xA4L || code == 0xA1L || code == 0xA3L) { dropSession(); throw e }
                    Log.i(
                        "PrecisionToken",
                        "signData: context login non-PIN code 0x" + java.lang.Long.toHexString(code) +
                                " → proceeding"
                    )
                }
            }
            // Single-part sign of the whole input; if it throws, the exception propagates and
            // cachedPin is kept.
            val sig = pkcs11!!.C_Sign(sessionHandle, signInput)

            // The PIN serves one sign only; forget it so the next call needs it again.
            cachedPin = null
            Log.i("PrecisionToken", "signData: OK sigLen=${sig.size}")
            // The signature is returned as Base64 without line breaks, the same flag used to
            // decode the input.
            Base64.encodeToString(sig, Base64.NO_WRAP)
        }
    }

    /**
     * KIND_SIGNDATA stays private, so the public constants cover only plugin operations and the
     * MethodCall constructor is what selects signing.
     */
    companion object {
        const val KIND_CONNECT = 0
        const val KIND_DISCONNECT = 1
        const val KIND_GET_SERIAL = 2
        const val KIND_GET_DEVICE_INFO = 3
        private const val KIND_SIGNDATA = 4
    }
}
