// Stand-in for a library's value relay: passes each value on to its listener.
package relay

class ValueRelay(val listener: Listener) {
    fun interface Listener {
        fun onValue(value: Any?)
    }
}
