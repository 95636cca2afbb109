// Stand-in for the transport runtime's synchronization guard: runs each scheduling step as one
// critical section.
package scheduler

class EventScheduler {
    fun schedule(task: Runnable) = synchronized(this) { task.run() }
}
