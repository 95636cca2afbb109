// Stand-in for a part of Flutter's platform-views support (under this build's name): e(value)
// hands it a flag, which it keeps.
package io.flutter.plugin.platform

class k_2 {
    var flag: Boolean? = null

    fun e(value: Boolean) {
        flag = value
    }
}
