// Stand-in for Play services' reference from the resolution dialog to its lifecycle holder.
package resolution

class TrackerRef(val holder: Any)
