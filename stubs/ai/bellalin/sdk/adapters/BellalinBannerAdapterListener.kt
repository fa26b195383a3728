// Stand-in for the host ad SDK's banner callbacks: what a banner adapter reports beyond load,
// click and impression (empty defaults).
package ai.bellalin.sdk.adapters

interface BellalinBannerAdapterListener : BellalinBaseAdapterListener {
    fun onAdUserLeftApplication() {}

    fun onAdExpanded() {}

    fun onAdCollapsed() {}
}
