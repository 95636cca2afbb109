// Stand-in for a library's deferred task: the Runnable that carries scheduled work (kind 5) onto
// its executor and runs its job there.
package deferred

import app.tasks.ScheduledWork

class DeferredTask(val kind: Int, val work: ScheduledWork) : Runnable {
    override fun run() = work.job.run()
}
