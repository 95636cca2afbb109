// Stand-in for the signing server: an HTTP server on this machine where server_url in the bundled
// config points. It records each request (method, path, headers, body) and answers 200 with a
// small JSON. State lives in the JVM's system properties, so class loaders (Robolectric sandboxes,
// the plain JVM) share one server and one request list; it holds JDK types only.
package host.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object SigningServer {
    class Request(val method: String, val path: String, val headers: Map<String, List<String>>, val body: String) {
        fun header(name: String): String? = headers[name]?.firstOrNull()
        val json: JSONObject get() = JSONObject(body)
    }

    private const val KEY = "host.server.SigningServer"
    private const val CONFIG = "src/main/assets/flutter_assets/assets/config.json"

    /** server_url from the app's bundled config. */
    val url: String get() = JSONObject(File(CONFIG).readText()).getString("server_url")

    @Suppress("UNCHECKED_CAST")
    private val state: MutableMap<String, Any>
        get() = System.getProperties().computeIfAbsent(KEY) {
            java.util.HashMap<String, Any>().apply { put("requests", CopyOnWriteArrayList<Map<String, Any>>()) }
        } as MutableMap<String, Any>

    @Suppress("UNCHECKED_CAST")
    private val raw get() = state["requests"] as MutableList<Map<String, Any>>

    /** Starts listening unless a server (from any class loader) already does. */
    fun start(): SigningServer = apply {
        synchronized(state) {
            if (state["server"] != null) return@apply
            val uri = URI(url)
            val log = raw
            val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)
            server.createContext("/") { ex ->
                val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply { putAll(ex.requestHeaders) }
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                log.add(mapOf("method" to ex.requestMethod, "path" to ex.requestURI.path, "headers" to headers, "body" to body))
                val answer = """{"status":"ok"}""".toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            server.start()
            state["server"] = server
        }
    }

    @Suppress("UNCHECKED_CAST")
    val requests: List<Request>
        get() = raw.map {
            Request(it["method"] as String, it["path"] as String, it["headers"] as Map<String, List<String>>, it["body"] as String)
        }

    /** Waits until at least [n] requests arrived or [timeoutMs] passed; returns what arrived. */
    fun awaitRequests(n: Int, timeoutMs: Long = 5000): List<Request> {
        val end = System.currentTimeMillis() + timeoutMs
        while (raw.size < n && System.currentTimeMillis() < end) Thread.sleep(10)
        return requests
    }

    fun clear() = raw.clear()

    fun stop() {
        synchronized(state) { (state.remove("server") as HttpServer?)?.stop(0) }
    }
}
