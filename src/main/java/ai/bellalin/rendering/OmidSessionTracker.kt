/*
 * Wraps one Open Measurement ad session and its ad events for a rendered ad, under a partner built
 * from a fixed name and the SDK version. Callers assign viewState and adSession, register the ad
 * view and friendly obstructions, create ad events, and then record loaded and impression events.
 * endSession finishes the session and drops the view references. Most methods quietly do nothing
 * while the session, events or state they need is null.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.ObstructionView.ObstructionPurpose
import ai.bellalin.sdk.BellalinSdk
import com.iab.omid.library.mesonai.adsession.AdEvents
import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.mesonai.adsession.Partner

open class OmidSessionTracker {
    var viewState: RenderingState? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    val partnerName: String = "ExamplePartner"
    /**
     * Created once per tracker instance, when the tracker is constructed.
     */
    var partner: Partner = Partner.createPartner(partnerName, BellalinSdk.getSDKVersion())
    fun startSession(){
        this.adSession?.start()
    }



    fun endSession(){
        this.adSession?.finish()
        // Clears the ad view and every obstruction view so the finished tracker keeps no views
        // reachable.
        viewState?.adView = null
        viewState?.obstructions?.forEach {
            it.view = null
        }
        viewState?.obstructions?.clear()
        viewState = null
        adSession = null
    }

    open fun recordLoaded() {
        this.adEvents?.loaded()
    }
    fun recordImpression() {
        this.adEvents?.impressionOccurred()
    }
    open fun createAdEvents(){
        // adSession must already be assigned, because recordLoaded and recordImpression only act
        // on the events created here.
        this.adEvents = AdEvents.createAdEvents(this.adSession)
    }

    fun addFriendlyObstructions() {
        viewState?.obstructions?.forEach { element ->
            val view = element.view
            val purpose = element.purpose
            // Copied to a local so the null check below can smart-cast the mutable property.
            val session = adSession

            // An obstruction that lacks a view or a purpose is skipped without any error.
            if (view != null && purpose != null && session != null) {
                session.addFriendlyObstruction(view, toFriendlyPurpose(purpose), element.reason)
            }
        }
    }

    fun registerAdView() {
        val state = viewState
        val session = adSession

        if (state != null && session != null) {
            session.registerAdView(state.adView)
        }
    }

    /**
     * Maps each obstruction purpose to the OMID purpose of the same name, and a null purpose falls
     * back to OTHER.
     */
    private fun toFriendlyPurpose(purpose: ObstructionPurpose?) = when (purpose) {
        ObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
        ObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
        ObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
        ObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
        else -> FriendlyObstructionPurpose.OTHER
    }

}
