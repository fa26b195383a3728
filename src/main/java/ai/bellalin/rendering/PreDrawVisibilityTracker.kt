/*
 * Ties visibility checks to drawing: each pre-draw pass on the activity's decor view calls
 * schedule() from the base tracker. The constructor adds the listener at once if the view tree
 * observer is alive. start and stop add or remove it only when the idle state allows, while clear
 * always removes it. The poll delay comes from the display impression viewability config read at
 * construction.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.core.configs.RenderConfig.ImpressionViewability
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator
import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Visibility manager that schedules visibility checks once a pre-draw is about to happen.
 */
class PreDrawVisibilityTracker(visibilityChecker: VisibilityTracker.VisibilityChecker, activity: Activity, impressionType: Byte) : VisibilityTracker(visibilityChecker, impressionType) {
    /**
     * Held weakly so the tracker does not keep the activity's decor view alive; once it is
     * collected, register and unregister do nothing.
     */
    var decorViewRef: WeakReference<View>
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    var impressionViewability: ImpressionViewability
    init {
        val view: View = activity.window.decorView
        impressionViewability = (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).getImpressionViewabilityConfig(AdFormat.DISPLAY)
        decorViewRef = WeakReference(view)
        val viewTreeObserver = view.viewTreeObserver
        if (!viewTreeObserver.isAlive) {
            Logger.iLog(TAG, "Visibility Tracker was unable to track views because the root view tree observer was not alive")
        } else {
            val listener = ViewTreeObserver.OnPreDrawListener {
                schedule()
                // Returning true lets the frame draw; false would cancel this drawing pass.
                true
            }
            preDrawListener = listener
            viewTreeObserver.addOnPreDrawListener(listener)
        }
    }

    override fun getPollDelay(): Int {
        // Uses the config fetched once in init, so later config changes are not picked up.
        return impressionViewability.displayConfig.pollingInterval.toInt()
    }

    override fun onVisibilityCheck() {
    }

    override fun stop() {
        // Acts only when not idle, so a repeated stop neither removes the listener again nor stops
        // the base tracker twice.
        if (!isIdle()) {
            unregisterPreDrawListener()
            super.stop()
        }
    }

    override fun start() {
        // Acts only when idle, so a repeated start does not restart the base tracker.
        if (isIdle()) {
            registerPreDrawListener()
            super.start()
        }
    }

    /**
     * Removes the pre-draw listener before clearing the tracker.
     */
    override fun clear() {
        unregisterPreDrawListener()
        super.clear()
    }

    fun registerPreDrawListener() {
        val view = decorViewRef.get()
        if (view != null) {
            val viewTreeObserver = view.viewTreeObserver
            if (!viewTreeObserver.isAlive) {
                Logger.iLog(TAG, "Visibility Tracker was unable to track views because the root view tree observer was not alive")
            } else {
                // The constructor has already added the listener once.
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                // Removing first keeps a single registration, so each pre-draw calls schedule()
                // once.
                viewTreeObserver.addOnPreDrawListener(preDrawListener)
            }
        }
    }

    fun unregisterPreDrawListener() {
        // Null when the view has been collected, and the check below then skips removal.
        val viewTreeObserver = decorViewRef.get()?.viewTreeObserver;
        if(viewTreeObserver?.isAlive == true) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
    }

    companion object {
        val TAG = PreDrawVisibilityTracker::class.java.simpleName
    }
}
