// Stand-in for Play services' resolution prompt: the reference to its holder, and its dialog.
package prompt

class RegexMatch(val signRef: Any, val dialog: Any)
