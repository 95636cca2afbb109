// Stand-ins for the transport runtime's default scheduler: EventDispatcher holds the backends by
// name, the guard scheduling runs under (an EventScheduler) and the event store; SchedulingTask
// (kind 0) stores a converted event for upload.
package app.dispatch

import event.Event
import event.TransportRequest
import java.util.logging.Logger

class EventDispatcher(val backends: Backends, val scheduler: Any) {
    val stored = ArrayList<Pair<TransportRequest, Event>>()

    fun interface Backends {
        fun lookup(name: String): Any?
    }

    companion object {
        val logger: Logger = Logger.getLogger("EventDispatcher")
    }
}

class SchedulingTask(val service: EventDispatcher, val request: TransportRequest, val event: Event, val kind: Int) : Runnable {
    override fun run() {
        service.stored.add(request to event)
    }
}
