// Stand-in for a text library's typeface target: the text view a loaded typeface is applied to.
package text

import android.graphics.Typeface
import android.widget.TextView

class TypefaceTarget(val view: TextView) {
    fun applyTypeface(typeface: Typeface) {
        view.typeface = typeface
    }
}
