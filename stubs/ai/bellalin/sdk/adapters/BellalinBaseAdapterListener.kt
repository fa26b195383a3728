// Stand-in for the host ad SDK's adapter callback interface: the load outcome, click and impression
// an adapter reports to the host (empty defaults, the host overrides what it needs).
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

interface BellalinBaseAdapterListener {
    fun onLoadSuccess() {}

    fun onLoadFailed(status: BellalinAdRequestStatus.AdapterAdRequestStatus) {}

    fun onAdClicked() {}

    fun onAdImpression() {}
}
