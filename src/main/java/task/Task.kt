package task

/** One token-channel job (a TokenSignTask or TokenLoginTask) run by a worker through execute(). */
class Task(private val job: () -> Any?) {
    fun execute(): Any? = job()
}
