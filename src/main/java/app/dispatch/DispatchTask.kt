/*
 * Packs five unrelated jobs into one Runnable: an integer tag and three untyped slots are stored
 * at construction, and run casts the slots back to the types its branch expects. Tag 0 looks up a
 * transport backend by the request's name, converts the event and passes a follow-up task to the
 * scheduler. Tag 1 starts an emoji font load on a given executor. Tag 2 ends a view transition and
 * completes its operation. Tag 3 loads a PKCS#11 module and signals a latch, and any other tag
 * runs a task under a shared lock and posts the outcome to the main handler. Slot values must
 * match the tag, or the casts throw ClassCastException.
 */
package app.dispatch

import config.ServiceConfig
import backend.Converter
import event.Event
import event.TransportRequest
import scheduler.EventScheduler
import provider.ProviderCallback
import provider.ProviderState
import transition.Operation
import transition.TransitionRunner
import emoji.EmojiInitializer
import emoji.MetadataRepoLoaderCallback
import task.Task
import font.FontRequestLoader
import app.tasks.DispatchTask as ErrorReply
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ccid.ResultChannel
import app.ccid.ResultReply
import app.ccid.UsbTokenPlugin
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Connector
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Implementation
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger

// Runs one of several jobs; [kind] selects which one and how the three arguments are read.
class DispatchTask : Runnable {
    val kind: Int
    val target: Any?
    val payload: Any?
    val extra: Any?

    constructor(service: EventDispatcher, request: TransportRequest, converted: ServiceConfig, event: Event) {
        // This constructor always builds a tag-0 job, with the event placed in the extra slot.
        kind = 0
        target = service
        payload = request
        extra = event
    }
    /**
     * Any kind other than 0 to 3 falls through to the worker branch in run.
     */
    constructor(target: Any?, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                val service = target as EventDispatcher
                val request = payload as TransportRequest
                val event = extra as Event
                val logger: Logger = EventDispatcher.logger
                try {
                    val backend = service.backends.lookup(request.name)
                    // An unregistered name is only logged, and the job ends without scheduling
                    // anything.
                    if (backend == null) {
                        val msg = "Transport backend '${request.name}' is not registered"
                        logger.warning(msg)
                        return
                    }
                    val converted = (backend as Converter).convert(event)
                    (service.scheduler as EventScheduler).schedule(SchedulingTask(service, request, converted, 0))
                } catch (ex: Exception) {
                    // Exceptions from lookup, conversion or scheduling are swallowed after this
                    // warning, so they never reach the caller.
                    logger.warning("Error scheduling event ${ex.message}")
                }
            }
            1 -> {
                val holder = target as EmojiInitializer
                val callback = payload as MetadataRepoLoaderCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    val loader = FontRequestLoader.load(holder.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val state = loader.state as ProviderState
                    // The executor is stored under the state's own lock before load is called, so
                    // the state already holds it when loading begins.
                    synchronized(state.lock) { state.executor = executor }
                    loader.state.load(ProviderCallback(callback, executor))
                } catch (t: Throwable) {
                    // On any failure the callback is told, and the executor is shut down.
                    callback.onFailed(t)
                    executor.shutdown()
                }
            }
            2 -> {
                val container = target as ViewGroup
                val view = payload as View
                val operation = extra as Operation
                // The view transition is ended before the operation is marked complete.
                container.endViewTransition(view)
                (operation.info.manager as TransitionRunner).complete(operation)
            }
            3 -> {
                val plugin = target as UsbTokenPlugin
                val loaded = payload as BooleanArray
                val latch = extra as CountDownLatch
                try {
                    PKCS11Implementation.setApplicationContext(plugin.activity)
                    val libPath = plugin.activity.applicationInfo.nativeLibraryDir + "/libInnaITPKCS11.so"
                    Log.i("AcmeToken", "Loading InnaIT PKCS11 module (main thread): $libPath")
                    UsbTokenPlugin.pkcs11 = PKCS11Connector.connectToPKCS11Module(libPath)
                    // loaded[0] carries the outcome back to the thread waiting on the latch, and
                    // it is left untouched when loading throws.
                    loaded[0] = UsbTokenPlugin.pkcs11 != null
                } catch (e: Throwable) {
                    Log.e("AcmeToken", "Load failed: ${e.message}", e)
                } finally {
                    // Counting down in finally releases the waiter on both success and failure.
                    latch.countDown()
                }
            }
            else -> {
                val plugin = target as UsbTokenPlugin
                val task = payload as Task
                val channel = extra as ResultChannel
                try {
                    // Tasks synchronize on UsbTokenPlugin.lock, so at most one of them executes at
                    // a time.
                    val result = synchronized(UsbTokenPlugin.lock) { task.execute() }
                    // The result is posted through mainHandler as a ResultReply tagged 1, so the
                    // channel receives it on the handler's thread.
                    plugin.mainHandler.post(ResultReply(channel, result, 1))
                } catch (e: Exception) {
                    Log.e("AcmeToken", "Worker error: ${e.message}", e)
                    // Failures are posted the same way, as an ErrorReply carrying the exception.
                    plugin.mainHandler.post(ErrorReply(channel, 7, e))
                }
            }
        }
    }
}
