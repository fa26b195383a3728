/*
 * Creates an OMID native-display ad session from the verification data in a NativeRenderingState,
 * then calls the base createAdEvents in every case.
 */
package ai.bellalin.rendering

import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.AdSessionConfiguration
import com.iab.omid.library.mesonai.adsession.AdSessionContext
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner
import com.iab.omid.library.mesonai.adsession.VerificationScriptResource
import java.net.URL

/**
 * Builds an OMID session for a native display ad. A session is created only when the view state is
 * a NativeRenderingState; otherwise the base class runs without a new session.
 */
class NativeDisplayViewability : OmidSessionTracker() {
    override fun createAdEvents() {
        if(viewState is NativeRenderingState) {
            val creativeType: CreativeType = CreativeType.NATIVE_DISPLAY
            val impressionType: ImpressionType = ImpressionType.VIEWABLE
            val owner: Owner = Owner.NATIVE
            val externalPlayable = false
            // Impressions are owned by native code and counted when viewable; the fourth argument,
            // Owner.NONE, declares no media-events owner, while the video tracker passes NATIVE
            // there.
            val config: AdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                creativeType,
                impressionType,
                owner,
                Owner.NONE,
                externalPlayable
            )
            val omsdkNative = viewState as NativeRenderingState
            val omidJs = omsdkNative.omidJs
            val customReferenceData = ""
            val resources: List<VerificationScriptResource> =
                toVerificationResources(omsdkNative.verificationResources)
            // No content URL is passed, so only the OMID script and verification resources
            // describe the session.
            val context: AdSessionContext = AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJs,
                resources,
                null,
                customReferenceData
            )
            // Overwrites any adSession held from an earlier call.
            adSession = AdSession.createAdSession(config, context)
        }
        super.createAdEvents()
    }

    /**
     * Keeps input order and preallocates to the input size; an empty list yields a session with no
     * verification scripts. URL throws MalformedURLException on a bad url, which escapes
     * createAdEvents before super.createAdEvents runs.
     */
    fun toVerificationResources(measurementResources: List<MeasurementResource>): List<VerificationScriptResource> =
        measurementResources.mapTo(ArrayList(measurementResources.size)){
            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                it.vendorKey,
                URL(it.url),
                it.parameters
            )
        }
}
