package elronia.info

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.ccid.SignResultTask
import helper.ServerHelper

/**
 * Service that takes a signing request from its start Intent and hands it to a
 * background [SignResultTask]. It can also report a "token_unavailable" result
 * for a session to the configured server.
 */
class BackgroundSignService : Service() {

    companion object {
        const val EXTRA_SESSION_ID   = "sessionId"
        const val EXTRA_HOST_NAME    = "hostName"
        const val EXTRA_CERT_NAME    = "certName"
        const val EXTRA_DOC_HASH     = "documentHash"
        const val EXTRA_WEBSITE      = "website"
        const val EXTRA_APP_NAME     = "appName"
        const val EXTRA_AUDIT_JSON   = "auditJson"
        const val EXTRA_PIN          = "pin"
    }

    /**
     * Start-only service; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a session id there is nothing to report, so the service stops itself.
        val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID)
            ?: run {
                stopSelf()
                return START_NOT_STICKY
            }
        val hostName = intent.getStringExtra(EXTRA_HOST_NAME) ?: ""
        val certName = intent.getStringExtra(EXTRA_CERT_NAME) ?: ""
        val website = intent.getStringExtra(EXTRA_WEBSITE) ?: ""
        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: ""
        val auditJson = intent.getStringExtra(EXTRA_AUDIT_JSON) ?: ""

        // The request is processed off the main thread.
        Thread(SignResultTask(sessionId, this, certName, hostName, appName, website, auditJson, startId)).start()

        // If the process is killed, this request is not redelivered.
        return START_NOT_STICKY
    }

    fun postResult(sessionId: String, certName: String) {
        // Server base URL comes from the bundled Flutter config. A missing key or unreadable asset
        // gives an empty URL, so postResult returns before any request.
        val baseUrl = ServerHelper.getServerUrl(this)

        if (baseUrl.isEmpty()) {
            Log.e("BgSign", "Server URL not configured")
            return
        }

        // Post a "no token" result for the session.
        try {
            val conn = java.net.URL("$baseUrl/ws/sign-result").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            val token = try {
                getSharedPreferences("elronia.info.flutter_secure_storage",
                    android.content.Context.MODE_PRIVATE).getString("auth_token", "")
            } catch (_: Exception) { "" } ?: ""
            if (token.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            conn.doOutput = true
            // Timeouts are in milliseconds: 15 s to connect, 30 s to read.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000

            val body = org.json.JSONObject().apply {
                put("sessionId", sessionId)
                put("approved", false)
                put("certName", certName)
                put("error", "token_unavailable")
            }
            // Kotlin's toByteArray encodes UTF-8, matching the JSON content type.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode completes the exchange; any failure is only logged and never
            // retried.
            Log.i("BgSign", "Result POST: HTTP ${conn.responseCode}")
            conn.disconnect()
        } catch (e: Exception) {
            Log.e("BgSign", "postResult failed: ${e.message}")
        }
    }
}
