// Stand-in for the recreator's posted steps: kind 21 tells the callbacks the token being recreated,
// kind 22 unregisters the callbacks from the application.
package recreation

import android.app.Application

class PostedAction(private val target: Any, private val kind: Int, private val value: Any) : Runnable {
    override fun run() {
        if (kind == 21) (target as RecreationCallbacks).token = value
        else (target as Application).unregisterActivityLifecycleCallbacks(value as RecreationCallbacks)
    }
}
