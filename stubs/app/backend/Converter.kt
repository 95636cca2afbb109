// Stand-in for a transport backend: converts (decorates) an event before it is stored.
package backend

import event.Event

fun interface Converter {
    fun convert(event: Event): Event
}
