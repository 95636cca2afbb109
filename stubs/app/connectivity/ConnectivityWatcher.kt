// Stand-in for a Flutter connectivity plugin's watcher: source.manager is the system
// ConnectivityManager, events the sink that sends connection-type lists to Dart.
package connectivity

class ConnectivityWatcher(val source: NetworkSource, val events: EventSink)

class NetworkSource(val manager: Any)

fun interface EventSink {
    fun send(types: List<*>)
}
