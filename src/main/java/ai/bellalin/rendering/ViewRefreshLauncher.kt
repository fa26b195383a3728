package ai.bellalin.rendering

import kotlinx.coroutines.async

internal class ViewRefreshLauncher(
    private val renderView: RenderView,
) {

    /**
     * Suspends until the refresh has run on the view's scope.
     */
    suspend operator fun invoke() {
        RenderView.getScope(renderView).async {
            ViewRefresher(renderView)()
        }.await()
    }
}
