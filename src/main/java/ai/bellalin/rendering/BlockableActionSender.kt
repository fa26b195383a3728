/*
 * Reports an ad click and passes the action URL to the call-to-action handler, unless fraud
 * detection blocks actions and the touch window has passed. The companion starts this check as an
 * async job on the view's scope.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class BlockableActionSender(
    private val renderView: BellalinRenderView,
    private val action: String,
) {

    private operator fun invoke() {
        // Outside the touch window the action is dropped when fraud detection blocks it.
        if (
            !renderView.isWithinTouchReset()
            && renderView.mRenderConfig.getFraudDetection(renderView.adFormat).shouldBlockAction
        ) {
            return
        }
        // A blocked action returns before this line, so it is neither counted as a click nor
        // opened.
        renderView.onAdClicked()
        renderView.callToActionHandler.handleUrl(action)
    }

    companion object {
        /**
         * Returns without waiting, and callers await the Deferred to know the action has run.
         */
        suspend operator fun invoke(
            renderView: BellalinRenderView,
            action: String,
        ): Deferred<Unit> = BellalinRenderView.getScope(renderView).async {
            BlockableActionSender(renderView, action)()
        }
    }

}
