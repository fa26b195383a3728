/*
 * Base for native ad assets that keeps the asset's trackers and click models and reports events to
 * a Listener. Trackers in mTrackers are fired by event type through UrlEventReporter, and clicks
 * use onClick before assetOnClickFallback. Subclasses supply the impression flags and may override
 * rendering and tracker stopping. Start and stop go to nativeAdTracker, and destroy drops the
 * listener and tracker.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.rendering.ActivityTracker
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.rendering.Tracker
import ai.bellalin.rendering.UrlEventReporter
import ai.bellalin.rendering.VastError
import android.content.Context
import android.view.View

@KeepFieldsAndConstructors
abstract class NativeBaseAsset {
    var required: Boolean? = null
    var onClick: NativeOnClickModel? = null
    @IgnoreField
    var mTrackers:ArrayList<Tracker>? = arrayListOf()
    @IgnoreField
    var listener: Listener? = null
    @IgnoreField
     var assetName : RenderingConstants.AssetType? = null
    @IgnoreField
    var assetOnClickFallback: NativeOnClickModel? = null
    @IgnoreField
    var nativeAdTracker: ActivityTracker? = null

    @IgnoreField
    abstract var impressionTrackerRunning: Boolean
    @IgnoreField
    abstract var impressionFired: Boolean

    /**
     * Skips a tracker with a null url; null substitutions are replaced by a fresh empty map.
     */
    private fun invokeTracker(tracker: Tracker, macroSubstitutions: MutableMap<String, String>?) {
        val beaconUrl = tracker.url
        if (beaconUrl != null) {
            UrlEventReporter.fireExpandingMacros(beaconUrl, macroSubstitutions ?: HashMap())
        }
    }

    /**
     * When onClick has a non-null clickTrackers list, even an empty one, the fallback's trackers
     * are never fired.
     */
    private fun fireClickTracker() {
        onClick?.clickTrackers?.let {
            for (tracker in it) {
                UrlEventReporter.fireReplacingMacros(tracker, HashMap())
            }
            return
        }

        assetOnClickFallback?.clickTrackers?.let {
            for (tracker in it) {
                UrlEventReporter.fireReplacingMacros(tracker, HashMap())
            }
        }

    }

    /**
     * Resume and pause do nothing here.
     */
    open fun onActivityResumed(context: Context) {}

    open fun onActivityPaused(context: Context) {}

    open fun onActivityStarted(context: Context) {
        nativeAdTracker?.onActivityStarted(context)
    }
    open fun onActivityStopped(context: Context) {
        nativeAdTracker?.onActivityStopped(context)

    }

    /**
     * Stops tracking before destroy clears nativeAdTracker and listener.
     */
    open fun onActivityDestroyed(context: Context) {
        stopNativeTracker()
        destroy()
    }


    open fun stopNativeTracker() {}

    /**
     * Only stops tracking; the listener and trackers are kept.
     */
    open fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        stopNativeTracker()
    }


    /**
     * Fires matching trackers in list order, passing the same substitutions to each; an empty list
     * fires nothing.
     */
    fun invokeTrackersOfType(eventType: Tracker.EventType, macroSubstitutions: MutableMap<String, String>?) {
        if (mTrackers?.isNotEmpty()==true)
            for (tracker in mTrackers!!) {
                if (eventType == tracker.eventType) {
                    invokeTracker(tracker, macroSubstitutions)
                }
            }
    }

    /**
     * Uses onClick if its url is non-empty, else the fallback if its url is non-empty; click
     * trackers fire even when no model or listener exists.
     */
    fun onClick() {
        val onClickWebModel = if (!onClick?.url.isNullOrEmpty()) onClick else if (!assetOnClickFallback?.url.isNullOrEmpty()) assetOnClickFallback else null
        listener?.let {
            onClickWebModel?.let {
                listener!!.onNativeClick(onClickWebModel)
            }
        }
        fireClickTracker()
    }

    /**
     * Each error tracker gets its own map with [ERRORCODE] set to the code as a string.
     */
    fun fireErrorTracker(errorCode: VastError) {
        mTrackers?.let {
            for (tracker in mTrackers!!) {
                if (Tracker.EventType.TRACKER_EVENT_TYPE_ERROR == tracker.eventType) {
                    var macroSubstitutions = HashMap<String, String>()
                    macroSubstitutions["[ERRORCODE]"] = "" + errorCode.code
                    val beaconUrl = tracker.url
                    if (beaconUrl != null) {
                        UrlEventReporter.fireReplacingMacros(beaconUrl, macroSubstitutions)
                    }

                }
            }
        }
    }

    /**
     * Reports ASSET_UNKNOWN when assetName is null; the impression is marked fired even without a
     * listener.
     */
    open fun recordImpression(view: View?) {
        stopNativeTracker()
        listener?.onAssetImpression(assetName?:RenderingConstants.AssetType.ASSET_UNKNOWN)
        impressionFired = true
    }

    fun containsTrackersOfType(eventType: Tracker.EventType): Boolean {
        if (mTrackers?.isNotEmpty()==true) {
            for (tracker in mTrackers!!) {
                if (eventType == tracker.eventType) {
                    return true
                }
            }
        }
        return false
    }

     /**
      * Builds a new list of current trackers plus matches, then swaps it in; copying the same list
      * twice adds its matches twice.
      */
     fun copyTrackersOfType(trackers: List<Tracker>, eventType: Tracker.EventType) {
        val copy: ArrayList<Tracker> = arrayListOf()
         mTrackers?.let {copy.addAll(it)}
        for (t in trackers) {
            if (eventType == t.eventType) {
                copy.add(t)
            }        }

        mTrackers = copy;

    }


    open fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {

    }

    /**
     * Only onNativeClick and onAssetImpression are called in this class.
     */
    interface Listener {
        fun onNativeClick(onClickModel: NativeOnClickModel)
        fun onAssetLoaded(assetName:RenderingConstants.AssetType)

        fun onAssetImpression(assetName: RenderingConstants.AssetType)

        fun onDropReason(dropReason: String)
    }


    /**
     * mTrackers and the click models stay set.
     */
    open fun destroy() {
        listener = null
        nativeAdTracker = null
    }

    companion object {
        private const val TAG = "NativeBaseAsset"
    }
}
