/*
 * Runs DispatchTask in place with three kinds of target and checks what each leaves behind: an
 * EventDispatcher that schedules converted events, an emoji initializer that reports the loading
 * outcome through its callback, and a view transition that is ended.
 */
package app.dispatch

import android.content.*
import android.content.pm.*
import android.view.*
import android.widget.*
import backend.*
import config.*
import emoji.*
import event.*
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import scheduler.*
import transition.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun eventScheduledForKnownBackend() {
        // Only backend "cct" has a converter, which appends "+" to the payload.
        val d = EventDispatcher({ if (it == "cct") Converter { e -> Event("${e.payload}+") } else null }, EventScheduler())
        val req = TransportRequest("cct")
        DispatchTask(d, req, ServiceConfig(), Event("e")).run()
        // Backend "x" has no converter, so nothing is stored for it.
        DispatchTask(d, TransportRequest("x"), ServiceConfig(), Event("f")).run()
        assertEquals(listOf(req to "e+"), d.stored.map { it.first to it.second.payload })
    }

    @Test fun emojiProviderLoaded() {
        val got = ArrayList<String?>()
        val cb = object : MetadataRepoLoaderCallback {
            override fun onLoaded(data: MetadataRepo) {}
            override fun onFailed(error: Throwable) { got += if (Thread.currentThread().name == "ex") "ex" else error.message }
        }
        // Each executor's thread is named "ex", so the callback can tell whether it ran there.
        val ex = List(2) { ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) { Thread(it, "ex") } }
        // With no font provider installed, the failure is reported on the calling thread with the
        // provider message.
        DispatchTask(EmojiInitializer(ctx), cb, ex[0], 1).run()
        // Then a system font provider (serving no font).
        val pm = shadowOf(ctx.packageManager)
        // The package is installed as a system package, and the intent filter below registers it
        // as an emoji font provider.
        pm.installPackage(PackageInfo().apply {
            packageName = "p"
            applicationInfo = ApplicationInfo().apply { packageName = "p"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        pm.addOrUpdateProvider(ProviderInfo().apply { packageName = "p"; name = "P"; authority = "a" })
        pm.addIntentFilterForProvider(ComponentName("p", "P"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        // With a provider present, loading runs on the executor, and the failure is reported from
        // the "ex" thread.
        DispatchTask(EmojiInitializer(ctx), cb, ex[1], 1).run()
        // awaitTermination returns true only once an executor has been shut down, so the task must
        // shut down the executor it was given.
        assertTrue(ex.all { it.awaitTermination(5, TimeUnit.SECONDS) })
        assertEquals(listOf("EmojiCompat font provider not available on this device.", "ex"), got)
    }

    @Test fun transitionEnded() {
        val c = FrameLayout(ctx)
        val v = View(ctx)
        // startViewTransition before removeView keeps v in the container until the transition
        // ends.
        c.addView(v); c.startViewTransition(v); c.removeView(v)
        val r = TransitionRunner()
        val op = Operation(Operation.Info(r))
        r.running += op
        // Ending the transition detaches v and removes op from the runner's running set.
        DispatchTask(c, v, op, 2).run()
        assertNull(v.parent)
        assertTrue(r.running.isEmpty())
    }
}
