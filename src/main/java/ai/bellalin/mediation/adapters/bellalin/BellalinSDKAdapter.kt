/*
 * Reports version and integration details to the mediation SDK. On ad load, it makes sure the Open
 * Measurement SDK is present and activated. initOnAdLoad returns an Error when the Omid class
 * cannot be found, and null otherwise.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.common.utils.Logger
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

import com.iab.omid.library.mesonai.Omid

class BellalinSDKAdapter: BellalinBaseSDKAdapter {

    override fun getNetworkSDKVersion(): String {
        return BellalinSdk.getSDKVersion()
    }

    override fun isNetworkSDKIntegrated(): Boolean {
        return true
    }

    override fun getAdapterVersion(): String {
        return "1.0.0-beta33"
    }

    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        try {
            // The class is looked up by name first, so a missing OMSDK becomes a returned Error
            // instead of a failure at the Omid calls below.
            Class.forName("com.iab.omid.library.mesonai.Omid")
        } catch (e: Exception) {
            Logger.log(
                1,
                "BellalinSDKAdapter",
                "Rendering engine is not initialised since OMSDK is not present"
            )
            return Error("Rendering engine is not initialised since OMSDK is not present")
        }
        // activate and updateLastActivity run only when Omid is not already active, so repeated
        // loads do not activate it again.
        if (!Omid.isActive()) {
            Omid.activate(adapterConfig.getMContext())
            Omid.updateLastActivity()
        }
        return null
    }

}
