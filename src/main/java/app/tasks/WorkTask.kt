/*
 * Runs one deferred action, chosen by the integer type, on a target that the chosen branch casts
 * to the class it expects. The actions include handing scheduled work to a serial executor,
 * draining an operation queue, loading emoji font metadata, and reporting the active network type.
 * Others restore saved screen state, send process lifecycle pause and stop, and run a pending
 * action. The longest branch recreates an activity, using a reflective relaunch on some older
 * Android versions. A type outside 0 to 14 only casts the target.
 */
package app.tasks

import emoji.FontMetadataLoader
import emoji.MetadataListReader
import emoji.MetadataRepo

import screen.Screen
import screen.ScreenHost

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Build
import android.os.Trace
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import channels.ChannelStarter

import com.google.firebase.installations.FirebaseInstallations

import common.NetworkTypes

import connectivity.ConnectivityWatcher

import deferred.DeferredTask

import engine.EngineWarmup

import files.FontFiles

import fontcompat.Typefaces

import fontfactory.TypefaceFactory

import io.flutter.plugin.platform.k_2

import operations.OperationQueue

import queue.QueuedTask

import recreation.ActivityRecreation
import recreation.PostedAction
import recreation.RecreationCallbacks

import serial.SerialExecutor

import text.TypefaceTarget

import ui.PendingRunner
import ui.Reporter

class WorkTask(val type: Int, val target: Any?) : Runnable {

