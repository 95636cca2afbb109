// Stand-ins for a UI library's screen (fragment-like): its child manager's state store, the state
// saved for its children, and a host's listener list.
package screen

import android.os.Bundle

class Screen {
    val childManager = ChildManager()
    var savedState: Bundle? = null

    class ChildManager {
        val stateStore = StateStore()
    }

    /** The children's states; restore adds the saved ones. */
    class StateStore {
        val states = Bundle()

        fun restore(saved: Bundle?) {
            if (saved != null) states.putAll(saved)
        }
    }
}

class ScreenHost {
    val listeners: MutableList<Any> = ArrayList()
}
