/*
 * Shows a full-screen video player over an activity and removes it afterwards. startPlayback
 * builds a VideoPlayerView, hooks completion and error to stopPlayback, adds the player to the
 * activity's content and starts it. stopPlayback stops, releases and detaches the player and hands
 * focus back to the view given at construction.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

/**
 * Plays the video an MRAID creative asks for (playVideo) full screen over the activity that shows
 * the ad, with the SDK's VideoPlayerView. The overlay goes away when the video ends or fails, or on
 * stopPlayback(); the ad view then gets the focus back.
 */
internal class VideoOverlayManager(private val view: View) {

    companion object {
        private val TAG = VideoOverlayManager::class.java.simpleName
    }

    /**
     * Non-null only while an overlay is showing.
     */
    private var playerView: VideoPlayerView? = null

    fun startPlayback(url: String, activity: Activity) {
        // One video at a time: a new request replaces the one playing.
        stopPlayback()
        Logger.iLog(TAG, "Playing $url")
        val player = VideoPlayerView(activity)
        player.setBackgroundColor(Color.BLACK)
        player.setVideoListener(object : VideoPlayerListener {
            override fun onVideoCompleted() {
                stopPlayback()
            }

            override fun onVideoError(errorCode: Int, message: String) {
                Logger.iLog(TAG, "Playback failed ($errorCode): $message")
                stopPlayback()
            }

            // Pause, size and volume events need no action here.
            override fun onVideoPaused() {}

            override fun onSizeChanged(width: Int, height: Int) {}

            override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {}

            override fun onVolumeChanged(volume: Float) {}
        })
        player.setDataSource(url)
        player.attachPlayer()
        activity.addContentView(
            player,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Stored before prepare, so a failure reported during prepare or play still finds the
        // player to remove.
        playerView = player
        player.prepare()
        player.play()
    }

    fun stopPlayback() {
        val player = playerView ?: return
        // Cleared first, so a call made while the player is being torn down returns at once.
        playerView = null
        player.stopAndClear()
        player.release()
        (player.parent as ViewGroup?)?.removeView(player)
        view.requestFocus()
    }
}
