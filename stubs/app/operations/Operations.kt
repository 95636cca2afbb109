// Stand-ins for a library's operation bookkeeping: a queue of pending tasks that a blocker stops,
// operations with their state and hooks, and the registry of waiting and active operations.
package operations

/** Pending entries (QueuedTask) run in order while no blocker is set; a blocked queue is inactive. */
class OperationQueue {
    val pending: MutableList<Any?> = ArrayList()
    var blocker: Any? = null

    fun isActive() = blocker == null
}

/** An operation's state: the hook run on entering it, its owner (target: the owner's queue), its key. */
class OperationState(val onEnter: Runnable, val owner: OperationOwner?, private val key: Any?) {
    fun key() = key
}

class OperationOwner(val target: Any?)

class Operation(val onUpdate: Runnable) {
    var state: OperationState? = null
}

/** Waiting and active operations, and active ones by key; notifyChanged runs the operation's update hook. */
class OperationRegistry {
    val active: MutableSet<Operation> = HashSet()
    val waiting: MutableSet<Operation> = HashSet()
    val byKey: MutableMap<Any?, Operation> = HashMap()

    fun notifyChanged(operation: Operation) = operation.onUpdate.run()
}
