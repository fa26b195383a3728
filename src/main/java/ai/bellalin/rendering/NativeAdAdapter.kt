/*
 * Adapts RenderingManager's parameterless callbacks to an AdListener typed on this adapter, so
 * each forwarded event reaches the app with the adapter as the ad object. The constructor builds
 * an AdapterListener, hands it to a RenderingManager and sets the video playback listener; render,
 * bindContainer, unbindContainer and destroy delegate straight to that manager.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import android.content.Context

class NativeAdAdapter(
    context: Context,
    nativeAdapterListener: AdListener<NativeAdAdapter>,
    nativeVideoPlaybackListener: VideoStateListener,
) {

    /**
     * Declared before renderer because property initializers run in order and the manager's
     * constructor needs this listener.
     */
    private val adapterListener = AdapterListener(nativeAdapterListener, this)

    private val renderer = RenderingManager(context, adapterListener)

    init {
        renderer.setVideoPlaybackListener(nativeVideoPlaybackListener)
    }

    public fun render(markupType: Int, adResponse: Any, renderingMetaInfo: RenderingMetaInfo) {
        // Native ads are always rendered with the inline placement type, whatever the markup type.
        val containerType = AdContainer.PlacementType.PLACEMENT_TYPE_INLINE
        renderer.render(markupType, containerType, adResponse, renderingMetaInfo)
    }

    public fun bindContainer(nativeAdContainer: BellalinNativeAdContainer) {
        renderer.bindContainer(nativeAdContainer)
    }

    public fun unbindContainer(nativeAdContainer: BellalinNativeAdContainer) {
        renderer.unbindContainer(nativeAdContainer)
    }

    public fun destroy() {
        renderer.destroy()
    }

    internal class AdapterListener(
        private val adListener: AdListener<NativeAdAdapter>,
        private val nativeAdapter: NativeAdAdapter
    ) : RenderingManager.Listener {

        override fun onAdLoadSucceeded() {
            adListener.onAdLoadSucceeded(nativeAdapter)
        }

        override fun onAdLoadFailed(errorReason: String) {
            adListener.onAdLoadFailed(nativeAdapter, errorReason)
        }

        /**
         * Display, display-failed, expand, collapse, dismiss and reward events are swallowed here
         * and never reach the AdListener.
         */
        override fun onAdDisplayed() {}

        override fun onAdDisplayFailed() {}

        override fun onAdClicked() {
            // Clicks are forwarded with an empty parameter map.
            adListener.onAdClicked(nativeAdapter, hashMapOf())
        }

        override fun onAdUserLeftApplication() {
            adListener.onUserLeftApplication(nativeAdapter)
        }

        override fun onAdExpanded() {}

        override fun onAdCollapsed() {}

        override fun onAdDismissed() {}

        override fun onUserRewarded(rewards: Map<Any, Any>?) {}

        override fun onAdImpression() {
            adListener.onAdImpressed(nativeAdapter)
        }

        override fun onAdEventReceived(q: VideoView.Quartile) {
            adListener.onVideoQuartileCompleted(nativeAdapter, q)
        }

    }
}
