// Stand-in for Play services' update prompt: the reference to its resolution holder, and its dialog.
package prompt

class UpdatePrompt(val trackerRef: Any, val dialog: Any)
