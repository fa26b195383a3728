/*
 * Holds one text asset's value, reports whether a required asset can load, and binds the value
 * into a TextView inside the native ad container. For required assets, impression tracking follows
 * the view's window attachment: attaching starts an ActivityTracker and detaching stops it.
 * impressionFired and impressionTrackerRunning keep a second tracker from starting. The container
 * context is held weakly, set by render and read by both tracker methods.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.rendering.ActivityTracker
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.RenderingConstants

import android.content.Context
import android.view.View
import android.widget.TextView

import java.lang.ref.WeakReference

@KeepFieldsAndConstructors
class NativeTextAsset : NativeBaseAsset() {
    /**
     * Text shown in the TextView; null or empty makes a required asset report a drop reason
     * instead of loading.
     */
    var value: String? = null
    /**
     * Stays null until render runs; if it is null or cleared, tracker start and stop do nothing.
     */
    @IgnoreField
    private var mContextRef: WeakReference<Context>? = null

    @IgnoreField
    override var impressionFired = false

    /**
     * True from a start attempt until stopNativeTracker, so render and the attach callback cannot
     * both start a tracker.
     */
    @IgnoreField
    override var impressionTrackerRunning = false

    private val onAttachStateChangeListener = AttachStateListener()

    // Only required assets report back: an empty value is reported as a drop reason.
    fun load(nativeAssetListener: Listener?) {
        // A null required flag counts as optional, so nothing is reported.
        if (required == true) {
            if (value.isNullOrEmpty()) {
                // The drop reason is the code MES-102 with the asset name appended after a dash.
                nativeAssetListener?.onDropReason("MES-102,EmptyAssetValue-${assetName?.getValue()}")
            } else {
                // A missing asset name is reported as ASSET_UNKNOWN.
                nativeAssetListener?.onAssetLoaded(assetName ?: RenderingConstants.AssetType.ASSET_UNKNOWN)
            }
        }
    }

    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        // Set before the view lookup so startNativeTracker can reach the context.
        mContextRef = WeakReference(nativeAdContainer.context)
        viewId?.let {
            val view = nativeAdContainer.findViewById<View>(it)
            // A missing id (null result) or a non-TextView view is only logged; nothing is bound.
            if (view is TextView) {
                view.text = value
                view.setOnClickListener { onClick() }
                if(required == true) {
                    // A view that is already attached gets no attach callback for the current
                    // attachment, so tracking starts here; the listener handles later changes.
                    if (view.isAttachedToWindow) startNativeTracker(view)
                    view.addOnAttachStateChangeListener(onAttachStateChangeListener)
                }
            }else Logger.log(2, NativeAdRenderer.getTag(), "Invalid View for $assetName")
        }
    }

    override fun stopNativeTracker() {
        // Reset before the context check, so a later attach can start tracking again even if the
        // context is gone.
        impressionTrackerRunning = false
        mContextRef?.get()?.let { context: Context ->
            nativeAdTracker?.stopTracking(context, this)
        }
    }

    private fun startNativeTracker(view : View) {
        // For example, if render starts tracking on an attached view, a later attach event finds
        // the flag true and does nothing.
        if (!impressionFired && !impressionTrackerRunning) {
            // Set before the context check: with no context, no tracker starts but the flag stays
            // true until stopNativeTracker runs.
            impressionTrackerRunning = true
            val weakContext = mContextRef
            if (weakContext != null) {
                weakContext.get()?.let { context: Context ->
                    nativeAdTracker = ActivityTracker(ActivityTracker.Type.NON_VIDEO)
                    nativeAdTracker!!.startTracking(context, view, this)
                }
            }
        }
    }

    private inner class AttachStateListener : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
            v?.let { startNativeTracker(it) }
        }
        override fun onViewDetachedFromWindow(v: View?) {
            // Stops tracking whichever view detached.
            stopNativeTracker()
        }
    }
}
