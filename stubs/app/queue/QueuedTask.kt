// Stand-in for a library's queue entry: the task an OperationQueue drains.
package queue

class QueuedTask(val task: Runnable)
