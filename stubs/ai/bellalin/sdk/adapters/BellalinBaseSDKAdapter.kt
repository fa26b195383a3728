// Stand-in for the host ad SDK's network adapter contract: what the host asks of an adapter before
// its first load (versions, integration check, initialisation).
package ai.bellalin.sdk.adapters

interface BellalinBaseSDKAdapter {
    fun getNetworkSDKVersion(): String

    fun isNetworkSDKIntegrated(): Boolean

    fun getAdapterVersion(): String

    /**
     * Returns null when the adapter is ready, or the reason it is not.
     */
    fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error?
}
