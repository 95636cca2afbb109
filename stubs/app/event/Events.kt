// Stand-ins for the transport runtime's event types: a request naming its backend, and an event.
package event

class TransportRequest(val name: String)

class Event(val payload: Any?)
