/*
 * Builds one sign-history record with a UTC timestamp and optional caller-supplied JSON fields,
 * then POSTs it, wrapped with the stored user id, to the server's sign-history endpoint. It runs
 * as a Runnable and reports nothing back: missing prerequisites end it silently and any failure is
 * only logged.
 */
package app.ccid

import android.content.Context
import helper.ServerHelper
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Background task that pushes a sign-history entry to the server.
 *
 * userId is pulled from Flutter shared_preferences (not hardcoded).
 */
class PushHistoryTask internal constructor(
  private val context: Context,
  private val sessionId: String,
  private val extraJson: String,
  private val status: String,
  private val host: String,
  private val app: String,
  private val website: String,
  private val cert: String,
  private val error: String
) : Runnable {

  override fun run() {
    try {
      val serverUrl = ServerHelper.getServerUrl(context)
      // The shared_preferences plugin stores keys with a flutter. prefix; a missing key or read
      // error yields -1, which the check below treats as no user.
      val userId = try {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          .getLong("flutter.userId", -1)
      } catch (e: Exception) { -1L }

      // Nothing is sent without a server URL, a positive user id and a non-empty session id.
      if (serverUrl.isEmpty() || userId <= 0 || sessionId.isEmpty()) return

      val entry = JSONObject().apply {
        put("sessionId", sessionId)
        put("status", status)
        put("host", host)
        put("app", app)
        put("website", website)
        put("cert", cert)
        if (error.isNotEmpty()) put("error", error)
        // The literal 'Z' is correct only because the formatter's zone is forced to UTC; 2:05:09.5
        // pm UTC is written as T14:05:09.500Z after the date.
        put("time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date()))
        put("mode", "Remote (mobile)")
        // Extra keys are copied after the fixed fields, so a key such as status in extraJson
        // replaces the value set above; text that does not parse as a JSON object is skipped
        // entirely.
        if (!extraJson.isBlank()) {
          try {
            val extra = JSONObject(extraJson)
            val keys = extra.keys()
            while (keys.hasNext()) {
              val key = keys.next()
              put(key, extra.get(key))
            }
          } catch (_: Exception) {}
        }
      }

      val body = JSONObject().apply {
        put("userId", userId)
        // items is an array holding just this one entry.
        put("items", org.json.JSONArray().put(entry))
      }
      val url = URL("$serverUrl/ws/sign-history")
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Content-Type", "application/json")
      conn.doOutput = true
      conn.connectTimeout = 15000
      conn.readTimeout = 30000

      conn.outputStream.use { os ->
        os.write(body.toString().toByteArray())
      }
      // Reading responseCode completes the request; the status is only logged, so a non-2xx reply
      // is not treated as a failure.
      android.util.Log.i("PushHistory", "sign-history POST: HTTP ${conn.responseCode}")
    } catch (e: Exception) {
      // Exceptions stop here and are logged, so whatever runs this task never sees them.
      android.util.Log.e("PushHistory", "sign-history push failed: ${e.message}")
    }
  }
}
