// Stand-in for TypefaceCompat: holds the typeface maker for this platform.
package fontcompat

import fontfactory.TypefaceFactory

object Typefaces {
    val factory = TypefaceFactory()
}
