// Stand-in for TypefaceCompat's platform typeface maker: builds a typeface from the provider's
// font that best fits the style; traceLabel fits a name to a trace section's 127-char limit.
package fontfactory

import android.content.Context
import android.graphics.Typeface
import androidx.core.provider.FontsContractCompat.FontInfo
import kotlin.math.abs

class TypefaceFactory {
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        val weight = if (style and Typeface.BOLD != 0) 700 else 400
        val italic = style and Typeface.ITALIC != 0
        val font = fonts.filter { it.resultCode == 0 }
            .minByOrNull { abs(it.weight - weight) + if (it.isItalic == italic) 0 else 1000 } ?: return null
        return Typeface.createFromFile(font.uri.path ?: return null)
    }

    companion object {
        fun traceLabel(name: String) = name.take(127)
    }
}
