/*
 * Resizes the render view through ViewRefresher on the view's scope and suspends until the resize
 * finishes.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.async

internal class ViewRefreshLauncher(
    private val renderView: BellalinRenderView,
) {

    suspend operator fun invoke() {
        BellalinRenderView.getScope(renderView).async {
            ViewRefresher(renderView)()
        }.await()
    }
}
