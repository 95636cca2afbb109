// Stand-in for Play services' resolution holder: the pending resolution, and the host whose
// handler hears when Play services change.
package resolution

import android.os.Handler
import java.util.concurrent.atomic.AtomicReference

class ResolutionTracker(val host: Host) {
    val pending = AtomicReference<Any?>()

    class Host(val handler: Handler)
}