    override fun run() {

        when (type) {
            0 -> { val w = target as ScheduledWork; (w.executor as SerialExecutor).execute(DeferredTask(5, w)) }
            1 -> (target as ChannelStarter).start()
            2 -> {
                val queue = target as OperationQueue
                val tasks = queue.pending
                // Head tasks run in order until the list is empty or a blocker is set. Each task
                // is removed only after it runs, so a task that sets the blocker is still removed,
                // but a task that throws stays at the head.
                while (tasks.isNotEmpty() && queue.blocker == null) {
                    (tasks[0] as QueuedTask).task.run()
                    tasks.removeAt(0)
                }
            }
            3 -> {
                val fetcher = target as FontMetadataLoader
                // With no callback registered, the font is not fetched at all.
                synchronized(fetcher.lock) { if (fetcher.callback == null) return }
                try {
                    val result = fetcher.retrieveFont()
                    val code = result.resultCode
                    // Waits for any current holder of the lock.
                    if (code == 2) synchronized(fetcher.lock) {}
                    // Any non-zero code becomes a failure that the catch below reports through
                    // onFailed, with the code in the message.
                    if (code != 0) throw RuntimeException("fetchFonts result is not OK. ($code)")
                    val emojiData = try {
                        // The trace sections nest, and each one is closed in a finally block, so
                        // the sections stay balanced even when building the typeface throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        Trace.beginSection(TypefaceFactory.traceLabel("TypefaceCompat.createFromFontInfo"))
                        val typeface = try {
                            Typefaces.factory.createFromFontInfo(fetcher.context, arrayOf(result), 0)
                        } finally { Trace.endSection() }
                        // Both the mapped file buffer and the typeface are needed, so a null from
                        // either one is an error.
                        val buf = FontFiles.mapFile(fetcher.context, result.uri)
                        if (buf == null || typeface == null) throw RuntimeException("Unable to open file.")
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo(typeface, MetadataListReader.read(buf))
                        } finally { Trace.endSection() }
                    } finally { Trace.endSection() }
                    // The callback is read again under the lock, so if it is null by now, no
                    // callback is made.
                    synchronized(fetcher.lock) { fetcher.callback?.onLoaded(emojiData) }
                    fetcher.cleanUp()
                    return
                } catch (e: Throwable) {
                    synchronized(fetcher.lock) { fetcher.callback?.onFailed(e) }
                    fetcher.cleanUp()
                }
            }
            // Reads the capabilities of the active network and sends the network type derived from
            // them.
            4 -> { val w = target as ConnectivityWatcher; val cb = w.events; val cm = w.source.manager as ConnectivityManager; cb.send(NetworkTypes.fromCapabilities(cm.getNetworkCapabilities(cm.activeNetwork))) }
            // savedState is cleared after the restore, so a later run has no saved state to apply.
            5 -> { val w = target as Screen; w.childManager.stateStore.restore(w.savedState); w.savedState = null }
            6 -> {
                val iterator = (target as ScreenHost).listeners.iterator()
                // No entry can have the expected listener type, so any entry fails the cast.
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
            }
            // Scales the view back to full size over 170 ms.
            7 -> (target as FrameLayout).animate().scaleX(1f).scaleY(1f).setDuration(170).start()
            8 -> {
                val w = target as ProcessLifecycleOwner
                val registry = w.registry
                // ON_STOP needs pauseSent to be set, as the pause step does, so stop is not sent
                // before pause.
                if (w.resumedCounter == 0) { w.pauseSent = true; registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }
                // ON_STOP is sent only when no activity is started and a pause was sent, either
                // just now or earlier; stopSent is set after it.
                if (w.startedCounter == 0 && w.pauseSent) { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); w.stopSent = true }
            }
            // pending is cleared after it runs; if it throws, it stays set.
            9 -> { val w = target as PendingRunner; w.pending?.run(); w.pending = null }
            10 -> Reporter.report(target as Reporter)
            11 -> (target as EngineWarmup).loader.flutterJni.prefetchDefaultFontManager()
            12 -> FirebaseInstallations.d(target as FirebaseInstallations)
            13 -> (target as k_2).e(false)
            14 -> {
                val activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing) {
                    val mainHandler = ActivityRecreation.mainHandler; val fn = ActivityRecreation.relaunchMethod; val apiLevel = Build.VERSION.SDK_INT
                    // From API 28 on, the plain recreate is always used.
                    if (apiLevel >= Build.VERSION_CODES.P) { activity.recreate(); return }
                    // The reflective path needs a stop method, and on O and O_MR1 it also needs
                    // the relaunch method; otherwise the code falls through to a plain recreate.
                    if ((apiLevel != Build.VERSION_CODES.O && apiLevel != Build.VERSION_CODES.O_MR1 || fn != null) && (ActivityRecreation.stopMethod != null || ActivityRecreation.legacyStopMethod != null)) {
                        try {
                            val mInstrumentation = ActivityRecreation.instrumentationField.get(activity)
                            if (mInstrumentation != null) {
                                val mToken = ActivityRecreation.tokenField.get(activity)
                                if (mToken != null) {
                                    val app = activity.application
                                    val cb = RecreationCallbacks(activity)
                                    // The callbacks are registered before the relaunch, and the
                                    // finally posts a second action to the main handler with the
                                    // app and the callbacks, whether or not the relaunch throws.
                                    app.registerActivityLifecycleCallbacks(cb)
                                    mainHandler.post(PostedAction(cb, 21, mInstrumentation))
                                    try {
                                        // Only on O and O_MR1 is the relaunch method called with
                                        // the token and the instrumentation; other levels use
                                        // recreate.
                                        if (apiLevel == Build.VERSION_CODES.O || apiLevel == Build.VERSION_CODES.O_MR1) { fn!!.invoke(mToken, mInstrumentation, null, null, 0, false, null, null, false, false) }
                                        else { activity.recreate() }
                                    } finally { mainHandler.post(PostedAction(app, 22, cb)) }
                                    // The return skips the fallback. A null instrumentation or
                                    // token, or any exception from reflection, leads to the plain
                                    // recreate below.
                                    return
                                }
                            }
                        } catch (ignored: Throwable) {}
                    }
                    // Fallback when the reflective relaunch is unavailable or failed.
                    activity.recreate()
                }
            }
            // Only checks the target's type.
            else -> target as TypefaceTarget
        }
    }
}
