// The name the merged task classes use for Play services' TaskCompletionSource (the served class).
package completion

typealias CompletionSource = com.google.android.gms.tasks.TaskCompletionSource<Any?>
