/*
 * Feeds data-only RemoteMessages to ElroNiaFirebaseService.onMessageReceived and checks the
 * notifications in the shadow NotificationManager and the method calls recorded on an activity's
 * Dart executor. Whether a message notifies, reaches Dart or does both depends on its "type" and
 * on whether a MainActivity exists. setUp clears MainActivity's static flags so that no earlier
 * test's activity receives the calls.
 */
package elronia.info

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ElroNiaFirebaseServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val mgr = ctx.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(mgr)
    private lateinit var svc: ElroNiaFirebaseService

    @Before fun setUp() {
        MainActivity.isResumed = false
        MainActivity.instance = null
        svc = Robolectric.buildService(ElroNiaFirebaseService::class.java).create().get()
    }

    private fun send(vararg kv: Pair<String, String>) =
        svc.onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))
    /**
     * Notification ids use the non-negative hash of the session id, offset by 9000 for sign
     * requests and by 18000 for TOTP requests.
     */
    private fun id(s: String) = s.hashCode() and 0x7FFFFFFF
    private fun text(n: Notification, key: String = Notification.EXTRA_TEXT) = n.extras.getCharSequence(key).toString()
    /**
     * This keeps only the recorded Dart calls with the given method name, in the order they were
     * made.
     */
    private fun dart(a: MainActivity, m: String) = a.flutterEngine!!.dartExecutor.dartCalls.map { it.call }.filter { it.method == m }

    @Test fun signRequestsNotifyAndReachDart() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(NotificationManager.IMPORTANCE_HIGH, mgr.getNotificationChannel("elronia_sign_requests_v4").importance)
        // hostUser, when given, becomes the shown host name with its spaces collapsed and each
        // word capitalised, so " john   smith " becomes "John Smith".
        send("type" to "sign_request", "sessionId" to "s1", "hostUser" to " john   smith ", "hostName" to "pc")
        // Without hostUser, hostName is used and capitalised the same way: "office pc" becomes
        // "Office Pc".
        send("type" to "remote_sign_request", "sessionId" to "s2", "hostName" to "office pc")
        // A sign request without a sessionId neither reaches Dart nor posts a notification, which
        // leaves the count at 2.
        send("type" to "sign_request", "hostName" to "pc")
        assertEquals(listOf("s1", "s2"), dart(a, "onSignRequest").map { it.argument<String>("sessionId") })
        for ((s, host) in listOf("s1" to "John Smith", "s2" to "Office Pc")) {
            val n = nm.getNotification(id(s) + 9000)
            assertEquals(listOf("REJECT", "APPROVE"), n.actions.map { it.title.toString() })
            // The reject action's intent carries the displayed host name.
            assertEquals(host, shadowOf(n.actions[0].actionIntent).savedIntent.getStringExtra("hostName"))
        }
        assertEquals(2, nm.size())
    }

    @Test fun totpRequestsNotifyWithReject() {
        send("type" to "host_totp_request", "sessionId" to "t1", "certName" to "Asha", "website" to "gst.in", "code" to "123")
        send("type" to "host_totp_request", "sessionId" to "t2")
        // A TOTP request without a sessionId is ignored.
        send("type" to "host_totp_request", "website" to "gst.in")
        val n1 = nm.getNotification(id("t1") + 18000)
        assertEquals("Reject", n1.actions.single().title)
        // The tap intent carries the TOTP code.
        assertEquals("123", shadowOf(n1.contentIntent).savedIntent.getStringExtra("code"))
        assertTrue(text(n1, Notification.EXTRA_BIG_TEXT).contains("“Asha” is being used to sign on gst.in."))
        // With certName and website missing, the text falls back to "your certificate" and drops
        // the "on …" clause.
        assertTrue(text(nm.getNotification(id("t2") + 18000), Notification.EXTRA_BIG_TEXT).contains("“your certificate” is being used to sign. "))
        assertEquals(2, nm.size())
    }

    @Test fun jobOffersReplaceAndExpiryTextFollowsDaysLeft() {
        send("type" to "sign_job_offer", "hostName" to "PC-1", "fileName" to "a.pdf", "jobId" to "j1")
        assertEquals("PC-1 has asked you to sign a.pdf.", text(nm.getNotification(16200)))
        // Every job offer reuses id 16200, so this one replaces the first and falls back to
        // default text for the missing fields.
        send("type" to "sign_job_offer", "jobId" to "j2")
        assertEquals("A computer has asked you to sign a document.", text(nm.getNotification(16200)))
        assertEquals("j2", shadowOf(nm.getNotification(16200).contentIntent).savedIntent.getStringExtra("jobId"))
        for ((days, expiry, want) in listOf(Triple("0", "", "has expired"), Triple("1", "", "expires tomorrow"),
                Triple("5", "x", "expires in 5 days"), Triple("soon", "2030-03-01", "expires on 2030-03-01"), Triple("", "", "is expiring soon"))) {
            send("type" to "cert_expiry", "certName" to "C", "daysLeft" to days, "expiry" to expiry)
            assertEquals("C $want. Tap to renew your DSC.", text(nm.getNotification(16000)))
        }
        // One offer and one expiry notice remain, because each kind reuses a single id.
        assertEquals(2, nm.size())
    }

    @Test fun cancelMessagesDismissBothVariants() {
        send("type" to "sign_request", "sessionId" to "s1")
        send("type" to "host_totp_request", "sessionId" to "s1")
        send("type" to "sign_request", "sessionId" to "s2")
        send("type" to "sign_cancel", "sessionId" to "s1")
        // Cancelling s1 removes both its sign and its TOTP notifications and leaves s2.
        assertEquals(listOf(id("s2") + 9000), nm.activeNotifications.map { it.id })
        send("type" to "sign_result")
        send("type" to "remote_sign_cancelled", "sessionId" to "s2")
        // The remote cancellation for s2 clears the last notification.
        assertEquals(0, nm.size())
    }

    @Test fun forceLogoutClearsSecureStorageAndNewTokenIsLogged() {
        // These are the preferences behind secure storage, and every key must be gone after each
        // logout reason.
        val prefs = ctx.getSharedPreferences("elronia.info.flutter_secure_storage", 0)
        for (reason in listOf("admin", "expired")) {
            prefs.edit().putString("auth_token", "tok").putString("user", "u").commit()
            send("type" to "force_logout", "reason" to reason)
            assertTrue(prefs.all.isEmpty())
        }
        svc.onNewToken("abcdefghijklmnopqrstuvwxyz")
        // The token is logged as its first 20 characters followed by "...".
        assertTrue(ShadowLog.getLogsForTag("ElroNiaFCM").any { it.msg == "New FCM token: abcdefghijklmnopqrst..." })
    }

    @Test fun certLinkNotifiesWhenAwayAndGoesToDartWhenRunning() {
        // With no activity running, a cert link request posts a notification naming who, the
        // machine and the certificate.
        send("type" to "cert_link_request", "who" to "Ravi", "machine" to "PC-7", "certName" to "Ravi DSC")
        val n = nm.allNotifications.single()
        assertTrue(listOf("Ravi", "PC-7", "Ravi DSC").all { text(n).contains(it) })
        // Launching the activity from the notification's intent delivers that request to Dart, and
        // a later request goes straight to Dart without a new notification.
        val a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        send("type" to "cert_link_request", "who" to "Mia", "machine" to "Mac", "certName" to "")
        assertEquals(listOf("PC-7", "Mac"), dart(a, "onCertLinkRequest").map { it.argument<String>("machine") })
        assertEquals(listOf("Ravi", "Mia"), dart(a, "onCertLinkRequest").map { it.argument<String>("who") })
        assertEquals(1, nm.size())
    }
}
