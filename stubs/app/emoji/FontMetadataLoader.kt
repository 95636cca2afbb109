// Stand-in for EmojiCompat's font-request metadata loader: it fetches the emoji font through the
// given fetcher (the font provider query) and hands the result to its callback, under its lock.
package emoji

import android.content.Context
import androidx.core.provider.FontsContractCompat.FontInfo

class FontMetadataLoader(val context: Context, private val fetch: () -> FontInfo) {
    val lock = Any()
    var callback: MetadataRepoLoaderCallback? = null

    fun retrieveFont(): FontInfo = fetch()

    /** After loading, success or not, the callback is dropped. */
    fun cleanUp() = synchronized(lock) { callback = null }
}
