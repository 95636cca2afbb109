// Stand-in for the Flutter engine's MethodCall: a method name and its arguments as Dart sent them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The named argument of a map call, or null when absent or the call carries no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
