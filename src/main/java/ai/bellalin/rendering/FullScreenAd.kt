/*
 * Loads a full-screen ad through a RenderingManager and passes most of its events on to an
 * AdListener, each tagged with this FullScreenAd. render sends the markup to the manager with the
 * fullscreen placement. When the load succeeds, the internal listener stores the manager's
 * container as renderView. Only after that does launchActivity register the view with
 * BellalinFullScreenActivity and start it; before that it does nothing. destroy clears the
 * listener and then tears down both the container and the manager.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import android.content.Context
import android.content.Intent

/**
 * This class is used to load and render the full screen ads
 */

class FullScreenAd(context: Context) {
    private val TAG = FullScreenAd::class.java.simpleName

    /**
     * Stays null until a load succeeds, so hasRenderView reports false and launchActivity does
     * nothing until then.
     */
    private var renderView: BellalinRenderView? = null

    fun launchActivity() {
        renderView?.let { view->
            Logger.iLog(TAG, "Launching Activity...")
            // The intent carries only the index returned by registering the view, which the
            // activity uses to find the view again.
            val containerIndex = BellalinFullScreenActivity.registerContainer(view)
            val context = view.getContainerContext()
            val intent = Intent(context, BellalinFullScreenActivity::class.java).apply {
                // These keys and values must match what BellalinFullScreenActivity reads from its
                // extras.
                putExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE, BellalinFullScreenActivity.ACTIVITY_TYPE_AD)
                putExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE, BellalinFullScreenActivity.CONTAINER_TYPE_HTML)
                putExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, true)
                putExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_INDEX, containerIndex)
            }
            AppContextHolder.startActivity(view.getContainerContext(), intent)
        }
    }

    /**
     * This must stay above renderingManager, because property initializers run from top to bottom
     * and the manager would otherwise receive an uninitialized listener. Expanded, collapsed and
     * quartile events are dropped here.
     */
    private val renderingListener = object: RenderingManager.Listener {
        override fun onAdLoadSucceeded() {
            // The cast throws if the container is not a BellalinRenderView.
            renderView = renderingManager.adContainer as BellalinRenderView
            listener?.onAdLoadSucceeded(this@FullScreenAd)
        }

        override fun onAdLoadFailed(errorReason: String) {
            listener?.onAdLoadFailed(this@FullScreenAd, errorReason)
        }

        override fun onAdDisplayed() {
            listener?.onAdDisplayed(this@FullScreenAd)
        }

        override fun onAdDisplayFailed() {
            listener?.onAdDisplayFailed(this@FullScreenAd)
        }

        override fun onAdClicked() {
            // Clicks are always reported with an empty extras map.
            listener?.onAdClicked(this@FullScreenAd, mapOf())
        }

        override fun onAdUserLeftApplication() {
            listener?.onUserLeftApplication(this@FullScreenAd)
        }

        override fun onAdExpanded() {}

        override fun onAdCollapsed() {}

        override fun onAdDismissed() {
            listener?.onAdDismissed(this@FullScreenAd)
        }

        override fun onUserRewarded(rewards: Map<Any, Any>?) {
            listener?.onUserRewarded(rewards, this@FullScreenAd)
        }

        override fun onAdImpression() {
            listener?.onAdImpressed(this@FullScreenAd)
        }

        override fun onAdEventReceived(quartile: VideoView.Quartile) {
        }
    }

    internal val renderingManager: RenderingManager = RenderingManager(context, renderingListener)

    internal fun hasRenderView() : Boolean {
        return renderView != null
    }

    fun render(markupType: Int, adResponse: Any, renderingMetaInfo: RenderingMetaInfo) {
        renderingManager.render(
            markupType,
            AdContainer.PlacementType.PLACEMENT_TYPE_FULLSCREEN,
            adResponse,
            renderingMetaInfo
        )
    }

    internal fun destroy() {
        // Clearing the listener first means that any callbacks raised during teardown stop at the
        // null-safe calls and never reach the caller.
        listener = null
        renderingManager.adContainer?.destroy()
        renderingManager.destroy()
    }

    /**
     * Events arriving while this is null are silently dropped.
     */
    var listener: AdListener<FullScreenAd>? = null
}
