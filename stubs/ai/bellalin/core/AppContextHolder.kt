// Stand-in for the host ad SDK's context holder: the application context and the Activity in front
// (followed through lifecycle callbacks), starting activities, lifecycle registration and reading
// bundled assets.
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.IOException
import java.lang.ref.WeakReference

object AppContextHolder {
    private const val TAG = "AppContextHolder"

    private var appContext: Context? = null
    private var currentActivity: WeakReference<Activity>? = null

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setCurrentActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            setCurrentActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity?.get() === activity) {
                currentActivity = null
            }
        }
    }

    /**
     * Keeps the application context and follows its activities from now on. An Activity passed
     * here becomes the current one.
     */
    fun init(context: Context) {
        val application = context.applicationContext
        if (appContext !== application) {
            (appContext as? Application)?.unregisterActivityLifecycleCallbacks(activityTracker)
            appContext = application
            (application as? Application)?.registerActivityLifecycleCallbacks(activityTracker)
        }
        if (context is Activity) {
            setCurrentActivity(context)
        }
    }

    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
    }

    /**
     * The current Activity, else the application context. Before init, the running Application is
     * found through the framework and init runs with it.
     */
    fun currentContext(): Context? {
        currentActivity?.get()?.let { return it }
        appContext?.let { return it }
        return currentApplication()?.also { init(it) }
    }

    /**
     * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK. A missing activity is logged.
     */
    fun startActivity(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.iLog(TAG, "No activity found for $intent: ${e.message}")
        }
    }

    fun registerLifecycleCallbacks(context: Context, callbacks: Application.ActivityLifecycleCallbacks) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * The asset's text, or "" when it cannot be read.
     */
    fun readAssetFile(context: Context, name: String): String {
        return try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Logger.iLog(TAG, "Could not read asset $name: ${e.message}")
            ""
        }
    }

    private fun currentApplication(): Application? {
        return try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
        } catch (e: Exception) {
            null
        }
    }
}
