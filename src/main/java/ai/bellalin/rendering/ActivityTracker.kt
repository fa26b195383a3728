/*
 * Tracks how visible native asset views are and records each asset's impression once it meets the
 * thresholds. startTracking reads the minimum visible percentage and time from the render config
 * and registers the view, with its asset as token, on the tracker for its Context. stopTracking
 * removes the asset and frees a tracker left with nothing. The activity lifecycle calls pause and
 * refresh that Context's tracker, and one checker and one listener are shared by all trackers.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.rendering.models.NativeBaseAsset
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import java.util.WeakHashMap

/**
 * Impression tracking for the views of native assets: one ImpressionTracker per Context, the asset
 * being the token. Once a view has been seen long enough the asset records its impression.
 */
class ActivityTracker(private val type: Type) {

    enum class Type {
        NON_VIDEO, VIDEO
    }

    /**
     * Keys are weak, so a collected Context drops its tracker even without stopTracking.
     */
    private val impressionTrackers = WeakHashMap<Context, ImpressionTracker>()
    private val impressionListener: ImpressionTracker.ImpressionListener = AssetImpressionListener()
    private val viewabilityChecker = AssetViewabilityChecker()

    fun startTracking(context: Context, view: View, asset: NativeBaseAsset) {
        // Both types use the DISPLAY format's thresholds; type only changes the impression type
        // given to the visibility tracker.
        val config = (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig)
            .getImpressionViewabilityConfig(AdFormat.DISPLAY).displayConfig
        getOrCreateTracker(context).trackView(view, asset, config.minPercentageViewed, config.minTimeViewed.toInt())
    }

    /**
     * Once the context's tracker has no view left, it is destroyed and dropped.
     */
    fun stopTracking(context: Context, asset: NativeBaseAsset) {
        impressionTrackers[context]?.let {
            it.untrackToken(asset)
            // A tracker that still holds other assets is kept and keeps watching them.
            if (!it.isTracking()) {
                impressionTrackers.remove(context)
                it.destroy()
            }
        }
    }

    fun onActivityStarted(context: Context) {
        // A tracker with nothing tracked is not refreshed.
        impressionTrackers[context]?.takeIf { it.isTracking() }?.refresh()
    }

    fun onActivityStopped(context: Context) {
        // The tracker stays in the map, so a later onActivityStarted can refresh it.
        impressionTrackers[context]?.stopTracking()
    }

    private fun getOrCreateTracker(context: Context): ImpressionTracker {
        return impressionTrackers.getOrPut(context) {
            val impressionType = if (type == Type.VIDEO) VisibilityTracker.ImpressionType.NATIVE_VIDEO
            else VisibilityTracker.ImpressionType.NATIVE_DISPLAY
            // Activities get a PreDrawVisibilityTracker; any other Context gets an
            // ImpressionViewabilityTracker.
            val visibilityTracker = if (context is Activity) {
                PreDrawVisibilityTracker(viewabilityChecker, context, impressionType)
            } else {
                ImpressionViewabilityTracker(viewabilityChecker, impressionType)
            }
            ImpressionTracker(visibilityTracker, impressionListener)
        }
    }

    class AssetViewabilityChecker : VisibilityTracker.VisibilityChecker {

        /**
         * Scratch rectangle reused on every check rather than allocated each time.
         */
        private val visibleRect = Rect()

        override fun isVisibleInRoot(rootView: View, adView: View, minPercentageViewed: Int): Boolean {
            // Every root passes this check.
            return true
        }

        override fun isViewVisible(view: View?, minPercentageViewed: Int, token: Any?): Boolean {
            // A view fails if it is detached, hidden or wholly off-screen, or if its token is not
            // a native asset.
            if (token is NativeBaseAsset && view != null && view.parent != null && view.isShown && view.getGlobalVisibleRect(
                    visibleRect
                )
            ) {
                // Areas are Long so width times height times 100 cannot overflow Int. With 100x50
                // visible of a 100x100 view at a 50% minimum, 500000 >= 500000 passes; a view of
                // zero size always fails.
                val visibleViewArea: Long = visibleRect.height().toLong() * visibleRect.width()
                val totalViewArea: Long = view.width.toLong() * view.height
                if (totalViewArea > 0L && 100 * visibleViewArea >= minPercentageViewed * totalViewArea) {
                    return true
                }
            }
            return false
        }
    }

    class AssetImpressionListener : ImpressionTracker.ImpressionListener {
        /**
         * Tokens that are not native assets are ignored.
         */
        override fun onImpression(view: View?, token: Any?) {
            (token as? NativeBaseAsset)?.recordImpression(view)
        }
    }
}
