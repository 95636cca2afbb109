// Stand-in for a UI library's observable state holder: its current state.
package state

class StateSource(var state: Any?)
