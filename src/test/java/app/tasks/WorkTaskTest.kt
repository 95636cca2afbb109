/*
 * WorkTask(type, target) runs one action chosen by the type code on a target, and each test drives
 * one or more codes and checks the target's state afterwards. The codes cover serial ordering,
 * channel handler registration, queue draining, emoji font metadata loading, connectivity,
 * saved-state restore, cast checks, view scale, lifecycle events, single actions, Firebase
 * installations and activity recreation. The main looper is idled wherever the action posts work
 * to it.
 */
package app.tasks

import android.app.*
import android.net.*
import android.net.NetworkCapabilities.*
import android.graphics.*
import android.os.*
import android.widget.*
import androidx.core.provider.FontsContractCompat.*
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.State.*
import channels.*
import com.google.firebase.installations.*
import connectivity.*
import emoji.*
import engine.*
import io.flutter.embedding.engine.dart.*
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.*
import java.io.*
import java.nio.*
import java.util.concurrent.*
import operations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import queue.*
import screen.*
import serial.*
import text.*
import ui.*

@RunWith(RobolectricTestRunner::class)
class WorkTaskTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    private fun run(type: Int, target: Any?) = WorkTask(type, target).run()
    // Advancing the main looper by 200 ms lets posted work and short animations finish.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)

    @Test fun deferredInOrder() {
        val serial = SerialExecutor(Executors.newFixedThreadPool(4))
        val log = ConcurrentLinkedQueue<Any>()
        // Sleep times vary from 0 to 2 ms so that the four pool threads would reorder the jobs if
        // they were not run serially; a job running on a looper thread would log "main".
        for (i in 0..19) run(0, ScheduledWork(serial) { Thread.sleep(i % 3L); log += if (Looper.myLooper() == null) i else "main" })
        // This polls for up to about 5 seconds until all 20 jobs have logged.
        repeat(500) { if (log.size < 20) Thread.sleep(10) }
        assertEquals((0..19).toList(), log.toList())
    }

    @Test fun channelStarted() {
        val dx = DartExecutor()
        val h = object : MethodChannel.MethodCallHandler, MethodChannel.Result {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) { got += call.method }
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // Code 1 registers h as the channel's handler, so the call below reaches onMethodCall.
        run(1, ChannelStarter(MethodChannel(dx, "c"), h))
        dx.call("c", MethodCall("m", null), h)
        assertEquals(listOf("m"), got)
    }

    @Test fun queueDrained() {
        val q = OperationQueue()
        // The second task sets a blocker, which stops the drain before the third task runs.
        q.pending.addAll(listOf(QueuedTask { got += 1 }, QueuedTask { got += 2; q.blocker = 0 }, QueuedTask { got += 3 }))
        run(2, q)
        assertEquals(listOf(1, 2), got)
        q.blocker = null
        run(2, q)
        // Once the blocker is cleared, rerunning runs task 3 and empties the queue, since got +
        // pending is [1, 2, 3].
        assertEquals(listOf(1, 2, 3), got + q.pending)
    }

    @Test fun emojiFontLoadedOrFailed() {
        // One table: 'meta'.
        val f = File(ctx.cacheDir, "e.ttf")
        // One table record starts at byte 12, with its offset 28 and length 4 written at bytes 20
        // and 24, pointing at the int 42 stored at byte 28.
        f.writeBytes(ByteBuffer.allocate(32).putShort(4, 1).putInt(12, 0x6d657461).putInt(20, 28).putInt(24, 4).putInt(28, 42).array())
        for (code in 0..1) {
            // The last argument is the result code: 0 loads the metadata, and 1 fails with the
            // "not OK" message.
            val l = FontMetadataLoader(ctx) { FontInfo(Uri.fromFile(f), 0, 400, false, code) }
            l.callback = object : MetadataRepoLoaderCallback {
                override fun onLoaded(data: MetadataRepo) { got += data.metadata.getInt(0) }
                override fun onFailed(error: Throwable) { got += error.message }
            }
            run(3, l)
            // Recording the callback shows that it is cleared to null after either outcome.
            got += l.callback
        }
        assertEquals(listOf(42, null, "fetchFonts result is not OK. (1)", null), got)
    }

    @Test fun connectionTypesSent() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = NetworkCapabilities.Builder().addTransportType(TRANSPORT_WIFI).addCapability(NET_CAPABILITY_INTERNET).build()
        // The active network is given wifi capabilities, so code 4 reports ["wifi"].
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        run(4, ConnectivityWatcher(NetworkSource(cm)) { got.add(it) })
        assertEquals(listOf(listOf("wifi")), got)
    }

    @Test fun childStateRestoredOnce() {
        val s = Screen()
        s.savedState = Bundle().apply { putString("c", "x") }
        run(5, s)
        // Code 5 moves the saved state into the child manager's store and clears it, so the state
        // can be restored only once.
        assertEquals(listOf("x", null), listOf(s.childManager.stateStore.states.getString("c"), s.savedState))
    }

    @Test fun castsChecked() { // 6 and else
        val h = ScreenHost()
        // Code 6 passes while listeners is empty; after a String is added, both code 6 and the
        // fallback code on a ScreenHost throw ClassCastException.
        run(6, h)
        run(99, TypefaceTarget(TextView(ctx)))
        h.listeners += "x"
        assertThrows(ClassCastException::class.java) { run(6, h) }
        assertThrows(ClassCastException::class.java) { run(99, h) }
    }

    @Test fun scalesBack() {
        val v = FrameLayout(ctx).apply { scaleX = .5f; scaleY = .5f }
        // Code 7 animates the scale back to 1, so the looper has to be idled before the check.
        run(7, v)
        idle()
        assertEquals(listOf(1f, 1f), listOf(v.scaleX, v.scaleY))
    }

    @Test fun pauseThenStopSent() {
        // A stop before the pause would end in STARTED, not CREATED.
        for ((gf, want) in listOf(0 to CREATED, 1 to STARTED, 10 to INITIALIZED)) {
            // gf packs the two counters, with the tens digit as resumedCounter and the units digit
            // as startedCounter: 0 gives CREATED, 1 gives STARTED, and 10 leaves INITIALIZED.
            val p = ProcessLifecycleOwner().also { it.resumedCounter = gf / 10; it.startedCounter = gf % 10 }
            run(8, p)
            assertEquals(want, p.lifecycle.currentState)
        }
    }

    @Test fun singleActionsDone() { // 9, 10, 11, 13
        val p = PendingRunner().apply { pending = Runnable { got += 1 } }
        val jni = EngineWarmup.FlutterJni()
        val k = k_2()
        // Code 9 runs twice but got holds a single 1, so the pending runnable is cleared after it
        // runs.
        repeat(2) { run(9, p) }
        run(10, Reporter("t", "m"))
        run(11, EngineWarmup(EngineWarmup.Loader(jni)))
        run(13, k)
        val log = ShadowLog.getLogsForTag("t").single().msg
        // Code 10 logs "m" under tag "t", code 11 sets Typeface.DEFAULT as the default font
        // manager, and code 13 leaves k.flag false.
        assertEquals(listOf(1, "m", Typeface.DEFAULT, false), got + listOf(log, jni.defaultFontManager, k.flag))
    }

    @Test fun installationRegistered() {
        val fi = FirebaseInstallations()
        // Registering twice keeps the same installation id but yields a different auth token.
        val (a, b) = List(2) { run(12, fi); fi.id!! to fi.authToken }
        assertEquals(a.first, b.first)
        assertNotEquals(a.second, b.second)
    }

    @Test fun activityRecreated() {
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        val a = c.get()
        // On a live activity, code 14 recreates it, so the controller holds a new instance after
        // idling.
        run(14, a)
        idle()
        assertNotSame(a, c.get())
        c.get().finish()
        // On a finishing activity, code 14 does not replace it.
        run(14, c.get())
        idle()
        assertTrue(c.get().isFinishing)
    }
}
