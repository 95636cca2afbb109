// The start: runs the app under Robolectric, which stands in for the Android host here. It plays
// the hosts' part and no more: it attaches the simulated token (the attach grant gives permission),
// starts the signing-server stand-in, launches MainActivity, then plays the steps of the input file
// named by -Dsteps (optional), one a line:
//   call CHANNEL METHOD [JSON arguments]   Dart calling a channel: hid, ccid, token or a full name;
//                                          a string "hex:..." in the arguments is sent as bytes
//   push JSON                              Firebase delivering a message with that data map
//   press TITLE                            the user pressing that action on the newest notification
//   tap                                    the user tapping the body of the newest notification
// An activity that a pressed or tapped notification starts is delivered as Android would: an intent
// for MainActivity reaches the running MainActivity as a new intent (it is singleTop); any other is
// printed as "activity started: ACTION DATA".
// It prints each answer, each call the app makes to Dart, each notification posted or cancelled and
// each request the server receives. Run it with the README's start command.
package host

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import elronia.info.ElroNiaFirebaseService
import elronia.info.MainActivity
import host.server.SigningServer
import host.usb.SimulatedDevice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val shown = LinkedHashMap<Int, Notification>()
    private var seenRequests = 0
    private lateinit var main: ActivityController<MainActivity>

    @Test
    fun run() {
        SigningServer.start()
        seenRequests = SigningServer.requests.size
        FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setProjectId("elronia").setApiKey("local").build())
        SimulatedDevice.attach(context, permission = true)
        println("started: token attached (vendor ${SimulatedDevice.VENDOR_ID}), server at ${SigningServer.url}")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        val dart = activity.flutterEngine!!.dartExecutor
        dart.dartListener = { println("to Dart ${it.channel}: ${it.call.method} ${show(it.call.arguments)}") }
        val service = Robolectric.buildService(ElroNiaFirebaseService::class.java).create().get()
        val steps = System.getProperty("steps")?.takeIf { it.isNotEmpty() }?.let { File(it).readLines() } ?: emptyList()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (verb, rest) = (line.split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
            var answered = true
            when (verb) {
                "call" -> {
                    val parts = rest.split(Regex("\\s+"), 3)
                    val channel = channels[parts[0]] ?: parts[0]
                    val args = parts.getOrNull(2)?.let { fromJson(JSONObject(it)) }
                    answered = false
                    dart.call(channel, MethodCall(parts[1], args), object : MethodChannel.Result {
                        override fun success(result: Any?) { println("answer: ${show(result)}"); answered = true }
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            println("answer: error $errorCode: $errorMessage"); answered = true
                        }
                        override fun notImplemented() { println("answer: not implemented"); answered = true }
                    })
                }
                "push" -> service.onMessageReceived(RemoteMessage(Bundle().apply {
                    JSONObject(rest).let { o -> o.keys().forEach { putString(it, o.getString(it)) } }
                }))
                "press" -> {
                    val n = shown.values.lastOrNull()
                    val action = n?.actions?.firstOrNull { it.title.toString() == rest }
                    if (action == null) println("no notification with action $rest") else action.actionIntent.send()
                }
                "tap" -> {
                    val (id, n) = shown.entries.lastOrNull()?.toPair() ?: (0 to null)
                    when {
                        n == null -> println("no notification to tap")
                        n.contentIntent == null -> println("nothing opens: the notification has no content intent")
                        else -> n.contentIntent.send()
                    }
                    if (n != null && n.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(id)
                }
                else -> println("unknown step: $verb")
            }
            settle { answered }
        }
    }

    /** Lets the main looper run until [done] and nothing new happens for a while; prints what happens. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (report()) quietSince = System.currentTimeMillis()
            if (done() && System.currentTimeMillis() - quietSince > 500) return
            Thread.sleep(10)
        }
        println("(no answer in 60 s)")
    }

    private fun report(): Boolean {
        var any = false
        val now = notifications.activeNotifications.associate { it.id to it.notification }
        for ((id, n) in now) if (shown[id] !== n) {
            any = true
            shown.remove(id) // the map keeps posting order: its last entry is the newest notification
            println("notification $id posted: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} [${n.actions?.joinToString { it.title } ?: ""}]")
        }
        for (id in shown.keys - now.keys) { any = true; println("notification $id cancelled") }
        shown.keys.retainAll(now.keys)
        shown.putAll(now)
        val requests = SigningServer.requests
        for (r in requests.drop(seenRequests)) {
            any = true
            println("server got ${r.method} ${r.path} ${r.header("Authorization") ?: ""} ${r.body}")
        }
        seenRequests = requests.size
        while (true) {
            val started = shadowOf(context as Application).nextStartedActivity ?: break
            any = true
            if (started.component?.className == MainActivity::class.java.name) main.newIntent(started)
            else println("activity started: ${started.action} ${started.data}")
        }
        return any
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        is String -> if (v.startsWith("hex:")) v.substring(4).chunked(2).map { it.toInt(16).toByte() }.toByteArray() else v
        JSONObject.NULL -> null
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "hex:" + v.joinToString("") { "%02x".format(it) }
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }

    private val channels = mapOf("hid" to MainActivity.HID_CHANNEL, "ccid" to MainActivity.CCID_CHANNEL,
        "token" to MainActivity.TOKEN_CHANNEL)
}
