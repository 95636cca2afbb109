// Stand-in for TypefaceCompat's file helper: maps a font file into memory, or null when it
// cannot be opened.
package files

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object FontFiles {
    fun mapFile(context: Context, uri: Uri): ByteBuffer? = try {
        (context.contentResolver.openInputStream(uri) as? FileInputStream)?.channel?.use {
            it.map(FileChannel.MapMode.READ_ONLY, 0, it.size())
        }
    } catch (e: IOException) { null }
}
