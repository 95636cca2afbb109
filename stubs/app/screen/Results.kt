// Stand-ins for a UI library's result plumbing: a registration delivering activity results on its
// executor, and an observer of state changes.
package screen

import android.content.Intent
import java.util.concurrent.Executor

class ResultRegistration(val executor: Executor, val callback: Callback) {
    fun interface Callback {
        fun onResult(resultCode: Int, data: Intent?)
    }
}

fun interface StateObserver {
    fun onStateChanged(state: Any?)
}
