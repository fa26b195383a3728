package ai.bellalin.rendering

internal class ScreenSizeLoader(
    private val renderView: RenderView,
) {

    /**
     * Suspends until the read on the view's scope finishes.
     */
    suspend operator fun invoke() = ScreenSizeFetcher.invoke(renderView)
}
