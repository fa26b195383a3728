/*
 * Turns a media entry's content JSON into an inner video asset or image asset, chosen by type, and
 * hands all later work to that inner asset. load picks the branch, copies the wrapper's name,
 * required flag and click fallback onto the inner asset, then loads it. Any exception thrown while
 * doing so, such as content that is not a JSONObject, is caught and reported as a drop reason.
 * render, the activity lifecycle callbacks, tracker stop, recycle and destroy all pass through to
 * the inner asset and do nothing while it is null.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder
import ai.bellalin.rendering.RenderingConstants.AssetType
import android.content.Context
import org.json.JSONObject

@KeepFieldsAndConstructors
class NativeMediaAsset : NativeBaseAsset() {
    /**
     * 2 loads video and 1 loads an image. Any other value loads nothing, leaves
     * nativeMediaBaseAsset null and reports a drop reason.
     */
    var type: Int = 0
    /**
     * Raw JSON for the inner asset; it must be a JSONObject when load runs, or the cast throws and
     * load reports the exception.
     */
    var content: Any? = null
    @IgnoreField
    var nativeMediaBaseAsset: NativeBaseAsset? = null
    @IgnoreField
    var isVideoAvailable = false
    @IgnoreField
    override var impressionFired: Boolean = false
    @IgnoreField
    override var impressionTrackerRunning: Boolean = false

    private fun loadVideo(
        context: Context,
        videoAssetListener: NativeVideoAsset.VideoAssetListener?,
        nativeAssetListener: Listener?,
    ) {
        // Set before conversion, so it stays true even when the video conversion or load fails.
        isVideoAvailable = true
        ConverterBuilder<NativeBaseAsset>().run {
            nativeMediaBaseAsset =
                convert(content as JSONObject, NativeVideoAsset::class.java) as NativeBaseAsset?
            nativeMediaBaseAsset?.assetName = AssetType.ASSET_MEDIA
            nativeMediaBaseAsset?.required = required
            nativeMediaBaseAsset?.assetOnClickFallback = assetOnClickFallback
            (nativeMediaBaseAsset as NativeVideoAsset?)?.load(
                context,
                videoAssetListener,
                nativeAssetListener,
            ) ?: run {
                // Runs only when conversion gives null: for a non-null asset, load returns Unit,
                // which is not null, so the elvis branch is skipped.
                listener?.onDropReason("Ad Failed to Parse")
            }
        }
    }

    private fun loadImage(
        context: Context,
        nativeAssetListener: Listener?,
    ) {
        ConverterBuilder<NativeBaseAsset>().run {
            nativeMediaBaseAsset =
                convert(content as JSONObject, NativeImageAsset::class.java) as NativeBaseAsset?
            nativeMediaBaseAsset?.assetName = AssetType.ASSET_MEDIA
            nativeMediaBaseAsset?.required = required
            nativeMediaBaseAsset?.assetOnClickFallback = assetOnClickFallback
            (nativeMediaBaseAsset as NativeImageAsset?)?.load(
                context,
                nativeAssetListener,
            ) ?: run {
                listener?.onDropReason("Ad Failed to Parse")
            }
        }
    }

    internal fun load(
        context: Context,
        videoAssetListener: NativeVideoAsset.VideoAssetListener?,
        nativeAssetListener: Listener?,
    ) {
        // Set before branching so the unknown-type branch and the catch below can both report
        // through it.
        listener = nativeAssetListener
        try {
            when (type) {
                2 -> {
                    loadVideo(context, videoAssetListener, nativeAssetListener)
                }
                1 -> {
                    loadImage(context, nativeAssetListener)
                }
                else -> listener?.onDropReason("Ad Failed to Parse")
            }
        } catch (e: Exception) {
            // For example, type 1 with content that is a string: the JSONObject cast throws, the
            // exception lands here, and its message is added to the drop reason.
            listener?.onDropReason("Ad Failed to Parse: ${e.message}")
        }
    }

    override fun render(
        viewId: Int?,
        nativeAdContainer: BellalinNativeAdContainer,
    ) {
        nativeMediaBaseAsset?.render(viewId, nativeAdContainer)
    }

    override fun onActivityDestroyed(context: Context) {
        nativeMediaBaseAsset?.onActivityDestroyed(context)
    }

    override fun onActivityPaused(context: Context) {
        nativeMediaBaseAsset?.onActivityPaused(context)
    }

    override fun onActivityResumed(context: Context) {
        nativeMediaBaseAsset?.onActivityResumed(context)
    }

    override fun onActivityStarted(context: Context) {
        nativeMediaBaseAsset?.onActivityStarted(context)
    }

    override fun onActivityStopped(context: Context) {
        nativeMediaBaseAsset?.onActivityStopped(context)
    }

    override fun stopNativeTracker() {
        nativeMediaBaseAsset?.stopNativeTracker()
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        nativeMediaBaseAsset?.recycle(nativeAdContainer)
    }

    override fun destroy() {
        nativeMediaBaseAsset?.destroy()
    }
}
