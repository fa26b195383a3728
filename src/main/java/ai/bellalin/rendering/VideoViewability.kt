/*
 * Creates an OMID video ad session from a NativeRenderingState and reports the loaded event, with
 * VAST properties when the state carries them. Because recordLoaded reaches OMID only through
 * adEvents, it does nothing when adEvents is null.
 */
package ai.bellalin.rendering

import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.AdSessionConfiguration
import com.iab.omid.library.mesonai.adsession.AdSessionContext
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner
import com.iab.omid.library.mesonai.adsession.VerificationScriptResource
import com.iab.omid.library.mesonai.adsession.media.VastProperties
import java.net.URL

/**
 * Builds an OMID session for a video ad. A session is created only when the view state is a
 * NativeRenderingState.
 */
class VideoViewability : OmidSessionTracker() {
    override fun createAdEvents() {
        if (viewState is NativeRenderingState) {
            val creativeType: CreativeType = CreativeType.VIDEO
            val impressionType: ImpressionType = ImpressionType.VIEWABLE
            val owner: Owner = Owner.NATIVE
            val externalPlayable = false
            // Native code owns both impressions and media events here, whereas the native-display
            // tracker passes NONE for media events.
            val config: AdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                creativeType,
                impressionType,
                owner,
                owner,
                externalPlayable
            )
            val omsdkNative = viewState as NativeRenderingState
            val omidJs = omsdkNative.omidJs
            val customReferenceData = ""
            val resources: List<VerificationScriptResource> =
                toVerificationResources(omsdkNative.verificationResources)
            val context: AdSessionContext = AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJs,
                resources,
                null,
                customReferenceData
            )
            adSession = AdSession.createAdSession(config, context)
        }
        super.createAdEvents()
    }

    /**
     * Same conversion as in NativeDisplayViewability: order is kept, empty input gives no scripts,
     * and a malformed url throws from URL before the session is created.
     */
    fun toVerificationResources(measurementResources: List<MeasurementResource>): List<VerificationScriptResource> =
        measurementResources.mapTo(ArrayList(measurementResources.size)){
            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                it.vendorKey,
                URL(it.url),
                it.parameters
            )
        }

    /**
     * Chooses between two loaded calls. When a state carrying metaInfo and adEvents both exist, it
     * sends non-skippable VAST properties built from autoPlay and position, then returns. Every
     * other case falls through to the plain loaded(), and with null adEvents both paths do
     * nothing.
     */
    override fun recordLoaded() {
        val state = viewState
        if (state != null) {
            val metaInfo: VastProperties2? = state.metaInfo
            if (metaInfo != null) {
                val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(
                    metaInfo.autoPlay,
                    metaInfo.position
                )
                adEvents?.let {
                    it.loaded(vastProperties)
                    return
                }
            }
        }
        adEvents?.loaded()
    }

}
