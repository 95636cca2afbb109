/*
 * DispatchTask(target, type, payload) picks its action from the type code, and each test drives
 * one code with a stub target and records in got what reached it. The codes covered are job
 * completion, operation state changes and activation, result delivery, Firebase app deletion,
 * background messages handed to Dart, and plain hand-offs of the payload.
 */
package app.tasks

import android.app.job.*
import android.content.*
import android.graphics.*
import android.os.*
import android.widget.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.*
import com.google.android.gms.tasks.*
import com.google.firebase.*
import com.google.firebase.messaging.*
import connectivity.*
import io.flutter.plugin.common.*
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService.Companion.flutterBackgroundExecutor
import java.util.concurrent.CountDownLatch
import operations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import relay.*
import screen.*
import state.*
import text.*
import ui.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    private fun run(target: Any?, type: Int, payload: Any?) = DispatchTask(target, type, payload).run()

    @Test fun jobFinished() {
        val s = Robolectric.buildService(JobInfoSchedulerService::class.java).get()
        // Code 0 finishes the job; apart from a job id of 1, the JobParameters are empty.
        run(s, 0, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(shadowOf(s).isJobFinished)
        // The job is finished without asking to be rescheduled.
        assertFalse(shadowOf(s).isRescheduleNeeded)
    }

    @Test fun stateChangedBetweenHooks() {
        lateinit var op: Operation
        // op is lateinit so that its own listener can read op.state at the moment it fires.
        op = Operation { got += op.state }
        val old = OperationState({}, null, null)
        val new = OperationState({ got += op.state }, null, null)
        op.state = old
        run(op, 2, new)
        // [old, new] shows that op's listener ran while the old state was still set, and the new
        // state's hook ran after the switch.
        assertEquals(listOf(old, new), got)
    }

    @Test fun operationActivated() {
        for (activeQueue in listOf(true, false)) {
            val r = OperationRegistry()
            val other = Operation { got += "o" }
            val op = Operation { got += "m" }
            // On the second pass the queue has a blocker, which changes whether the key survives
            // activation.
            op.state = OperationState({}, OperationOwner(OperationQueue().apply { if (!activeQueue) blocker = 1 }), "k")
            r.active += other; r.waiting += op; r.byKey["k"] = op
            run(r, 3, op)
            // Activation moves op from waiting to active; the key stays in byKey only when the
            // queue is not blocked.
            assertEquals(listOf(setOf(other, op), setOf<Any>(), activeQueue), listOf(r.active, r.waiting, "k" in r.byKey))
        }
        // Each pass fires op's callback before other's callback.
        assertEquals(listOf("m", "o", "m", "o"), got)
    }

    @Test fun resultDeliveredOnExecutor() {
        val queued = ArrayList<Runnable>()
        // Code 11 only queues the delivery on the registration's executor, so nothing arrives
        // until the queued runnable runs.
        run(ResultRegistration({ queued += it }) { code, _ -> got += code }, 11, ResultRequest(7, null))
        assertTrue(got.isEmpty())
        queued.single().run()
        assertEquals(listOf(7), got)
    }

    @Test fun firebaseAppDeleted() {
        FirebaseApp.initializeApp(ctx, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").build(), "n")
        // Code 12 deletes the app named "n", so the first source succeeds and the second one,
        // finding no app, fails with IllegalStateException.
        val done = List(2) { TaskCompletionSource<Any?>().also { run("n", 12, it) }.task }
        assertTrue(done[0].isSuccessful)
        assertTrue(done[1].exception is IllegalStateException)
    }

    @Test fun backgroundMessageHandedToDart() {
        // The Dart handler is replaced so that the message's data map is captured and the call
        // completes.
        flutterBackgroundExecutor.dartHandler = object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                got += call.argument<Map<*, *>>("message")!!["data"]
                result.success(null)
            }
        }
        val latch = CountDownLatch(1)
        run(Intent().putExtra("notification", RemoteMessage(Bundle().apply { putString("k", "v") })), 13, latch)
        assertEquals(listOf(mapOf("k" to "v")), got)
        // Code 13 counts down the latch once the handler has answered.
        assertEquals(0, latch.count)
    }

    @Test fun payloadHandedOn() { // 1, 4, 14, else
        val tv = TextView(ctx)
        run(ValueRelay { got += it }, 1, "v")
        // The network source here is not a ConnectivityManager, so the given list is passed on
        // unchanged.
        run(ConnectivityWatcher(NetworkSource(Any())) { got.add(it) }, 4, arrayListOf("wifi"))
        run(StateSource("s"), 14, StateObserver { got += it })
        // An unknown code, 99 here, sets the payload as the TextView's typeface.
        run(TypefaceTarget(tv), 99, Typeface.MONOSPACE)
        assertEquals(listOf("v", listOf("wifi"), "s", Typeface.MONOSPACE), got + tv.typeface)
    }
}
