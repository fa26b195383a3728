// Stand-in for the host ad SDK's rewarded adapter base class: the subclass keeps the listener
// itself (get/setAdapterListener) and serves both load forms the host calls.
package ai.bellalin.sdk.adapters

abstract class BellalinBaseRewardedAdapter {
    abstract fun getAdapterListener(): BellalinRewardedAdapterListener?

    abstract fun setAdapterListener(AdapterListener: BellalinRewardedAdapterListener?)

    abstract fun isReady(): Boolean

    abstract fun show()

    abstract fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinRewardedAdapterListener)

    abstract fun load(configuration: AdapterAdConfiguration, listener: BellalinBaseAdapterListener)

    /**
     * Drops the listener; subclasses release their ad on top of this.
     */
    open fun invalidate() {
        setAdapterListener(null)
    }
}
