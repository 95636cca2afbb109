// Stand-ins for EmojiCompat's provider loading: ProviderState starts the metadata loader on its
// executor; ProviderCallback passes the outcome on and then shuts that executor down.
package provider

import app.tasks.WorkTask
import emoji.FontMetadataLoader
import emoji.MetadataRepo
import emoji.MetadataRepoLoaderCallback
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class ProviderState(private val loader: FontMetadataLoader) {
    val lock: Any get() = loader.lock
    var executor: Executor? = null

    fun load(callback: MetadataRepoLoaderCallback) {
        val ex = synchronized(lock) { loader.callback = callback; executor } ?: Executor { Thread(it).start() }
        ex.execute(WorkTask(3, loader))
    }
}

class ProviderCallback(private val callback: MetadataRepoLoaderCallback, private val executor: ExecutorService) : MetadataRepoLoaderCallback {
    override fun onLoaded(data: MetadataRepo) = try { callback.onLoaded(data) } finally { executor.shutdown() }
    override fun onFailed(error: Throwable) = try { callback.onFailed(error) } finally { executor.shutdown() }
}
