package ai.bellalin.rendering

internal class UrlDecodeLauncher(
    private val renderView: RenderView,
    private val url: String,
) {

    suspend operator fun invoke() {
        // Suspends until the URL is processed; awaiting rethrows a decode failure.
        UrlDecoder.invoke(renderView, url).await()
    }
}
