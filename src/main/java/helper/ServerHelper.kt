package helper

import android.content.Context
import app.ccid.PushHistoryTask
import elronia.info.SignActionReceiver

/** Server URL and sign-history reporting for the reject and background-result tasks. */
object ServerHelper {
    fun getServerUrl(context: Context): String = SignActionReceiver.getServerUrl(context)

    /** Pushes one history entry; callers already run off the main thread, so it runs here. */
    fun reportRejected(
        context: Context, sessionId: String, error: String, extraJson: String, status: String,
        host: String, app: String, website: String, cert: String
    ) = PushHistoryTask(context, sessionId, extraJson, status, host, app, website, cert, error).run()
}
