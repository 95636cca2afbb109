package elronia.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ccid.CcidReader
import app.ccid.UsbHidController
import app.ccid.UsbTokenPlugin
import app.tasks.DispatchTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter host. It joins the USB HID, CCID and token channels to their handlers, keeps
 * [channel] for calls to Dart, and hands tapped notifications to Dart.
 */
class MainActivity : FlutterActivity() {

    /** The channel on which the app calls Dart; null until the engine is configured. */
    var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        channel = MethodChannel(messenger, SIGN_CHANNEL)
        MethodChannel(messenger, HID_CHANNEL).setMethodCallHandler(UsbHidController(this))
        MethodChannel(messenger, CCID_CHANNEL).setMethodCallHandler(CcidReader(this))
        MethodChannel(messenger, TOKEN_CHANNEL).setMethodCallHandler(UsbTokenPlugin(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        handleTap(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleTap(intent)
    }

    override fun onResume() {
        super.onResume()
        instance = this
        Companion.isResumed = true
    }

    override fun onPause() {
        Companion.isResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Hands a signing request to Dart as "onSignRequest", on the main thread. */
    fun sendSignRequestToFlutter(params: HashMap<String, *>) = runOnUiThread(DispatchTask(this, 5, params))

    /** A notification tap carries one of these flags with the request's extras. */
    private fun handleTap(intent: Intent?) {
        val extras = intent?.extras ?: return
        val params = HashMap<String, Any?>()
        for (key in extras.keySet()) {
            @Suppress("DEPRECATION")
            params[key] = extras.get(key)
        }
        when {
            extras.getBoolean("isSignRequestTap") -> sendSignRequestToFlutter(params)
            extras.getBoolean("isTotpTap") -> channel?.invokeMethod("onHostTotpRequest", params, null)
            extras.getBoolean("isSignJobTap") -> channel?.invokeMethod("onSignJobOffer", params, null)
            extras.getBoolean("isCertLinkTap") -> channel?.invokeMethod("onCertLinkRequest", params, null)
        }
    }

    companion object {
        const val SIGN_CHANNEL = "elronia.info/sign"
        const val HID_CHANNEL = "elronia.info/usb_hid"
        const val CCID_CHANNEL = "elronia.info/ccid"
        const val TOKEN_CHANNEL = "elronia.info/token"

        /** True between onResume and onPause. */
        @Volatile var isResumed = false

        /** The live activity, or null once it is destroyed. */
        @Volatile var instance: Activity? = null
    }
}
