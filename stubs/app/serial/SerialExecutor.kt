// Stand-in for a library's serial executor: runs the tasks handed to it one at a time, in the
// order given, on the threads of a backing executor.
package serial

import java.util.concurrent.Executor

class SerialExecutor(private val backing: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(Runnable { try { command.run() } finally { next() } })
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        active = tasks.removeFirstOrNull()?.also { backing.execute(it) }
    }
}
