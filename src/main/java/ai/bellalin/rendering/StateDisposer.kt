package ai.bellalin.rendering

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class StateDisposer(private val renderView: BellalinRenderView) {

    private operator fun invoke() {

        // No callback fires when the view has no event listener.
        BellalinRenderView.getAdEventListenerOf(renderView)?.onAdRendered()

    }

    companion object {

        /**
         * Starts the rendered callback on the view's scope without waiting; await the result to
         * know it ran.
         */
        operator fun invoke(
                renderView: BellalinRenderView
        ): Deferred<Unit> {
            return BellalinRenderView.getScope(renderView).async {
                StateDisposer(renderView)()
            }
        }
    }
}
