/*
 * Checks that PermissionReceiver ignores a package change for any other package, but a change to
 * the Google Play services package clears the tracker's pending resolution, dismisses the dialog
 * and unregisters the receiver.
 */
package app.ccid

import android.app.*
import android.content.*
import android.net.*
import android.os.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import prompt.*
import resolution.*

@RunWith(RobolectricTestRunner::class)
class PermissionReceiverTest {
    @Test fun playServicesChangeClearsResolution() {
        val app = RuntimeEnvironment.getApplication()
        val msgs = ArrayList<Int>()
        // The Handler callback records each message's what code and returns true to mark it
        // handled.
        val t = ResolutionTracker(ResolutionTracker.Host(Handler(Looper.getMainLooper()) { msgs += it.what; true }))
        t.pending.set("r")
        val d = AlertDialog.Builder(app).show()
        val r = PermissionReceiver(UpdatePrompt(TrackerRef(t), d))
        r.target = app
        app.registerReceiver(r, IntentFilter(Intent.ACTION_PACKAGE_CHANGED), Context.RECEIVER_EXPORTED)
        // The Play services package is sent twice, and the final check expects exactly two
        // messages with what 3 in all.
        for (pkg in listOf("other", "com.google.android.gms", "com.google.android.gms")) {
            r.onReceive(app, Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:$pkg")))
            // Idling runs whatever the receiver posted to the main looper before the state is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (pkg == "other") assertEquals(listOf("r", true), listOf(t.pending.get(), d.isShowing))
        }
        assertEquals(listOf(null, false, listOf(3, 3)), listOf(t.pending.get(), d.isShowing, msgs))
        // The receiver was registered above only so that this check can show it removed itself.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === r })
    }
}
