package app.ccid

/** Posted to the main thread to answer [channel] with a task's [value]; [kind] 1 is a success. */
class ResultReply(val channel: ResultChannel, val value: Any?, val kind: Int) : Runnable {
    override fun run() = channel.success(value)
}
