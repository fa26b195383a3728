// Stand-in for the host ad SDK's interstitial adapter base class: holds the host's interstitial
// listener and defines what the host calls on an interstitial adapter.
package ai.bellalin.sdk.adapters

abstract class BellalinBaseInterstitialAdapter {
    var adapterListener: BellalinInterstitialAdapterListener? = null

    abstract fun isReady(): Boolean

    abstract fun show()

    abstract fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener)

    /**
     * Drops the listener; subclasses release their ad on top of this.
     */
    open fun invalidate() {
        adapterListener = null
    }
}
