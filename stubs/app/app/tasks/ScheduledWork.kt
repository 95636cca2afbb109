// Stand-in for a library's unit of scheduled work: a job bound to the executor it must run on.
package app.tasks

import java.util.concurrent.Executor

class ScheduledWork(val executor: Executor, val job: Runnable)
