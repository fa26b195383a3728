/*
 * Decodes a video URL and plays it on the view's scope, then waits for completion.
 */
package ai.bellalin.rendering

internal class UrlDecodeLauncher(
    private val renderView: BellalinRenderView,
    private val url: String,
) {

    suspend operator fun invoke() {
        UrlDecoder.invoke(renderView, url).await()
    }
}
