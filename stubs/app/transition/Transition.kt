// Stand-ins for a UI library's view transitions: an operation whose info names the runner that
// manages it, and the runner that completes running operations.
package transition

class Operation(val info: Info) {
    class Info(val manager: Any)
}

class TransitionRunner {
    val running: MutableSet<Operation> = HashSet()

    fun complete(operation: Operation) {
        running.remove(operation)
    }
}
