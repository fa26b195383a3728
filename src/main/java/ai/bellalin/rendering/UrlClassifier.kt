/*
 * Classifies click URLs by plain substring tests: isExcludedUrl flags store, APK, deep-link,
 * package-like and app-link addresses, and matchesAnyPattern tests a URL against caller-supplied
 * regexes.
 */
package ai.bellalin.rendering

internal object UrlClassifier {

    internal fun isExcludedUrl(url: String): Boolean {
        return isPlayStoreUrl(url) ||
                isOciUrl(url) ||
                isApkUrl(url) ||
                isDeepLink(url) ||
                isPackageUrl(url) ||
                isAppLinkUrl(url) ||
                extractFallbackUrl(url).first
    }

    /**
     * Each regex is compiled on every call and needs to match only part of the URL; an empty list
     * yields false.
     */
    internal fun matchesAnyPattern(url: String, regex: ArrayList<String>): Boolean {
        if(regex.isNotEmpty()) {
            regex.forEach {
                if(it.toRegex().containsMatchIn(url))
                    return true
            }
        }
        return false
    }

    private fun isPlayStoreUrl(url: String): Boolean {
        return url.contains(PLAY_STORE_PREFIX)
    }

    private fun isOciUrl(url: String): Boolean {
        return url.contains("/oci/")
    }

    private fun isApkUrl(url: String): Boolean {
        return url.endsWith(".apk")
    }

    private fun isDeepLink(url: String): Boolean {
        return url.contains("onelink") || (!url.startsWith("https://") && !url.startsWith("http://") && url.contains("://"))
    }

    private fun isPackageUrl(url: String): Boolean {
        return url.contains("com.")
    }

    private fun isAppLinkUrl(url: String): Boolean {
        return url.contains("app.link")
    }

    private fun extractFallbackUrl(url: String): Pair<Boolean, String?> {
        val params = url.split("?").getOrNull(1)?.split("&") ?: return Pair(false, null)
        val redirectParam = params.find { it.startsWith("browserredirect=") } ?: return Pair(false, null)
        val fallbackParam = params.find { it.startsWith("fallbackurl=") }?.substringAfter("fallbackurl=")
        val hasFallback = !fallbackParam.isNullOrEmpty()
        return Pair(hasFallback, fallbackParam)
    }

    private const val PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id="
}
