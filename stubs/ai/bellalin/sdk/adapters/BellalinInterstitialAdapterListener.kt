// Stand-in for the host ad SDK's interstitial callbacks: the full-screen display events an
// interstitial adapter reports (empty defaults).
package ai.bellalin.sdk.adapters

interface BellalinInterstitialAdapterListener : BellalinBaseAdapterListener {
    fun onAdDisplayed() {}

    fun onAdDisplayFailed() {}

    fun onAdDismissed() {}

    fun onAdUserLeftApplication() {}
}
