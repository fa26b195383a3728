package ai.bellalin.rendering

import java.net.URLDecoder
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class UrlDecoder(
        private val renderView: RenderView,
        private val url: String) {

    private operator fun invoke() {
        // Turns '+' into spaces and %XX escapes into UTF-8 text; a malformed escape throws before
        // processUrl runs.
        val finalUrl = URLDecoder.decode(url, "UTF-8")
        renderView.processUrl(finalUrl)
    }

    companion object {

        suspend operator fun invoke(
                renderView: RenderView,
                url: String
        ): Deferred<Unit> {
            return RenderView.getScope(renderView).async {
                UrlDecoder(renderView, url)()
            }
        }
    }
}
