// Stand-in for the Flutter engine's warm-up: its loader's JNI prefetches the default font manager
// (here the platform's default typeface) before the first frame needs it.
package engine

import android.graphics.Typeface

class EngineWarmup(val loader: Loader) {
    class Loader(val flutterJni: FlutterJni)

    class FlutterJni {
        var defaultFontManager: Typeface? = null

        fun prefetchDefaultFontManager() {
            defaultFontManager = Typeface.DEFAULT
        }
    }
}
