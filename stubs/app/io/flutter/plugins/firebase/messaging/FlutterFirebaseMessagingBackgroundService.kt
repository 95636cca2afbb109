// Stand-in for the firebase_messaging plugin's background service: flutterBackgroundExecutor is its
// background executor, which hands a push message (the Intent's "notification" RemoteMessage) to the
// Dart background handler and releases the latch when Dart answers. dartHandler plays the Dart
// background isolate.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}

class BackgroundExecutor : BinaryMessenger {
    var dartHandler: MethodChannel.MethodCallHandler? = null
    private val channel = MethodChannel(this, "firebase_messaging_background")

    override fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {}

    override fun toDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        if (callback != null) dartHandler?.onMethodCall(call, callback)
    }

    fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
        @Suppress("DEPRECATION")
        val message = intent.getParcelableExtra<RemoteMessage>("notification")
        if (message == null) {
            Log.e("BackgroundExecutor", "No push message in the Intent.")
            return
        }
        val done = object : MethodChannel.Result {
            override fun success(result: Any?) = latch.countDown()
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = latch.countDown()
            override fun notImplemented() = latch.countDown()
        }
        channel.invokeMethod("onBackgroundMessage",
            mapOf("message" to mapOf("messageId" to message.messageId, "data" to message.data)), done)
    }
}
