/*
 * Resizes the render view, and ViewRefreshLauncher invokes it on the view's scope.
 */
package ai.bellalin.rendering

internal class ViewRefresher(
    private val renderView: BellalinRenderView,
) {

    operator fun invoke() {
        renderView.resize()
    }

}
