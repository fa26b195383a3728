// Stand-in for the host ad SDK's ad request status: the failure reasons an adapter reports to the
// host when a load cannot go on (bad markup, bad configuration, render failure).
package ai.bellalin.ads

sealed class BellalinAdRequestStatus(val message: String) {

    sealed class AdapterAdRequestStatus(message: String) : BellalinAdRequestStatus(message) {

        /** The markup is missing or unusable. */
        class InvalidAdMarkup(message: String) : AdapterAdRequestStatus(message)

        /** A configuration value, named by keyName, is not usable. */
        class InvalidAdapterConfig(val keyName: String, val status: KEYNAMESTATUS) :
            AdapterAdRequestStatus("$keyName: $status")

        /** The renderer could not render the ad; the message carries its reason. */
        class S2SRenderError(message: String) : AdapterAdRequestStatus(message)

        enum class KEYNAMESTATUS {
            INVALID_KEY
        }
    }
}
