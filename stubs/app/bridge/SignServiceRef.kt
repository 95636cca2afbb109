// Stand-in for Play services' reference from the resolution dialog to its lifecycle holder.
package bridge

class SignServiceRef(val holder: Any)
