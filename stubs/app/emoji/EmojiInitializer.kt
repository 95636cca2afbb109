// Stand-in for EmojiCompat's initializer: it holds the context the emoji font is loaded for.
package emoji

import android.content.Context

class EmojiInitializer(val context: Context)
