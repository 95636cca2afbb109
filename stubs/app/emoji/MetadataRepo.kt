// Stand-in for EmojiCompat's metadata repository: the emoji typeface with its metadata.
package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

class MetadataRepo(val typeface: Typeface, val metadata: ByteBuffer)
