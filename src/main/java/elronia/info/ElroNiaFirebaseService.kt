/*
 * Turns incoming push messages into local notifications and app actions, choosing a branch by the
 * message's "type" data field. Sign requests and approval-code challenges get notifications whose
 * IDs come from the session ID. A later cancel or result message recomputes the same IDs to
 * dismiss them. Job offers and certificate-expiry warnings use fixed IDs, so each new one replaces
 * the last. Other branches clear stored preferences, hand cert-link requests to AppBootstrap, or
 * only log.
 */
package elronia.info

import app.AppBootstrap

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class ElroNiaFirebaseService : FirebaseMessagingService() {
    /**
     * The service's onCreate runs before it delivers any message, so AppBootstrap.init has run by
     * the time onMessageReceived is called.
     */
    override fun onCreate() {
        super.onCreate()
        AppBootstrap.init(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A missing type becomes an empty string, which matches no branch and ends in the
        // "Unhandled message type" log.
        val type = message.data["type"] ?: ""
        Log.i(TAG, "Message received: type=${message.data["type"]}")

        when (type) {

            // ── Sign request ────────────────────────────────────────────────────────
            "sign_request", "remote_sign_request" -> {

                // Without a sessionId the whole message is dropped: nothing goes to Flutter and no
                // notification is shown, because every notification ID below is derived from this
                // value.
                val sessionId = message.data["sessionId"] ?: return

                // Send to Flutter if app is alive
                if (MainActivity.isResumed) {
                    // The data map is copied into a HashMap for the Flutter call. Any exception in
                    // this hand-off is swallowed, so the notification below is still posted even
                    // if forwarding fails.
                    try {
                        val params = HashMap<String, String>()
                        for ((key, value) in message.data) {
                            params[key] = value
                        }
                        // instance may be null even when isResumed is true; the safe call then
                        // skips the hand-off. The call itself is posted to the UI thread, because
                        // this method runs off the main thread.
                        val activity = MainActivity.instance
                        activity?.runOnUiThread {
                            (activity as MainActivity).sendSignRequestToFlutter(params)
                        }
                    } catch (_: Exception) {
                    }
                }

                val hostName = message.data["hostName"] ?: "Unknown Host"
                val hostProfile = message.data["hostProfile"] ?: ""
                val hostUser = message.data["hostUser"] ?: ""
                
                // The name comes from the first non-blank of hostProfile, then hostUser, then
                // hostName. For example, hostProfile "  " and hostUser " build   server " give
                // "Build Server". If hostName is present but empty and the other two are blank,
                // the result is an empty string, not "Unknown Host".
                val displayHostName = if (hostProfile.isNotBlank()) hostProfile else (if (hostUser.isNotBlank()) hostUser else hostName)
                // Collapse runs of whitespace and capitalise each word
                val cleanHostName = displayHostName.trim().split("\\s+".toRegex())
                    .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

                // These defaults only apply when a key is absent. A key sent with an empty value
                // stays empty.
                val certName = message.data["certName"] ?: "Certificate"
                val docHash = message.data["documentHash"] ?: ""
                val hashAlgo = message.data["hashAlgorithm"] ?: "SHA-256"
                val appName = message.data["appName"]
                val requestTimeStr = message.data["requestTime"]

                val website = message.data["website"]

                // Build audit JSON
                val auditJson = JSONObject().apply {
                    // Any audit field that is missing is stored as "". The resulting string is
                    // attached unchanged to the approve, reject and tap intents, so all three
                    // carry the same record.
                    put("hostUser", message.data["hostUser"] ?: "")
                    put("hostProfile", message.data["hostProfile"] ?: "")
                    put("hostEmail", message.data["hostEmail"] ?: "")
                    put("ip", message.data["ip"] ?: "")
                    put("mac", message.data["mac"] ?: "")
                    put("algorithm", hashAlgo)
                    put("docHash", docHash)
                    put("hostLocation", message.data["hostLocation"] ?: "")
                    put("requestTime", requestTimeStr ?: "")
                }.toString()

                // The log names the session, host, certificate and website, but not the document
                // hash or the audit fields.
                Log.i(
                    TAG,
                    "Sign request: session=$sessionId host=$cleanHostName cert=$certName web=$website"
                )

                // Unique notification ID
                val notifId = sessionId.hashCode() and 0x7FFFFFFF
                // Sign-request notifications use the +9000 range
                val signNotifId = notifId + 9000

                // Approve intent — opens MainActivity with the request details
                val signIntent = Intent(applicationContext, MainActivity::class.java).apply {
                    // NEW_TASK is required because the activity is started from a service context.
                    // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
                    putExtra("isSignRequestTap", true)
                    putExtra("sessionId", sessionId)
                    putExtra("hostName", cleanHostName)
                    putExtra("certName", certName)
                    putExtra("documentHash", docHash)
                    putExtra("hashAlgorithm", hashAlgo)
                    putExtra("website", website ?: "")
                    putExtra("appName", appName ?: "")
                    putExtra("auditJson", auditJson)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The approve, reject and tap PendingIntents use request codes signNotifId, +1 and
                // +2. The approve and tap intents target the same activity with no action, and
                // Intent equality ignores extras. With equal request codes, FLAG_UPDATE_CURRENT
                // would merge them into one PendingIntent.
                val approvePending = PendingIntent.getActivity(
                    applicationContext, signNotifId, signIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // REJECT action → SignActionReceiver (silent)
                val rejectIntent = Intent(applicationContext, SignActionReceiver::class.java).apply {
                    // This action string is what tells a sign-request rejection apart from a TOTP
                    // rejection, since both go to the same receiver.
                    action = "elronia.info.ACTION_REJECT_SIGN"
                    putExtra("sessionId", sessionId)
                    // The receiver is given the exact ID the notification is posted under, so it
                    // has what it needs to dismiss it.
                    putExtra("notificationId", signNotifId)
                    putExtra("hostName", cleanHostName)
                    putExtra("certName", certName)
                    putExtra("appName", appName ?: "")
                    putExtra("website", website ?: "")
                    putExtra("auditJson", auditJson)
                }
                val rejectPending = PendingIntent.getBroadcast(
                    applicationContext, signNotifId + 1, rejectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // ── Standard Foreground Tap Intent ────────────────────────────
                val tapIntent = Intent(applicationContext, MainActivity::class.java).apply {
                    // These are the same extras as signIntent, so tapping the notification body
                    // and pressing APPROVE open MainActivity with identical data. Only their
                    // request codes differ.
                    putExtra("isSignRequestTap", true)
                    putExtra("sessionId", sessionId)
                    putExtra("hostName", cleanHostName)
                    putExtra("certName", certName)
                    putExtra("documentHash", docHash)
                    putExtra("hashAlgorithm", hashAlgo)
                    putExtra("appName", appName ?: "")
                    putExtra("website", website ?: "")
                    putExtra("auditJson", auditJson)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val tapPendingIntent = PendingIntent.getActivity(
                    applicationContext, signNotifId + 2, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Ongoing notification that times out after five minutes
                val signBuilder = NotificationCompat.Builder(applicationContext, "elronia_sign_requests_v4")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("Signing Request")
                    .setContentText("Approve or reject this request")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setTimeoutAfter(300000L)
                    .setContentIntent(tapPendingIntent)
                    // Reject and approve action buttons
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "REJECT", rejectPending)
                    .addAction(android.R.drawable.ic_lock_lock, "APPROVE", approvePending)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                // The notification is ongoing and not auto-cancelled, so the user cannot swipe it
                // away. It disappears only on timeout, when cancelled by ID, or when replaced.
                val notification = signBuilder.build()

                // A SecurityException from notify is swallowed. In that case the request is
                // silently left without a notification.
                try {
                    NotificationManagerCompat.from(applicationContext)
                        .notify(signNotifId, notification)
                } catch (_: SecurityException) {
                }

                // The early return skips the rest of the when, as in every branch that posts or
                // cancels a notification.
                return
            }

            // ── TOTP security challenge ─────────────────────────────────────────────
            // Shows the approval notification with a Reject action; tapping it opens
            // the app with the approval code.
            "host_totp_request" -> {
                // As with sign requests, a message without sessionId is ignored. A missing code is
                // passed on as an empty string.
                val sessionId = message.data["sessionId"] ?: return
                val totpCode = message.data["code"] ?: ""
                val certName = message.data["certName"] ?: "your certificate"
                val website = message.data["website"]

                Log.i(TAG, "Host-TOTP request: session=$sessionId cert=$certName")

                // This uses the same hash as the sign-request branch, but offset by 18000 instead
                // of 9000. A TOTP notification and a sign request for one session therefore get
                // different IDs and can both be shown. Both offsets are recomputed in the cancel
                // branch.
                val notifId = sessionId.hashCode() and 0x7FFFFFFF
                val totpNotifId = notifId + 18000

                // An empty website string is treated like a missing one, so the body never reads
                // "sign on ." with a blank site.
                val nonEmptyWebsite = website?.takeIf { it.isNotEmpty() }
                val body = if (nonEmptyWebsite != null) {
                    "Your certificate “$certName” is being used to sign on $nonEmptyWebsite. " +
                            "Open to see the approval code, or reject if this wasn't you."
                } else {
                    "Your certificate “$certName” is being used to sign. " +
                            "Open to see the approval code, or reject if this wasn't you."
                }

                // CONTENT INTENT → opens the app with the TOTP details
                val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
                    // Only this content intent carries the approval code. The reject broadcast
                    // below gets just the session and the notification ID.
                    putExtra("isTotpTap", true)
                    putExtra("sessionId", sessionId)
                    putExtra("code", totpCode)
                    putExtra("certName", certName)
                    putExtra("website", website ?: "")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val openPendingIntent = PendingIntent.getActivity(
                    applicationContext, totpNotifId, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // REJECT action button — fires SignActionReceiver without opening app
                val rejectIntent = Intent(applicationContext, SignActionReceiver::class.java).apply {
                    // The TOTP reject action carries only sessionId and notificationId, unlike the
                    // sign-request reject, which also sends host, certificate and audit data.
                    action = "elronia.info.ACTION_REJECT_TOTP"
                    putExtra("sessionId", sessionId)
                    putExtra("notificationId", totpNotifId)
                }
                // totpNotifId + 1 keeps this request code distinct from the content intent's.
                val rejectPending = PendingIntent.getBroadcast(
                    applicationContext, totpNotifId + 1, rejectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // This challenge is posted on the certificate-expiry channel and is
                // auto-cancelled, with no timeout. It behaves differently from the ongoing
                // sign-request notification.
                val builder = NotificationCompat.Builder(applicationContext, "elronia_cert_expiry_v2")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle("Signature approval needed")
                    .setContentText("Tap to see the code, or reject")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel, "Reject", rejectPending
                    )
                    .setContentIntent(openPendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build()

                // If notify throws a SecurityException, the challenge is dropped without any log
                // entry.
                try {
                    NotificationManagerCompat.from(applicationContext)
                        .notify(totpNotifId, builder)
                } catch (_: SecurityException) {
                }
                return
            }

            // ── Sign job offer ──────────────────────────────────────────────────────
            "sign_job_offer" -> {
                // A missing jobId becomes "". The host name uses hostProfile when it is non-empty,
                // otherwise hostName, otherwise "".
                val jobId = message.data["jobId"] ?: ""
                val hostName = message.data["hostProfile"]?.takeIf { it.isNotEmpty() }
                    ?: message.data["hostName"] ?: ""
                val fileName = message.data["fileName"] ?: ""
                val certName = message.data["certName"] ?: ""

                // AppBootstrap.init is called again here, on top of the call in onCreate.
                AppBootstrap.init(this)

                val openIntent = Intent(this, MainActivity::class.java).apply {
                    putExtra("isSignJobTap", true)
                    putExtra("jobId", jobId)
                    putExtra("hostName", hostName)
                    putExtra("fileName", fileName)
                    putExtra("certName", certName)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The request code and notification ID are both fixed at 16200. With
                // FLAG_UPDATE_CURRENT, a new offer overwrites the previous PendingIntent's extras
                // and replaces the previous notification, so only the latest job offer can be
                // opened.
                val openPending = PendingIntent.getActivity(
                    this, 16200, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val title = "Signature requested"
                // For example, an empty host and file name with certName "Tax Cert" give "A
                // computer has asked you to sign a document with Tax Cert." The collapsed content
                // text leaves the certificate part out.
                val who = hostName.ifEmpty { "A computer" }
                val doc = fileName.ifEmpty { "a document" }
                val withCert = if (certName.isNotEmpty()) " with $certName" else ""
                val body = "$who has asked you to sign $doc$withCert. " +
                        "Nothing is signed until you open it and enter your PIN."

                val jobBuilder = NotificationCompat.Builder(this, "elronia_sign_requests_v4")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText("$who has asked you to sign $doc.")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setContentIntent(openPending)
                    .build()

                // Unlike the other branches, this notify call is not wrapped in a
                // SecurityException catch.
                NotificationManagerCompat.from(this)
                    .notify(16200, jobBuilder)
                return
            }

            // ── Certificate expiry warning ─────────────────────────────────────────
            // Data fields: certName, expiry, daysLeft, url.
            // If a "cert_expiry_banner" drawable exists it is shown with
            // BigPictureStyle; otherwise BigTextStyle is used.
            "cert_expiry" -> {
                // All four fields default to text or "", so a bare cert_expiry message still
                // produces a generic warning.
                val certName = message.data["certName"] ?: "Your certificate"
                val expiry = message.data["expiry"] ?: ""
                val daysLeft = message.data["daysLeft"] ?: ""
                val url = message.data["url"] ?: ""

                // Tapping opens the renewal URL when one is given
                val tapIntent = if (url.isNotEmpty()) {
                    // Uri.parse does not validate the URL. When url is empty, no content intent is
                    // set, and tapping the notification only dismisses it.
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    null
                }
                val tapPendingIntent = tapIntent?.let {
                    PendingIntent.getActivity(
                        applicationContext, 16000, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                // ── Resolve optional banner bitmap from res/drawable ───────────────────
                val bitmap: Bitmap? = try {
                    // getIdentifier returns 0 when the drawable does not exist, which leads to the
                    // text-only style. decodeResource failures or exceptions also leave bitmap
                    // null.
                    val resId = applicationContext.resources.getIdentifier(
                        "cert_expiry_banner", "drawable", applicationContext.packageName
                    )
                    if (resId != 0) BitmapFactory.decodeResource(
                        applicationContext.resources, resId
                    ) else null
                } catch (_: Exception) {
                    null
                }

                // A numeric daysLeft wins over expiry. "0" or "-3" give "has expired", "1" gives
                // "expires tomorrow", and "14" gives "expires in 14 days". A non-numeric value
                // such as "soon" falls through to the expiry text, or to "is expiring soon" when
                // expiry is also empty. The local name message shadows the method parameter from
                // here on.
                val daysInt = daysLeft.toIntOrNull()
                val message = when {
                    daysInt != null && daysInt <= 0 -> "has expired"
                    daysInt != null && daysInt == 1 -> "expires tomorrow"
                    daysInt != null -> "expires in $daysInt days"
                    expiry.isNotEmpty() -> "expires on $expiry"
                    else -> "is expiring soon"
                }
                // The same sentence fills the collapsed text, the big-text body and the picture
                // summary.
                val contentText = "$certName $message. Tap to renew your DSC."

                val builder = NotificationCompat.Builder(
                    applicationContext, "elronia_cert_expiry_v2"
                )
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Certificate expiring soon")
                    .setContentText(contentText)
                    .setContentIntent(tapPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)

                if (bitmap != null) {
                    // Passing null to bigLargeIcon hides the large icon while the notification is
                    // expanded, so the banner is not shown twice. The cast selects the Bitmap
                    // overload.
                    builder.setLargeIcon(bitmap).setStyle(
                        NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?)
                            .setBigContentTitle("Certificate expiring soon")
                            .setSummaryText(contentText)
                    )
                } else {
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                }

                // The fixed ID 16000 means each expiry warning replaces the previous one, whatever
                // the certificate.
                try {
                    NotificationManagerCompat.from(applicationContext)
                        .notify(16000, builder.build())
                } catch (_: SecurityException) {
                }
                return
            }

            // ── CONFIRMATION / CANCELLATION MESSAGES ──────────────────────────────
            // Dismiss the pending sign-request and TOTP notifications for the session.
            "sign_cancel", "sign_result", "remote_sign_cancelled" -> {
                // Cancel and result messages without a sessionId do nothing.
                val sessionId = message.data["sessionId"]
                if (!sessionId.isNullOrEmpty()) {
                    // The ID must be computed exactly as in the posting branches, including Int
                    // overflow. A hash near Int.MAX_VALUE plus 9000 wraps to a negative ID on both
                    // sides, so the cancel still matches.
                    val notifId = sessionId.hashCode() and 0x7FFFFFFF
                    try {
                        val mgr = NotificationManagerCompat.from(applicationContext)
                        // Both variants are cancelled blindly. Cancelling an ID that was never
                        // posted has no effect.
                        mgr.cancel(notifId + 9000) // sign request variant
                        mgr.cancel(notifId + 18000) // TOTP variant
                    } catch (_: Exception) { /* already dismissed */
                    }
                }
                return
            }

            // ── FORCE LOGOUT ──────────────────────────────────────────────────────────
            "force_logout" -> {
                // This branch has no return. It falls out of the when, which ends the method the
                // same way.
                Log.w(TAG, "Force logout received — clearing session")
                // Clear the stored session
                try {
                    // Every key in this preferences file is removed. apply() writes to disk
                    // asynchronously, and any exception is ignored.
                    getSharedPreferences("elronia.info.flutter_secure_storage", Context.MODE_PRIVATE)
                        .edit().clear().apply()
                } catch (_: Exception) {
                }
            }

            // ── CERT LINK REQUEST ─────────────────────────────────────────────────────
            "cert_link_request" -> {
                // Missing fields are passed to AppBootstrap.sendCertLink as empty strings rather
                // than stopping the call.
                val who      = message.data["who"]      ?: ""
                val machine  = message.data["machine"]  ?: ""
                val certName = message.data["certName"] ?: ""
                AppBootstrap.sendCertLink(this, who, machine, certName)
            }

            else -> Log.d(TAG, "Unhandled message type: $type")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token are logged, and this method passes the token
        // nowhere else.
        Log.i(TAG, "New FCM token: ${token.take(20)}...")
    }

    companion object {
        const val DEFAULT_CODE = 0

        /**
         * This tag marks every log line written by this service.
         */
        private const val TAG = "ElroNiaFCM"
    }
}
