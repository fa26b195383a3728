/*
 * Delivers onRewardsUnlocked to the render view's ad event listener from a coroutine started with
 * async on the view's scope. The companion invoke creates a RewardNotifier and calls its private
 * invoke inside that coroutine.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class RewardNotifier(private val renderView: BellalinRenderView) {

    private operator fun invoke() {

        // No callback fires when the view has no event listener.
        BellalinRenderView.getAdEventListenerOf(renderView)?.onRewardsUnlocked()

    }

    companion object {

        /**
         * Starts the rewards callback on the view's scope without waiting; await the result to
         * know it ran.
         */
        operator fun invoke(
                renderView: BellalinRenderView
        ): Deferred<Unit> {
            return BellalinRenderView.getScope(renderView).async {
                RewardNotifier(renderView)()
            }
        }
    }
}
