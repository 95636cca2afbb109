// Stand-in for EmojiCompat's metadata repository: the emoji typeface with its metadata.
package bridge

import android.graphics.Typeface
import java.nio.ByteBuffer

class BridgeChannel(val typeface: Typeface, val metadata: ByteBuffer)
