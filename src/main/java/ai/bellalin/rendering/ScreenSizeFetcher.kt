package ai.bellalin.rendering

import kotlinx.coroutines.async

/**
 * Reads the screen size within the view's coroutine scope rather than the caller's context.
 */
internal class ScreenSizeFetcher(
    private val renderView: BellalinRenderView,
) {

    private fun fetch(): String {
        return renderView.getSizeJsonDefault().toString()
    }

    companion object {

        // Reads the screen size on the view's scope and waits for the result.
        suspend operator fun invoke(renderView: BellalinRenderView): String {
            return BellalinRenderView.getScope(renderView).async {
                ScreenSizeFetcher(renderView).fetch()
            }.await()
        }
    }
}
