// Stand-in for AndroidX's process lifecycle owner (under this build's name): f counts started
// activities, g resumed ones; h and i say pause and stop were sent; k is its lifecycle registry.
package androidx.lifecycle

class G_2 {
    var f = 0
    var g = 0
    var h = false
    var i = false
    val k = Registry()

    /** The events handled, in order. */
    class Registry {
        val events = ArrayList<m_2>()

        fun e(event: m_2) {
            events.add(event)
        }
    }
}
