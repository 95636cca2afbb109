/*
 * Sets up two high-importance notification channels and routes a certificate-link request to one
 * of two places. While MainActivity is resumed, the request goes straight to Dart. Otherwise it
 * becomes a notification that reopens MainActivity with the request in its extras. The
 * notification is posted on the channel init creates, so init has to have run for it to be shown.
 */
package app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import elronia.info.MainActivity

/** App start-up work: the notification channels, and certificate-link requests from a machine. */
object AppBootstrap {
    private const val SIGN_CHANNEL = "elronia_sign_requests_v4"
    /**
     * Serves as both the notification id and the PendingIntent request code. A newer request
     * therefore replaces the shown notification, and FLAG_UPDATE_CURRENT overwrites the earlier
     * intent's extras.
     */
    private const val CERT_LINK_NOTIF_ID = 16100

    /** Creates the channels the push service posts on; creating an existing channel changes nothing. */
    fun init(context: Context) {
        val mgr = NotificationManagerCompat.from(context)
        mgr.createNotificationChannel(
            NotificationChannelCompat.Builder(SIGN_CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Signing requests").build()
        )
        mgr.createNotificationChannel(
            NotificationChannelCompat.Builder("elronia_cert_expiry_v2", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Certificate alerts").build()
        )
    }

    /** Hands the request to Dart while MainActivity runs; otherwise posts a notification that opens it. */
    fun sendCertLink(context: Context, who: String, machine: String, certName: String) {
        val activity = MainActivity.instance as? MainActivity
        // Both checks are needed because instance can still point to an activity that is paused,
        // or to a plain Activity, which the safe cast turns into null.
        if (MainActivity.isResumed && activity != null) {
            val args = hashMapOf("who" to who, "machine" to machine, "certName" to certName)
            // MethodChannel calls must run on the main thread, and sendCertLink may be called from
            // any thread.
            activity.runOnUiThread { activity.channel?.invokeMethod("onCertLinkRequest", args, null) }
            return
        }
        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("isCertLinkTap", true)
            putExtra("who", who)
            putExtra("machine", machine)
            putExtra("certName", certName)
            // NEW_TASK is needed because context may not be an activity. With CLEAR_TOP, a running
            // MainActivity receives the intent in onNewIntent, where handleTap sees isCertLinkTap
            // and forwards the extras as onCertLinkRequest.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPending = PendingIntent.getActivity(
            context, CERT_LINK_NOTIF_ID, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // An empty certName reads as "X on M asks to link a certificate."
        val text = "$who on $machine asks to link ${certName.ifEmpty { "a certificate" }}."
        val notification = NotificationCompat.Builder(context, SIGN_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Certificate link request")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .build()
        // If notify throws SecurityException, it is swallowed and the request is dropped with
        // nothing shown.
        try {
            NotificationManagerCompat.from(context).notify(CERT_LINK_NOTIF_ID, notification)
        } catch (_: SecurityException) {
        }
    }
}
