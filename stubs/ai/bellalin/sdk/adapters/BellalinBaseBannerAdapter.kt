// Stand-in for the host ad SDK's banner adapter base class: holds the host's banner listener and
// defines what the host calls on a banner adapter.
package ai.bellalin.sdk.adapters

import android.view.View

abstract class BellalinBaseBannerAdapter {
    var adapterListener: BellalinBannerAdapterListener? = null

    /**
     * True when the host should count the impression itself.
     */
    open fun shouldHandleImpressionByBellalin(): Boolean = true

    abstract fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener)

    /**
     * Drops the listener; subclasses release their ad on top of this.
     */
    open fun invalidate() {
        adapterListener = null
    }

    abstract fun getBannerView(): View?
}
