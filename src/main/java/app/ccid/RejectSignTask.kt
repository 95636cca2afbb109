/*
 * Tells the signing server that a session was denied by POSTing its sessionId with approved=false
 * and error "denied" to the sign-result endpoint, then records the rejection in sign history
 * through ServerHelper.reportRejected. The history report is made whether or not a server URL is
 * configured and whether the POST succeeds or throws.
 */
package app.ccid

import android.content.Context
import elronia.info.SignActionReceiver
import helper.ServerHelper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends a reject/denial result back to the signing server.
 */
class RejectSignTask internal constructor(
  receiver: SignActionReceiver,
  private val context: Context,
  private val sessionId: String,
  private val extraJson: String,
  private val status: String,
  private val host: String,
  private val app: String,
  private val website: String
) : Runnable {
  override fun run() {
    try {
      val serverUrl = SignActionReceiver.getServerUrl(context)
      // Without a server URL the denial cannot be posted, so only the history record is written.
      if (serverUrl.isEmpty()) {
        android.util.Log.e("SignAction", "Server URL not configured")
        // Still report to history even without a server URL
        ServerHelper.reportRejected(context, sessionId, "Rejected by User", extraJson, status, host, app, website, "")
        return
      }

      // Send rejection to server.
      val url = URL("$serverUrl/ws/sign-result")
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Content-Type", "application/json")
      conn.doOutput = true
      // Ten-second connect and read timeouts bound how long the background thread can block.
      conn.connectTimeout = 10000
      conn.readTimeout = 10000

      val body = JSONObject().apply {
        put("sessionId", sessionId)
        put("approved", false)
        put("error", "denied")
      }
      conn.outputStream.use { os -> os.write(body.toString().toByteArray()) }

      // Reading responseCode sends the request; the status is logged, and any code, error codes
      // included, still goes on to the history report.
      val responseCode = conn.responseCode
      android.util.Log.i("SignAction", "Reject sent for $sessionId: HTTP $responseCode")

      // Report rejection to sign history API
      ServerHelper.reportRejected(context, sessionId, "Rejected by User", extraJson, status, host, app, website, "")
    } catch (e: Exception) {
      // When the POST throws, the history report runs here instead; if reportRejected itself threw
      // inside the try, it is called a second time.
      android.util.Log.e("SignAction", "Failed to send reject: ${e.message}")
      // Still report to history even if the result callback failed
      ServerHelper.reportRejected(context, sessionId, "Rejected by User", extraJson, status, host, app, website, "")
    }
  }
}
