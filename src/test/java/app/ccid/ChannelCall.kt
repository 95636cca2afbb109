package app.ccid

import android.os.Looper.getMainLooper
import elronia.info.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** A channel's error answer; notImplemented comes as the code "notImplemented". */
class ChannelError(val code: String, val message: String?)

/**
 * Calls [channel] as Dart does, idling the main looper until the answer comes (at most
 * [timeoutMs]): the value, or a [ChannelError].
 */
fun MainActivity.callChannel(channel: String, method: String, args: Map<String, Any>?, timeoutMs: Long): Any? {
    var answer: Array<Any?>? = null
    flutterEngine!!.dartExecutor.call(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = arrayOf(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = arrayOf(ChannelError(errorCode, errorMessage))
        }
        override fun notImplemented() { answer = arrayOf(ChannelError("notImplemented", null)) }
    })
    val end = System.currentTimeMillis() + timeoutMs
    while (answer == null && System.currentTimeMillis() < end) { shadowOf(getMainLooper()).idle(); Thread.sleep(5) }
    return answer!![0]
}
