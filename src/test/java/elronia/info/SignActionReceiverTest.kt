/*
 * Tests the reject actions on sign and TOTP notifications, the background sign service, and the
 * rejection-history report. Each test is judged by the HTTP requests that SigningServer records.
 * setUp starts the server with an empty request list and stores user id 42, which history reports
 * need; tearDown stops the server again. pressReject feeds a push message to the Firebase service,
 * fires the action of the one notification it posted, and expects that notification to be gone.
 * item reads the named string fields of the first entry in a history request's items array.
 */
package elronia.info

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import helper.ServerHelper
import host.server.SigningServer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignActionReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    /**
     * Flutter's shared_preferences plugin keeps its values in this file, with keys prefixed by
     * "flutter.".
     */
    private val userPrefs = ctx.getSharedPreferences("FlutterSharedPreferences", 0)

    @Before fun setUp() {
        SigningServer.start().clear()
        userPrefs.edit().putLong("flutter.userId", 42L).commit()
    }

    @After fun tearDown() = SigningServer.stop()

    /** Posts a push message's notification and presses its first action (REJECT). */
    private fun pressReject(vararg kv: Pair<String, String>) {
        val svc = Robolectric.buildService(ElroNiaFirebaseService::class.java).create().get()
        svc.onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))
        // single() fails the test unless the push posted exactly one notification.
        nm.allNotifications.single().actions[0].actionIntent.send()
        // The receiver's work is posted to the main looper and only runs when it is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, nm.size())
    }

    private fun item(r: SigningServer.Request, vararg keys: String) =
        r.json.getJSONArray("items").getJSONObject(0).let { o -> keys.map { o.getString(it) } }

    @Test fun rejectSignSendsResultThenHistory() {
        pressReject("type" to "sign_request", "sessionId" to "s1", "hostName" to "pc", "appName" to "Tally", "website" to "w", "ip" to "10.0.0.9")
        // The destructuring expects the sign-result post to arrive before the history push.
        val (result, history) = SigningServer.awaitRequests(2)
        assertEquals("POST /ws/sign-result", "${result.method} ${result.path}")
        assertEquals("""{"sessionId":"s1","approved":false,"error":"denied"}""", result.body)
        assertEquals("/ws/sign-history", history.path)
        assertEquals(42L, history.json.getLong("userId"))
        // The host "pc" comes back as "Pc", so the history entry capitalises the host. Its error
        // text "Rejected by User" differs from the "denied" sent in the result.
        assertEquals(listOf("s1", "rejected", "Pc", "Tally", "w", "Rejected by User", "10.0.0.9"),
            item(history, "sessionId", "status", "host", "app", "website", "error", "ip"))
    }

    @Test fun rejectTotpPostsSession() {
        pressReject("type" to "host_totp_request", "sessionId" to "t1")
        val r = SigningServer.awaitRequests(1).single()
        assertEquals("/ws/host-totp-reject", r.path)
        assertEquals("""{"sessionId":"t1"}""", r.body)
    }

    @Test fun backgroundServiceReportsTokenUnavailableAndStops() {
        // The service is expected to send this stored value as its bearer token, as checked below.
        ctx.getSharedPreferences("elronia.info.flutter_secure_storage", 0).edit().putString("auth_token", "tok").commit()
        // Started with an empty intent and so no session id, the service must stop itself. The two
        // requests awaited next then both belong to session b1.
        val bare = Robolectric.buildService(BackgroundSignService::class.java, Intent()).create().startCommand(0, 3).get()
        assertEquals(true, shadowOf(bare).isStoppedBySelf)
        val intent = Intent().putExtra("sessionId", "b1").putExtra("certName", "Asha").putExtra("hostName", "pc")
            .putExtra("appName", "Tally").putExtra("website", "w").putExtra("auditJson", """{"ip":"1.2.3.4"}""")
        // Start id 7 is checked later, so the service must stop by the id of the start it handled.
        val svc = Robolectric.buildService(BackgroundSignService::class.java, intent).create().startCommand(0, 7).get()
        val (result, history) = SigningServer.awaitRequests(2)
        assertEquals("Bearer tok", result.header("Authorization"))
        assertEquals(listOf("b1", "false", "Asha", "token_unavailable"),
            listOf("sessionId", "approved", "certName", "error").map { result.json.getString(it) })
        assertEquals(listOf("failed", "token_unavailable", "pc", "Tally", "w", "Asha", "1.2.3.4"),
            item(history, "status", "error", "host", "app", "website", "cert", "ip"))
        // The service stops itself from background work, so the test polls for up to 5 seconds.
        val end = System.currentTimeMillis() + 5000
        while (shadowOf(svc).stopSelfId != 7 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(7, shadowOf(svc).stopSelfId)
    }

    @Test fun reportRejectedNeedsUserIdAndExtraJsonOverrides() {
        userPrefs.edit().remove("flutter.userId").commit()
        // Without a stored user id this report is not sent, so only r1's request is awaited below.
        ServerHelper.reportRejected(ctx, "r0", "e", "", "rejected", "h", "a", "w", "c")
        userPrefs.edit().putLong("flutter.userId", 42L).commit()
        // The extra JSON is merged into the item. Its "status" of "expired" wins over the
        // "rejected" argument, and its new key "k" is added.
        ServerHelper.reportRejected(ctx, "r1", "e", """{"status":"expired","k":"v"}""", "rejected", "h", "a", "w", "c")
        val r = SigningServer.awaitRequests(1).single()
        assertEquals(42L, r.json.getLong("userId"))
        assertEquals(listOf("r1", "expired", "v", "h", "a", "w", "c", "e", "Remote (mobile)"),
            item(r, "sessionId", "status", "k", "host", "app", "website", "cert", "error", "mode"))
    }

    @Test fun noServerListeningIsLoggedAndHistoryStillTried() {
        // With no server listening, every post below fails to connect.
        SigningServer.stop()
        for (action in listOf(SignActionReceiver.ACTION_REJECT_SIGN, SignActionReceiver.ACTION_REJECT_TOTP))
            SignActionReceiver().onReceive(ctx, Intent(action).putExtra("sessionId", "x"))
        // Log prefixes written as tag:message. Each must appear at least once, which shows the
        // history push is still tried after the reject posts fail.
        val want = listOf("SignAction:Failed to send reject", "SignAction:Failed to send TOTP reject", "PushHistory:sign-history push failed")
        val end = System.currentTimeMillis() + 5000
        // seen keeps the order of want, so the final assertEquals also checks that every prefix
        // was found.
        fun seen() = want.filter { w -> ShadowLog.getLogs().any { "${it.tag}:${it.msg}".startsWith(w) } }
        while (seen().size < 3 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(want, seen())
    }
}
