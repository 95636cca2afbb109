// Stand-ins for EmojiCompat's provider loading: ProviderState starts the metadata loader on its
// executor; ProviderCallback passes the outcome on and then shuts that executor down.
package provider

import app.tasks.WorkTask
import bridge.BridgeChannel
import com.google.android.gms.internal.auth.j_2
import emoji.FontMetadataLoader
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class ProviderState(private val loader: FontMetadataLoader) {
    val lock: Any get() = loader.lock
    var executor: Executor? = null

    fun load(callback: j_2) {
        val ex = synchronized(lock) { loader.callback = callback; executor } ?: Executor { Thread(it).start() }
        ex.execute(WorkTask(3, loader))
    }
}

class ProviderCallback(private val callback: j_2, private val executor: ExecutorService) : j_2 {
    override fun I(data: BridgeChannel) = try { callback.I(data) } finally { executor.shutdown() }
    override fun H(error: Throwable) = try { callback.H(error) } finally { executor.shutdown() }
}
