/*
 * Draws an overlay of playback controls (play/pause button, progress bar, mute button) over a
 * VideoView set through setMediaPlayer. Construction creates the layout and the three views but
 * attaches only the progress bar. show() re-attaches both buttons, syncs their icons from the
 * player's NativeVideoAsset, lays the three out as a weighted horizontal chain, and starts a
 * main-thread handler that refreshes progress every 200 ms until hide(). Button clicks and media
 * keys drive the player. Mute and pause state is kept both in this controller and in the asset's
 * mShouldMute and userTriggeredPause fields, and tracking events are reported through the asset.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import ai.bellalin.rendering.models.NativeVideoAsset

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference

internal class VideoController @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    /**
     * Stays null until setMediaPlayer is called; until then most controls do nothing.
     */
    private var mediaPlayer: VideoView? = null

    private var controlLayout: ConstraintLayout? = null

    private var playButton: ImageView? = null

    private var muteButton: ImageView? = null

    /**
     * Screen density used to turn the progress bar's height of 5 into pixels, so a density of 2.0
     * gives a 10 px bar.
     */
    private var scale: Float = 0F

    /**
     * Tells toggleMute which direction to switch; updateMuteIcon reloads it from the asset and
     * restoreMuteState pushes it back out.
     */
    private var muted = false

    /**
     * Makes repeated show()/hide() calls return early, and ends the progress handler's loop once
     * it turns false.
     */
    private var showing = false

    private var progressHandler: ProgressHandler? = null

    private var progressBar: ProgressBar? = null

    /**
     * Order matters: initLayout creates controlLayout, which initViews fills, and addProgressBar
     * dereferences the buttons with !!.
     */
    init {
        initLayout()
        initViews()
    }

    private fun initLayout() {
        controlLayout = ConstraintLayout(context)

        val frameParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        controlLayout!!.background = ContextCompat.getDrawable(context, R.drawable.bg_video_controller)

        addView(controlLayout, frameParams)
        controlLayout!!.setPadding(0, 0, 0, 0)
    }

    /**
     * The platform ids button1/2/3 only need to be distinct, because the constraints and the chain
     * refer to the views by id.
     */
    private fun initViews() {
        controlLayout?.let {
            scale = AdSettings.density()

            muteButton = ImageView(context).apply {
                id = android.R.id.button3
            }

            progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                scaleY = 0.8f
                id = android.R.id.button2
            }

            playButton = ImageView(context).apply {
                id = android.R.id.button1
            }
        }

        addProgressBar()
        // The handler is created last and only receives messages once show() runs.
        progressHandler = ProgressHandler(this)
    }

    private fun addMuteButton() {
        // A width of 0 means match-constraint, so the chain weights set by layoutChain decide the
        // actual width.
        val frameParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameParams.apply {
            startToEnd = progressBar!!.id
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            // setMargins takes raw pixels, so these 20 px margins do not scale with density.
            setMargins(20, 0, 20, 0)
        }

        controlLayout!!.addView(muteButton, frameParams)
        muteButton!!.setOnClickListener(muteClickListener)
    }

    private fun addPlayButton() {
        val frameParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameParams.apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToStart = progressBar!!.id
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            setMargins(20, 0, 20, 0)
        }

        controlLayout!!.addView(playButton, frameParams)
        playButton!!.setOnClickListener(playClickListener)
        // Keeps the play button drawn above its siblings wherever the views overlap.
        playButton!!.bringToFront()
    }

    private fun addProgressBar() {
        val frameParams = ConstraintLayout.LayoutParams(0, (5 * scale).toInt())
        frameParams.apply {
            startToEnd = playButton!!.id
            endToStart = muteButton!!.id
            topToTop = playButton!!.id
            bottomToBottom = playButton!!.id
            setMargins(20, 0, 20, 0)
        }

        // In the platform horizontal style, layer 0 is the background track and layer 2 is the
        // filled progress, so the track is tinted white and the fill red.
        val videProgressStyleDrawable = progressBar!!.progressDrawable as LayerDrawable?
        videProgressStyleDrawable?.apply {
            getDrawable(0).colorFilter = PorterDuffColorFilter(
                Color.WHITE,
                PorterDuff.Mode.SRC_IN
            )

            getDrawable(2).colorFilter = PorterDuffColorFilter(
                Color.RED,
                PorterDuff.Mode.SRC_IN
            )
        }

        controlLayout!!.addView(progressBar, frameParams)
    }

    /**
     * clone copies the constraints the children have now, so this must run after both buttons are
     * re-added. Weights 1:8:1 split 1000 px of width into about 100/800/100 before margins.
     */
    private fun layoutChain() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(controlLayout)

        constraintSet.createHorizontalChain(
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            intArrayOf(playButton!!.id, progressBar!!.id, muteButton!!.id),
            floatArrayOf(1f, 8f, 1f),
            ConstraintSet.CHAIN_SPREAD
        )

        constraintSet.applyTo(controlLayout)
    }

    fun isShowing(): Boolean {
        return showing
    }

    /**
     * Progress is stored as a percentage: position 15000 of duration 60000 gives 25. A duration of
     * 0 skips the update, which also avoids dividing by zero.
     */
    private fun updateProgress() {
        val mediaPlayer = mediaPlayer ?: return
        val position = mediaPlayer.currentPosition
        val duration = mediaPlayer.duration

        progressBar?.apply {
            if (duration != 0L) {
                progress = (position * 100 / duration).toInt()
            }
        }

        progressBar?.invalidate()
    }

    /**
     * Takes the mute state from the asset and leaves the state unchanged when no asset is present.
     */
    private fun updateMuteIcon() {
        val videoAsset = mediaPlayer?.nativeVideoAsset
        if (videoAsset != null) {
            if (videoAsset.mShouldMute) {
                muted = true
                muteButton?.setImageResource(R.drawable.ic_baseline_volume_off_24)
            } else {
                muted = false
                muteButton?.setImageResource(R.drawable.ic_baseline_volume_up_24)
            }
        }
    }

    fun getMuteButton(): ImageView? = muteButton

    fun getPlayButton(): ImageView? = playButton

    fun getProgressBar(): View? = progressBar

    fun setMediaPlayer(videoView: VideoView) {
        this.mediaPlayer = videoView
    }

    /**
     * Used by media keys; unlike togglePause it changes neither the play icon nor
     * userTriggeredPause, and sends no tracking event.
     */
    private fun togglePlayback() {
        if (mediaPlayer?.isVideoPlaying() == true) {
            mediaPlayer?.pause()
        } else {
            mediaPlayer?.resumeOrAutoPlay()
        }
    }

    /**
     * The direction comes from the muted flag, not from the player. The tracking event is sent
     * after the state has changed.
     */
    private fun toggleMute() {
        if (mediaPlayer == null) return
        val videoAsset = mediaPlayer?.nativeVideoAsset

        if (muted) {
            unmute(videoAsset)
            videoAsset?.handleVideoPlayerTracking(Tracker.EventType.TRACKER_EVENT_TYPE_UNMUTE, null)
        } else {
            mute(videoAsset)
            videoAsset?.handleVideoPlayerTracking(Tracker.EventType.TRACKER_EVENT_TYPE_MUTE, null)
        }
    }

    /**
     * Updates the player, the flag, the icon and the asset together, so that a later
     * updateMuteIcon or restoreMuteState reads the same state. Any exception from the asset is
     * logged rather than rethrown.
     */
    private fun mute(videoAsset: NativeVideoAsset?) {
        mediaPlayer?.mute()
        muted = true
        muteButton?.setImageResource(R.drawable.ic_baseline_volume_off_24)

        try {
            videoAsset?.mShouldMute = true
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in handling the onVideoMuted event; ${e.message}")
        }
    }

    private fun unmute(videoAsset: NativeVideoAsset?) {
        mediaPlayer?.unmute()
        muted = false
        muteButton?.setImageResource(R.drawable.ic_baseline_volume_up_24)

        try {
            videoAsset?.mShouldMute = false
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in handling the onVideoUnMuted event; ${e.message}")
        }
    }

    /**
     * userTriggeredPause is set before pausing so that updatePauseIcon, called from show(), keeps
     * showing the play icon on a paused video.
     */
    private fun togglePause() {
        if (mediaPlayer == null) return
        val videoAsset = mediaPlayer?.nativeVideoAsset

        if (mediaPlayer?.isVideoPlaying() == true) {
            videoAsset?.userTriggeredPause = true
            mediaPlayer?.pause()
            playButton?.setImageResource(android.R.drawable.ic_media_play)

            videoAsset?.handleVideoPlayerTracking(Tracker.EventType.TRACKER_EVENT_TYPE_PAUSE, null)
        } else {
            videoAsset?.userTriggeredPause = false
            mediaPlayer?.play()
            playButton?.setImageResource(android.R.drawable.ic_media_pause)

            videoAsset?.handleVideoPlayerTracking(Tracker.EventType.TRACKER_EVENT_TYPE_RESUME, null)
        }
    }

    fun toggleVisibility() {
        if (showing) {
            hide()
        } else {
            show()
        }
    }

    /**
     * Toggles the controls only once the player is ready; returning false lets the event continue
     * to other handlers.
     */
    override fun onTrackballEvent(ev: MotionEvent): Boolean {
        if (mediaPlayer?.isPlayerReady() == true) {
            toggleVisibility()
        }

        return false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // True only for the first ACTION_DOWN of a press, so holding a key down or releasing it
        // does not toggle again.
        val uniqueDown = event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN

        when (keyCode) {
            // Volume and camera keys go straight to the default handling and do not show the
            // controls.
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_CAMERA ->
                return super.dispatchKeyEvent(event)

            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE -> {
                // The key is consumed even when this is not uniqueDown, so its repeats and
                // ACTION_UP do not reach any other handler.
                if (uniqueDown) {
                    togglePlayback()
                    show()
                }
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // A comparison with false also fails when mediaPlayer is null, so the !! below
                // runs only when a player is set.
                if (uniqueDown && mediaPlayer?.isVideoPlaying() == false) {
                    mediaPlayer!!.resumeOrAutoPlay()
                    show()
                }
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> {
                if (uniqueDown && mediaPlayer?.isVideoPlaying() == true) {
                    mediaPlayer?.pause()
                    show()
                }
                return true
            }

            else -> {
                // Any other key shows the controls and then still goes to the default dispatch
                // below.
                show()
            }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Accessibility services see this class name instead of FrameLayout.
        event.className = VideoController::class.java.name
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = VideoController::class.java.name
    }

    /**
     * Works in the opposite direction to updateMuteIcon: it writes the controller's flag into the
     * player and the asset.
     */
    fun restoreMuteState() {
        val videoAsset = mediaPlayer?.nativeVideoAsset
        videoAsset?.let {
            if (muted) mute(it) else unmute(it)
        }
    }

    fun updatePauseIcon() {
        val videoAsset = mediaPlayer?.nativeVideoAsset
        videoAsset?.let {
            if (it.userTriggeredPause) {
                playButton?.setImageResource(android.R.drawable.ic_media_play)
            } else {
                playButton?.setImageResource(android.R.drawable.ic_media_pause)
            }
        }
    }

    /**
     * Removes every child of the control layout, including the progress bar that only initViews
     * adds.
     */
    fun clearViews() {
        controlLayout?.removeAllViews()
    }

    fun show() {
        if (!showing) {
            updateProgress()
            showing = true
            val videoAsset = mediaPlayer?.nativeVideoAsset
            // The buttons and the chain are rebuilt only when an asset is present; without one,
            // the overlay is just made visible.
            videoAsset?.let {
                // mute button
                controlLayout!!.removeView(muteButton)
                // Removing the view first lets addView succeed, because a View may have only one
                // parent.
                addMuteButton()
                updateMuteIcon()

                progressBar!!.visibility = View.VISIBLE

                // play button
                controlLayout!!.removeView(playButton)
                addPlayButton()
                // Before the first play the icon follows the asset's shouldAutoPlay; once playback
                // has started, it follows whether the user paused it.
                playButton!!.setImageResource(if (it.shouldAutoPlay) {
                    android.R.drawable.ic_media_pause
                } else {
                    android.R.drawable.ic_media_play
                })
                if (it.videoStarted) updatePauseIcon()

                layoutChain()
            }
            // Runs whether or not an asset exists.
            visibility = View.VISIBLE
        }
        // Sent on every call, after the showing check, so a call made while already visible also
        // queues an update.
        progressHandler?.sendEmptyMessage(ProgressHandler.MESSAGE_SHOW_PROGRESS)
    }

    fun hide() {
        if (showing) {
            try {
                // Removing queued messages stops the refresh loop at once instead of waiting for
                // its next check of showing.
                progressHandler!!.removeMessages(ProgressHandler.MESSAGE_SHOW_PROGRESS)
                visibility = View.GONE
            } catch (ex: IllegalArgumentException) {
                Logger.iLog(TAG, "MediaController already removed")
            }
            showing = false
        }
    }

    /**
     * Runs on the main looper so progress updates touch views on the UI thread. The weak reference
     * keeps queued messages from holding the controller alive.
     */
    private class ProgressHandler(controller: VideoController) : Handler(Looper.getMainLooper()) {
        private val controllerRef = WeakReference(controller)

        override fun handleMessage(msg: Message) {
            if (msg.what == MESSAGE_SHOW_PROGRESS) {
                controllerRef.get()?.let { controller ->
                    if (controller.showing) {
                        controller.updateProgress()
                        val newMsg = obtainMessage(MESSAGE_SHOW_PROGRESS)
                        sendMessageDelayed(newMsg, 200)
                    }
                }
            } else {
                super.handleMessage(msg)
            }
        }

        companion object {
            const val MESSAGE_SHOW_PROGRESS = 2
        }
    }

    companion object {
        private val TAG = VideoController::class.java.simpleName
    }

    /**
     * These initialize after the init block, but they are attached only by
     * addMuteButton/addPlayButton, which show() calls after construction.
     */
    private val muteClickListener = OnClickListener { toggleMute() }
    private val playClickListener = OnClickListener { togglePause() }
}
