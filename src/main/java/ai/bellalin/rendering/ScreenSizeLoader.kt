/*
 * Suspends until the screen size JSON has been read on the view's scope.
 */
package ai.bellalin.rendering

internal class ScreenSizeLoader(
    private val renderView: BellalinRenderView,
) {

    suspend operator fun invoke() = ScreenSizeFetcher.invoke(renderView)
}
