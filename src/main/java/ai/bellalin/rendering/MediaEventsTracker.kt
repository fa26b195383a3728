/*
 * Forwards video playback events to an OM SDK MediaEvents object bound to an ad session.
 * attachSession must run first: until it does, mediaEvents is null and every other call does
 * nothing. The tracker's own VideoState and PlayerMode enums are translated one to one into the
 * library's calls and PlayerState values.
 */
package ai.bellalin.rendering

import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.media.InteractionType
import com.iab.omid.library.mesonai.adsession.media.MediaEvents
import com.iab.omid.library.mesonai.adsession.media.PlayerState

class MediaEventsTracker {

    private var mediaEvents: MediaEvents? = null

    /**
     * Calling this again replaces the previous MediaEvents, so later events go to the newest
     * session.
     */
    public fun attachSession(adSession: AdSession) {
        mediaEvents = MediaEvents.createMediaEvents(adSession)
    }

    public fun startPlayback(duration: Float, playerVolume: Float) {
        mediaEvents?.start(duration, playerVolume)
    }

    public fun trackVideoState(videoState: VideoState) {
        // Returns early when no session is attached; the when is exhaustive, so adding a
        // VideoState value requires a new branch here.
        mediaEvents ?: return
        when (videoState) {
            VideoState.Q1 -> mediaEvents?.firstQuartile()
            VideoState.MIDPOINT -> mediaEvents?.midpoint()
            VideoState.Q3 -> mediaEvents?.thirdQuartile()
            VideoState.COMPLETED -> mediaEvents?.complete()
            VideoState.PAUSE -> mediaEvents?.pause()
            VideoState.RESUME -> mediaEvents?.resume()
            VideoState.BUFFER_START -> mediaEvents?.bufferStart()
            VideoState.BUFFER_END -> mediaEvents?.bufferFinish()
            VideoState.SKIPPED -> mediaEvents?.skipped()
        }
    }

    public fun trackVolumeChange(playerVolume: Float) {
        mediaEvents?.volumeChange(playerVolume)
    }

    public fun trackPlayerState(playerState: PlayerMode) {
        mediaEvents ?: return
        // Each PlayerMode maps to the PlayerState of the same name, e.g. FULLSCREEN to
        // PlayerState.FULLSCREEN.
        val omsdkPlayerState = when (playerState) {
            PlayerMode.MINIMIZED -> PlayerState.MINIMIZED
            PlayerMode.COLLAPSED -> PlayerState.COLLAPSED
            PlayerMode.NORMAL -> PlayerState.NORMAL
            PlayerMode.EXPANDED -> PlayerState.EXPANDED
            PlayerMode.FULLSCREEN -> PlayerState.FULLSCREEN
        }
        mediaEvents?.playerStateChange(omsdkPlayerState)
    }

    public fun trackAdClick() {
        mediaEvents?.adUserInteraction(InteractionType.CLICK)
    }

    public enum class VideoState {
        Q1, MIDPOINT, Q3, COMPLETED, PAUSE, RESUME, BUFFER_START, BUFFER_END, SKIPPED
    }

    enum class PlayerMode {
        MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN
    }
}
