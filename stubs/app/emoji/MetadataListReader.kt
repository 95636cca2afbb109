// Stand-in for EmojiCompat's metadata reader: read finds the font file's 'meta' table, which holds
// the emoji metadata.
package emoji

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MetadataListReader {
    private const val META = 0x6d657461

    fun read(font: ByteBuffer): ByteBuffer {
        val b = font.duplicate().order(ByteOrder.BIG_ENDIAN)
        // The table directory: a count at offset 4, then 16-byte records (tag, sum, offset, length) from 12.
        for (i in 0 until (b.getShort(4).toInt() and 0xffff)) {
            val rec = 12 + 16 * i
            if (b.getInt(rec) == META) {
                val start = b.getInt(rec + 8)
                b.limit(start + b.getInt(rec + 12))
                b.position(start)
                return b.slice()
            }
        }
        throw IOException("Cannot read metadata.")
    }
}
