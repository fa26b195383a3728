/*
 * Shows an inline ad as a RelativeLayout. render passes the markup to a RenderingManager with the
 * inline placement. On a successful load, the manager's container is added as a full-size child
 * and only then is the AdListener told. Click, leave-application, expand, collapse and impression
 * events are forwarded, while display, dismiss, quartile and reward events are ignored.
 */
package ai.bellalin.rendering

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

/**
 * This class is used to load and render the Inline ads
 */

class InlineAdView(context: Context) : RelativeLayout(context) {
    /**
     * Declared before renderingManager so that it is already initialized when the manager is
     * constructed.
     */
    private val adViewListener = object : RenderingManager.Listener {
        override fun onAdLoadSucceeded() {
            (renderingManager.adContainer as BellalinRenderView).let {
                // The view is attached before the listener is notified, so the caller already
                // finds the ad in the layout.
                addChildView(it)
                listener?.onAdLoadSucceeded(this@InlineAdView)
            }
        }

        override fun onAdLoadFailed(errorReason: String) {
            listener?.onAdLoadFailed(this@InlineAdView, errorReason)
        }

        override fun onAdDisplayed() {}

        override fun onAdDisplayFailed() {}

        override fun onAdClicked() {listener?.onAdClicked(this@InlineAdView, mapOf())}

        override fun onAdUserLeftApplication() {
            listener?.onUserLeftApplication(this@InlineAdView)
        }

        override fun onAdExpanded() {
            listener?.onAdExpanded(this@InlineAdView)
        }

        override fun onAdCollapsed() {
            listener?.onAdCollapsed(this@InlineAdView)
        }

        override fun onAdDismissed() {}
        override fun onAdImpression() {
            listener?.onAdImpressed(this@InlineAdView)
        }

        override fun onAdEventReceived(quartile: VideoView.Quartile) {}

        override fun onUserRewarded(rewards: Map<Any, Any>?) {}
    }

    val renderingManager: RenderingManager = RenderingManager(context, adViewListener)

    fun addChildView(view: View) {
        // Makes the ad view fill this layout in both directions.
        val match = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        this.addView(view, match)
    }

    fun render(
        markupType: Int,
        adResponse: Any,
        renderingMetaInfo: RenderingMetaInfo
    ) {
        renderingManager.render(
            markupType,
            AdContainer.PlacementType.PLACEMENT_TYPE_INLINE,
            adResponse,
            renderingMetaInfo
        )
    }

    fun destroy() {
        // The listener is cleared first so that events raised during teardown are not forwarded.
        listener = null
        renderingManager.adContainer?.destroy()
        renderingManager.destroy()
    }

    var listener: AdListener<InlineAdView>? = null
}
