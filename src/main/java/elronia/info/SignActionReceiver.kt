package elronia.info

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import app.ccid.RejectSignTask
import app.tasks.DispatchTask
import org.json.JSONObject

/** Target of the notifications' reject actions: dismisses the notification and tells the server. */
class SignActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0))
        val sessionId = intent.getStringExtra("sessionId") ?: return
        val task = when (intent.action) {
            ACTION_REJECT_SIGN -> RejectSignTask(
                this, context, sessionId, intent.getStringExtra("auditJson") ?: "", "rejected",
                intent.getStringExtra("hostName") ?: "", intent.getStringExtra("appName") ?: "",
                intent.getStringExtra("website") ?: ""
            )
            ACTION_REJECT_TOTP -> DispatchTask(this, context, sessionId)
            else -> return
        }
        // Network calls run off the main thread.
        Thread(task).start()
    }

    companion object {
        const val ACTION_REJECT_SIGN = "elronia.info.ACTION_REJECT_SIGN"
        const val ACTION_REJECT_TOTP = "elronia.info.ACTION_REJECT_TOTP"

        /** The bundled Flutter config's server_url; "" when the config or the key is missing. */
        fun getServerUrl(context: Context): String = try {
            val text = context.assets.open("flutter_assets/assets/config.json").bufferedReader().use { it.readText() }
            JSONObject(text).optString("server_url", "")
        } catch (e: Exception) {
            ""
        }
    }
}
