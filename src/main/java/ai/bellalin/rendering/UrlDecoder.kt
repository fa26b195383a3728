package ai.bellalin.rendering

import java.net.URLDecoder
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class UrlDecoder(
        private val renderView: BellalinRenderView,
        private val url: String) {

    private operator fun invoke() {
        // Turns '+' into spaces and %XX escapes into UTF-8 text; a malformed escape throws before
        // playVideo runs.
        val finalUrl = URLDecoder.decode(url, "UTF-8")
        renderView.playVideo(finalUrl)
    }

    companion object {

        suspend operator fun invoke(
                renderView: BellalinRenderView,
                url: String
        ): Deferred<Unit> {
            return BellalinRenderView.getScope(renderView).async {
                UrlDecoder(renderView, url)()
            }
        }
    }
}
