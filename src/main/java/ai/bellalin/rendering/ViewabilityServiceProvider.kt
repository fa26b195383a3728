/*
 * Drives OMID viewability and media measurement for one ad and mirrors each recorded event as a
 * local tracking broadcast. The caller assigns viewabilitySession, then calls startViewability to
 * bind the rendering state and create a MediaEventsTracker on its session. The record methods then
 * forward to the session or tracker inside runSafely, so exceptions are logged and swallowed.
 * Since each broadcast follows the OMID call in the same block, a throwing call also suppresses
 * its broadcast. With no session or tracker, the OMID calls are skipped but broadcasts are still
 * sent.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.LocalBroadcaster
import ai.bellalin.core.LocalBroadcaster.IntentActions
import ai.bellalin.core.LocalBroadcaster.TrackingEvent
import android.content.Intent
import android.view.View
import com.iab.omid.library.mesonai.Omid

open class ViewabilityServiceProvider {
    open val tag: String = ViewabilityServiceProvider::class.java.simpleName
    var viewabilitySession: OmidSessionTracker? = null
    var videoTracker: MediaEventsTracker? = null

    /**
     * Activates OMID with the current app context when it is inactive; bindViewability repeats the
     * same check before binding.
     */
    init {
        if(!Omid.isActive()){
            Omid.activate(AppContextHolder.currentContext())
            Omid.updateLastActivity()
        }
    }

    fun recordStart() {
        runSafely("Error while start recording") {
            viewabilitySession?.startSession()
        }
    }

    fun recordFinish() {
        runSafely("Error while finish recording") {
            viewabilitySession?.endSession()
        }
    }
    /**
     * Order matters: bindViewability creates the adSession that attachVideoTracker needs.
     */
    open fun startViewability(omsdkViewability: RenderingState) {
        bindViewability(omsdkViewability)
        attachVideoTracker()
    }

    fun recordLoad() {
        runSafely("Error while record load event") {
            viewabilitySession?.recordLoaded()
            broadcastEvent(TrackingEvent.LOAD, "LOADED")
        }
    }

    fun recordImpression() {
        runSafely("Error while record impression event") {
            viewabilitySession?.recordImpression()
            broadcastEvent(TrackingEvent.IMPRESSION, "IMPRESSION")
        }
    }

    /**
     * Not wrapped in runSafely; does nothing when there is no session or view state.
     */
    fun addObstructionViews(obstructionViews: List<ObstructionView>) {
        viewabilitySession?.viewState?.obstructions?.addAll(obstructionViews)
    }

    /**
     * Sets the view first, so registerAdView and addFriendlyObstructions act on the new view.
     */
    fun updateAdView(view: View) {
        runSafely("Error while updating ad view") {
            viewabilitySession?.viewState?.adView = view
            viewabilitySession?.registerAdView()
            viewabilitySession?.addFriendlyObstructions()
        }
    }

    fun startPlaying(duration: Float, volume: Float) {
        runSafely("Error while start playing") {
            videoTracker?.startPlayback(duration, volume)
            broadcastEvent(TrackingEvent.MEDIA_EVENT, "START")
        }
    }

    fun recordVideoPlay(videoState: MediaEventsTracker.VideoState) {
        runSafely("Error while recording video play events") {
            videoTracker?.trackVideoState(videoState)
            trackVideoState(videoState)
        }
    }

    fun recordVolumeChange(volume: Float) {
        runSafely("Error while recording volume change") {
            videoTracker?.trackVolumeChange(volume)
            broadcastEvent(TrackingEvent.MEDIA_EVENT, "VOLUME_CHANGE")
        }
    }

    fun recordAdInteraction() {
        runSafely("Error while recording ad interaction") {
            videoTracker?.trackAdClick()
            broadcastEvent(TrackingEvent.MEDIA_EVENT, "CLICK")
        }
    }

    /**
     * Not wrapped in runSafely, so a failure here, such as a malformed verification url, reaches
     * the caller of startViewability. The state is assigned before createAdEvents, which reads it.
     */
    fun bindViewability(omsdkViewability: RenderingState) {
        if(!Omid.isActive()){
            Omid.activate(AppContextHolder.currentContext())
            Omid.updateLastActivity()
        }

        viewabilitySession?.viewState = omsdkViewability
        viewabilitySession?.createAdEvents()
        viewabilitySession?.registerAdView()
        viewabilitySession?.addFriendlyObstructions()
    }

    /**
     * Always replaces videoTracker with a new instance, even when no adSession exists, in which
     * case the tracker stays unattached.
     */
    fun attachVideoTracker() {
        videoTracker = MediaEventsTracker().also {
            viewabilitySession?.adSession?.let { adSession ->
                it.attachSession(adSession)
            }
        }
    }

    fun log(msg: String) {
        Logger.iLog(tag, msg)
    }

    /**
     * Only RESUME, Q1, MIDPOINT, Q3, COMPLETED and PAUSE produce a broadcast; other states still
     * reach videoTracker but send nothing here.
     */
    private fun trackVideoState(state: MediaEventsTracker.VideoState) {
        when (state) {
            MediaEventsTracker.VideoState.RESUME -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_RESUME")
            MediaEventsTracker.VideoState.Q1 -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_Q1")
            MediaEventsTracker.VideoState.MIDPOINT -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_MIDPOINT")
            MediaEventsTracker.VideoState.Q3 -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_Q3")
            MediaEventsTracker.VideoState.COMPLETED -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_COMPLETED")
            MediaEventsTracker.VideoState.PAUSE -> broadcastEvent(TrackingEvent.MEDIA_EVENT, "VIDEO_PAUSE")
            else -> {}
        }
    }

    /**
     * The extra is keyed by the action's string form; for example, recordImpression sends a
     * TRACKING intent whose extra under TrackingEvent.IMPRESSION holds "IMPRESSION". Any other
     * action would send the intent with no extra.
     */
    private fun broadcastEvent(action: TrackingEvent, value: String) {
        val intent = Intent(IntentActions.TRACKING.toString())
        when (action) {
            TrackingEvent.LOAD, TrackingEvent.IMPRESSION, TrackingEvent.MEDIA_EVENT -> {
                intent.putExtra(action.toString(), value)
            }
            else -> {}
        }
        LocalBroadcaster.send(intent)
    }

    /**
     * Catches Exception only, so Errors still propagate; the logged line joins the given message
     * with the exception's message, which may be null.
     */
    private fun runSafely(exceptionMsg: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            log(exceptionMsg + " : " + e.message)
        }
    }
}
