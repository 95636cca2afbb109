// Stand-ins for AndroidX's activity recreator: the main-thread handler and the framework members it
// reaches by reflection (null where the platform lacks them), and the callbacks that watch a relaunch.
package recreation

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

object ActivityRecreation {
    val mainHandler = Handler(Looper.getMainLooper())
    val instrumentationField: Field = field("mInstrumentation")
    val tokenField: Field = field("mToken")
    val stopMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    val legacyStopMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java)
    val relaunchMethod = method("requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java,
        Int::class.java, Boolean::class.java, Configuration::class.java, Configuration::class.java,
        Boolean::class.java, Boolean::class.java)

    private fun field(name: String) = Activity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun method(name: String, vararg types: Class<*>): Method? = try {
        Class.forName("android.app.ActivityThread").getDeclaredMethod(name, *types).apply { isAccessible = true }
    } catch (e: Exception) { null }
}

/** Watches lifecycle events while [activity] is relaunched; token is the one being recreated. */
class RecreationCallbacks(val activity: Activity) : Application.ActivityLifecycleCallbacks {
    var token: Any? = null
    var destroyed = false

    override fun onActivityDestroyed(a: Activity) { if (a === activity) destroyed = true }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
}
