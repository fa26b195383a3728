package ai.bellalin.rendering

/**
 * Rendering state carrying a URL, which stays null until a caller assigns it.
 */
class UrlHolder : RenderingState() {
    var url: String? = null
}
