// Stand-in for the host ad SDK's ad formats: the keys its per-format render settings are read by.
package ai.bellalin.prime

enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    DISPLAY
}
