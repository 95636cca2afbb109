/*
 * Checks under Robolectric that notification taps, given as intent extras, reach Dart as method
 * calls on the sign channel. The launch intent carries a TOTP tap, and two later intents arrive
 * through onNewIntent. Each tap must become one call, in the order the intents arrived, carrying
 * its string extras as map arguments. tap builds an intent with the given boolean flag set to true
 * plus the string extras.
 */
package elronia.info

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun tap(flag: String, vararg extras: Pair<String, String>) =
        Intent().putExtra(flag, true).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun notificationTapsReachDartOnStartAndOnNewIntent() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            tap("isTotpTap", "sessionId" to "s1", "code" to "123456")).setup()
        val activity = controller.get()
        controller.newIntent(tap("isSignJobTap", "jobId" to "j7"))
        controller.newIntent(tap("isSignRequestTap", "sessionId" to "s2"))
        // Calls posted to the main looper only run once it is idled, so the recorded calls are
        // read after this.
        shadowOf(Looper.getMainLooper()).idle()

        val calls = activity.flutterEngine!!.dartExecutor.dartCalls
        assertEquals(listOf("onHostTotpRequest", "onSignJobOffer", "onSignRequest"), calls.map { it.call.method })
        assertEquals(MainActivity.SIGN_CHANNEL, calls[0].channel)
        assertEquals("123456", (calls[0].call.arguments as Map<*, *>)["code"])
        assertEquals("j7", (calls[1].call.arguments as Map<*, *>)["jobId"])
        assertEquals("s2", (calls[2].call.arguments as Map<*, *>)["sessionId"])
    }
}
