/*
 * Connects an ad view to the renderer for its markup. render builds either an MraidController or a
 * NativeAdRenderer and passes this manager to it as the AdEventCallback. Every renderer event
 * therefore comes back here and is handed to the Listener; onAdResized is the one event not passed
 * on. setVideoPlaybackListener must come before render. bindContainer and unbindContainer act only
 * after native rendering, and destroy ends whichever renderer exists.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.Logger
import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Renders one ad by its markup type and passes the renderer's events on to the listener.
 * RenderingConstants.MARKUP_TYPE_HTML is HTML (MRAID) markup: an MraidController renders it and its
 * render view becomes adContainer. RenderingConstants.MARKUP_TYPE_NATIVE is a native JSON response: a
 * NativeAdRenderer loads its assets and renders them into the container bound later.
 */
class RenderingManager(context: Context, private val listener: Listener) : AdEventCallback {

    private val tag = RenderingManager::class.java.simpleName

    /**
     * Held weakly so the manager does not keep the Activity alive.
     */
    private val contextRef = WeakReference(context)
    /**
     * Handed only to NativeAdRenderer; HTML rendering never reads it, and it stays null when never
     * set.
     */
    private var videoPlaybackListener: VideoStateListener? = null
    private var mraidController: MraidController? = null
    private var nativeAdRenderer: NativeAdRenderer? = null

    /**
     * The render view of HTML markup; null for native ads and before render.
     */
    var adContainer: AdContainer? = null
        private set

    /**
     * The events an ad view hears from its renderer.
     */
    interface Listener {
        fun onAdLoadSucceeded()

        fun onAdLoadFailed(errorReason: String)

        fun onAdDisplayed()

        fun onAdDisplayFailed()

        fun onAdClicked()

        fun onAdUserLeftApplication()

        fun onAdExpanded()

        fun onAdCollapsed()

        fun onAdDismissed()

        fun onUserRewarded(rewards: Map<Any, Any>?)

        fun onAdImpression()

        fun onAdEventReceived(quartile: VideoView.Quartile)
    }

    /**
     * A native renderer takes the playback listener only when it is made, so this must be set
     * before render.
     */
    fun setVideoPlaybackListener(videoStateListener: VideoStateListener) {
        videoPlaybackListener = videoStateListener
    }

    fun render(
        markupType: Int,
        placementType: AdContainer.PlacementType,
        adResponse: Any,
        renderingMetaInfo: RenderingMetaInfo
    ) {
        when (markupType) {
            RenderingConstants.MARKUP_TYPE_HTML -> {
                val controller = MraidController(placementType, this, renderingMetaInfo)
                mraidController = controller
                // The render view is stored before the response is handed over, so it is already
                // set if the controller reports back during onAdResponse.
                adContainer = controller.getRenderer()
                controller.onAdResponse(adResponse)
            }

            RenderingConstants.MARKUP_TYPE_NATIVE -> {
                val context = contextRef.get()
                // The Context may have been collected; the load then fails and no renderer is
                // made.
                if (context == null) {
                    onAdLoadFailed("Context is not available")
                    return
                }
                val response = try {
                    // A String response is parsed as is; any other object is parsed from its
                    // toString().
                    JSONObject(adResponse.toString())
                } catch (e: JSONException) {
                    onAdLoadFailed("Ad Failed to Parse")
                    return
                }
                val renderer = NativeAdRenderer(
                    context,
                    response,
                    this,
                    videoPlaybackListener,
                    renderingMetaInfo
                )
                nativeAdRenderer = renderer
                // Loads the native assets only; they are drawn later, when bindContainer passes a
                // container.
                renderer.bindNativeResponse()
            }

            else -> onAdLoadFailed("Unsupported markup type $markupType")
        }
    }

    /**
     * Renders the native assets into the publisher's container.
     */
    fun bindContainer(nativeAdContainer: BellalinNativeAdContainer) {
        // Does nothing for HTML markup or before render, when no native renderer exists.
        nativeAdRenderer?.renderAd(nativeAdContainer)
    }

    fun unbindContainer(nativeAdContainer: BellalinNativeAdContainer) {
        nativeAdRenderer?.recycleAd(nativeAdContainer)
    }

    /**
     * Ends whichever renderer render made.
     */
    fun destroy() {
        // References are cleared after each destroy, so a second call does nothing.
        mraidController?.destroyAd()
        mraidController = null
        nativeAdRenderer?.destroyAd()
        nativeAdRenderer = null
        adContainer = null
    }

    override fun onAdLoadSucceeded() {
        listener.onAdLoadSucceeded()
    }

    override fun onAdLoadFailed(errorReason: String) {
        listener.onAdLoadFailed(errorReason)
    }

    override fun onAdDisplayed() {
        listener.onAdDisplayed()
    }

    override fun onAdDisplayFailed() {
        listener.onAdDisplayFailed()
    }

    /**
     * The creative's onRewardsUnlocked arrives here; it carries no reward details.
     */
    override fun onRewardsUnlocked() {
        listener.onUserRewarded(null)
    }

    override fun onAdDismissed() {
        listener.onAdDismissed()
    }

    override fun onAdExpanded() {
        listener.onAdExpanded()
    }

    override fun onAdCollapsed() {
        listener.onAdCollapsed()
    }

    /**
     * Only logged; the Listener has no resize event.
     */
    override fun onAdResized() {
        Logger.iLog(tag, "onAdResized")
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Forwarded under the Listener's name onAdUserLeftApplication.
     */
    override fun onUserLeftApplication() {
        listener.onAdUserLeftApplication()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
    }

    /**
     * The quartile reaches the Listener unchanged.
     */
    override fun onAdEventReceived(quartile: VideoView.Quartile) {
        listener.onAdEventReceived(quartile)
    }
}
