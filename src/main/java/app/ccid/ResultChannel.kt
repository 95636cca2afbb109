package app.ccid

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Wraps the Flutter result of a call made on behalf of [owner] (the channel's handler). Tasks
 * answer it from worker threads; the answer always reaches Flutter on the main thread.
 */
class ResultChannel(val owner: Any, private val result: MethodChannel.Result) : MethodChannel.Result {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) = answer { this.result.success(result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer { result.error(errorCode, errorMessage, errorDetails) }

    override fun notImplemented() = answer { result.notImplemented() }

    private fun answer(reply: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) reply() else mainHandler.post(reply)
    }
}
