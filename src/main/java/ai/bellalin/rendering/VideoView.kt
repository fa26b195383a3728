package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.rendering.models.NativeBaseAsset
import ai.bellalin.rendering.models.NativeVideoAsset
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_COMPLETE_PROGRESS
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_COMPLETE_Q1
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_COMPLETE_Q2
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_COMPLETE_Q3
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_COMPLETE_Q4
import ai.bellalin.rendering.models.NativeVideoAsset.Companion.KEY_DID_SIGNAL_VIDEO_COMPLETED
import android.annotation.TargetApi
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Video view is the view which is responsible for display of videos. Cached view references can be cleared by calling
 * [VideoView.clearCachedViews]. Video view initializes the video player & manages its attributes.
 */
@Suppress("DEPRECATION")
class VideoView(context: Context?) : TextureView(context!!),
        VideoPlayerListener {

    private var videoUrl: String? = null
    private var surface: Surface? = null
    var mMediaPlayer: VideoPlayerView? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressHandler: ProgressHandler? = null
    internal var nativeVideoAsset: NativeVideoAsset? = null
    private var mediaErrorListener: MediaErrorListener? = null
    var mQuartileCompletedListener: QuartileListener? = null
    var mPlaybackEventListener: PlaybackEventListener? = null
    private var mMediaController: VideoController? = null
        set(value) {
            // Null is ignored, so once a controller is set it stays until another one replaces it.
            if (value != null) {
                field = value
                attachMediaController()
            }
        }
    internal var mediaController: VideoController?
        get() = mMediaController
        set(controller) {
            if (controller != null) {
                mMediaController = controller
                attachMediaController()
            }
        }
    private var assetListener: NativeBaseAsset.Listener? = null
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    init {
        requestLayout()
        invalidate()
    }

    private val textureListener = object : TextureView.SurfaceTextureListener {
        @TargetApi(16)
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // preparePlayer needs both a URL and a Surface. When the texture is available before
            // the player is ready, onSizeChanged runs it again on the first readiness.
            this@VideoView.surface = Surface(surface)
            preparePlayer()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            // Resumes only if the player was in the state play() sets (STATE_PLAYING). After
            // onSurfaceTextureDestroyed has set STATE_PREPARED, a resize does not restart playback.
            val isValidState = mMediaPlayer != null && mMediaPlayer?.currentState == VideoPlayerView.STATE_PLAYING
            val hasValidSize = width > 0 && height > 0

            if (isValidState && hasValidSize) {
                val seekPos = nativeVideoAsset?.seekPos ?: 0L
                // A zero position is skipped here because play() seeks to seekPos anyway.
                if (seekPos != 0L) {
                    seekTo(seekPos)
                }
                resumeOrAutoPlay()
            }
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // pause() acts only while playing and sends the PAUSE event. markStopped then sets the
            // state back to STATE_PREPARED.
            pause()
            markStopped()
            // The player drops the surface before it is released, so it never renders into a
            // released Surface.
            mMediaPlayer?.clearSurface()
            this@VideoView.surface?.release()
            this@VideoView.surface = null
            mediaController?.hide()
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    /**
     * Method which is triggered when Media is completed.
     */
    private fun handleCompletion() {
        mMediaPlayer?.currentState = VideoPlayerView.STATE_COMPLETED
        mediaController?.hide()
        progressHandler?.removeMessages(ProgressHandler.MSG_PROGRESS)

        nativeVideoAsset?.let {
            // The cast fails if "didCompleteQ4" is missing from assetState. onVideoCompleted
            // catches and logs that.
            if (!(it.assetState[KEY_DID_COMPLETE_Q4] as Boolean)) {
                it.assetState[KEY_DID_COMPLETE_Q4] = true
                // Storing the duration as seekPos means a later play() seeks to the end rather
                // than the start.
                mMediaPlayer?.let { player -> it.seekPos = player.getDuration() }
                mQuartileCompletedListener?.onQuartileCompleted(Quartile.Q4)
                mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_COMPLETED)
            }

            // Set on every completion. resumeOrAutoPlay checks it to keep the controller hidden.
            it.assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] = true
        }
    }

    /**
     * Resets all previous found quartiles flags.
     */
    private fun resetAssetState() {
        nativeVideoAsset?.let {
            it.assetState[KEY_DID_COMPLETE_Q1] = false
            it.assetState[KEY_DID_COMPLETE_Q2] = false
            it.assetState[KEY_DID_COMPLETE_Q3] = false
            it.userTriggeredPause = false
            it.videoStarted = false
            it.assetState[KEY_DID_COMPLETE_Q4] = false
            it.assetState[KEY_DID_COMPLETE_PROGRESS] = false
        }
    }

    /**
     * Mutes the audio if the asset requests it.
     */
    private fun muteIfRequested(videoAsset : NativeVideoAsset?) {
        val shouldMute : Boolean = videoAsset?.mShouldMute ?: false
        if (shouldMute) {
            mute()
        }
    }

    /**
     * Sets the media player with all the required attributes(surface, data source & audio attributes) to play the video.
     */
    private fun preparePlayer() {
        // With no URL or no surface this does nothing.
        if (videoUrl == null || surface == null) {
            return
        }

        if (mMediaPlayer == null) {
            mMediaPlayer = VideoPlayerView(context)
        }
        try {

            videoUrl?.let {
                mMediaPlayer?.setDataSource(it)
            }

            // Without an asset, only the data source is set and nothing plays.
            nativeVideoAsset?.let {
                val seekPos : Long = it.seekPos
                val currentVolume: Float = it.currentVolume
                // The surface, audio attributes, stored position and stored volume are all applied
                // before the controller is attached and playback may start.
                mMediaPlayer?.setSurface(surface)

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build()
                mMediaPlayer?.setAudioAttributes(audioAttributes)
                mMediaPlayer?.seekTo(seekPos)
                mMediaPlayer?.setVolume(currentVolume)

                attachMediaController()

                resumeOrAutoPlay()
            }
        } catch (ex: Exception) {
            // Any failure during setup leaves the player in the error state and is reported with
            // what = 1.
            mMediaPlayer?.currentState = VideoPlayerView.STATE_ERROR
            onVideoError(1, "Unknown error")
        }
    }

    private fun clearPlayerListener(){
        mMediaPlayer?.setVideoListener(null)
    }

    /**
     * Mutes playback.
     */
    private fun silence() {
        mMediaPlayer?.let {
            val silentVolume = 0f
            it.setVolume(silentVolume)
            // The volume is kept on the asset so preparePlayer applies it again when a new surface
            // appears.
            nativeVideoAsset?.currentVolume = silentVolume
        }
    }

    /**
     * Unmutes playback.
     */
    private fun restoreVolume() {
        mMediaPlayer?.let {
            // Unmuting always restores full volume, not the level used before muting.
            val unmuteVolume = 1.0f
            it.setVolume(unmuteVolume)
            nativeVideoAsset?.currentVolume = unmuteVolume
        }
    }

    /**
     * Attaches this view to the media controller and enables the controller when the player is ready.
     */
    private fun attachMediaController() {
        val mediaController = mediaController
        if (mMediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this)
            // The controller stays disabled while the state is STATE_ERROR, STATE_IDLE or
            // STATE_PREPARING. onSizeChanged enables it later.
            mediaController.isEnabled = isPlayerReady()
        }
    }

    /**
     * Sets a quartile completed listener , which can be triggered every time a quartile is hit.
     *
     * @param quartileCompletedListener a listener instance which when trigger does reporting of the quartile.
     */
    fun setQuartileCompletionListener(quartileCompletedListener: QuartileListener) {
        mQuartileCompletedListener = quartileCompletedListener
    }

    /**
     * Sets the playback event listener , which can be triggered every time a playback event happens like video start /
     * pause / resume.
     *
     * @param playbackEventListener a listener instance used to report playback event.
     */
    fun setPlaybackEventListener(playbackEventListener: PlaybackEventListener?) {
        mPlaybackEventListener = playbackEventListener
    }

    internal fun loadVideo(videoAsset: NativeVideoAsset, cacheListener : NativeVideoAsset.ReadyListener, nativeAssetListener: NativeBaseAsset.Listener?) {
        // A fresh player is created on every load.
        mMediaPlayer = VideoPlayerView(context)
        this.nativeVideoAsset = videoAsset
        assetListener = nativeAssetListener

        videoUrl = videoAsset.videoDescriptor?.mediaUrl
        // A missing descriptor gives a duration of 0.
        val duration = videoAsset.videoDescriptor?.duration ?: 0L
        try {
            videoUrl?.let { url ->
                scope.launch {
                    mMediaPlayer?.setDataSource(url)
                    mMediaPlayer?.cacheVideo(duration , cacheListener)
                }
            }
        } catch (e: IOException) {
            mMediaPlayer?.currentState = VideoPlayerView.STATE_ERROR
        }
    }

    fun prepareMediaPlayer (){
        if (videoUrl != null) {
            mMediaPlayer?.let {
                it.attachPlayer()
                // Registering this view as videoListener is what routes size, completion, pause
                // and error callbacks here.
                it.setVideoListener(this)
                mMediaPlayer?.player?.prepare()
            }
        }
    }
    /**
     * Initializes the required configurations to start video playback and registers the surface texture listener.
     *
     * @param videoAsset the video asset to be played.
     */
    internal fun initialize(videoAsset: NativeVideoAsset) {
        // Clearing the size makes onMeasure fall back to default sizing until the new video
        // reports its size.
        videoWidth = 0
        videoHeight = 0
        this.nativeVideoAsset = videoAsset
        progressHandler = ProgressHandler(this)
        surfaceTextureListener = textureListener
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    /**
     * Destroys the current native ad assets.
     */
    fun destroy() {
        try {
            // prepareExit stops the progress loop and releases the player before the Surface is
            // released. If a step throws, the listeners after it stay set.
            prepareExit()
            surface?.release()
            assetListener = null
            mQuartileCompletedListener = null
            mediaErrorListener = null
            surfaceTextureListener = null
            mPlaybackEventListener = null
        } catch (ex: Exception) {
            Logger.iLog(
                Companion.logTag,
                "SDK encountered unexpected error in destroying video view; ${ex.message}"
            )
        }
    }

    /**
     * Gets the media player state.
     *
     * @return player state is returned.
     */
    val state: Int
        get() = mMediaPlayer?.currentState ?: VideoPlayerView.STATE_IDLE

    /**
     * Measure the view and its content to determine the measured width and the measured height.
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            // Until a video size is known, both sizes are 0 and getDefaultSize decides alone.
            var width = getDefaultSize(videoWidth, widthMeasureSpec)
            var height = getDefaultSize(videoHeight, heightMeasureSpec)
            if (videoWidth > 0 && videoHeight > 0) {
                val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
                val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
                val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
                val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)
                if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                    width = widthSpecSize
                    height = heightSpecSize
                    // This scales up the side that falls short so the view covers the whole exact
                    // box. For 1920x1080 video in a 1000x1000 box, 1920*1000 > 1000*1080, so the
                    // width becomes 1000*1920/1080 = 1777 and the height stays 1000.
                    if (videoWidth * height < width * videoHeight) {
                        height = width * videoHeight / videoWidth
                    } else if (videoWidth * height > width * videoHeight) {
                        width = height * videoWidth / videoHeight
                    }
                } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                    width = widthSpecSize
                    height = width * videoHeight / videoWidth
                    if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                        height = heightSpecSize
                    }
                } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                    height = heightSpecSize
                    width = height * videoWidth / videoHeight
                    if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize
                    }
                } else {
                    width = videoWidth
                    height = videoHeight
                    if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                        height = heightSpecSize
                        width = height * videoWidth / videoHeight
                    }
                    if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize
                        height = width * videoHeight / videoWidth
                    }
                }
            }
            setMeasuredDimension(width, height)
        } catch (ex: Exception) {
            Logger.iLog(
                Companion.logTag,
                "SDK encountered unexpected error in handling the onMeasure event; ${ex.message}"
            )
        }
    }

    /**
     * Is player ready for engagement with controls.
     *
     * @return true if ready else false.
     */
    fun isPlayerReady(): Boolean {
        val player = mMediaPlayer
        // STATE_ERROR, STATE_IDLE and STATE_PREPARING count as not ready. duration,
        // currentPosition, seeking, play and pause all depend on this check.
        return (player != null && player.currentState != VideoPlayerView.STATE_ERROR
                && player.currentState != VideoPlayerView.STATE_IDLE && player.currentState != VideoPlayerView.STATE_PREPARING)
    }

    /**
     * Resumes or autoplays video.
     */
    internal fun resumeOrAutoPlay() {
        nativeVideoAsset?.let {
                val shouldAutoPlay: Boolean = it.shouldAutoPlay
                val userTriggeredPause: Boolean = it.userTriggeredPause
                // The controller is shown unless completion has been signalled.
                if (it.assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] != true) {
                    mediaController?.show()
                }
                // A started asset resumes unless the user paused it. An unstarted asset plays only
                // when autoplay is set.
                if (it.videoStarted) {
                    it.let { mediaController?.updatePauseIcon() }
                    it.let { mediaController?.restoreMuteState() }
                    if (!userTriggeredPause) {
                        play()
                    }
                } else if (shouldAutoPlay) {
                    play()
                }
        }
    }

    /**
     * Method to pause playback.
     */
    internal fun pause() {
        val player = mMediaPlayer
        if (isPlayerReady() && player != null) {
            if (player.isPlaying()) {
                player.pausePlayback()
                player.currentState = VideoPlayerView.STATE_PAUSED
                mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_PAUSE)
            }
        }
    }

    /**
     * Method to start playback. Playback only starts when the player is ready and the screen is on; the last known
     * position of the asset is restored before playing.
     */
    internal fun play() {
        val videoAsset = nativeVideoAsset ?: return
        var isScreenOn: Boolean
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isScreenOn is used below API 20, and isInteractive from then on. Playback never starts
        // while the screen is off.
        isScreenOn = if (Build.VERSION.SDK_INT < 20) {
            powerManager.isScreenOn
        } else {
            powerManager.isInteractive
        }
        val player = mMediaPlayer
        if (isPlayerReady() && isScreenOn && player != null) {
            if (!player.isPlaying()) {
                // Restores the stored position, which onVideoPaused and handleCompletion keep up
                // to date.
                seekTo(videoAsset.seekPos)
                muteIfRequested(videoAsset)
                player.play()
                player.currentState = VideoPlayerView.STATE_PLAYING
                progressHandler?.let {
                    // Only start the loop when none is pending; otherwise two progress loops would
                    // run and double the polling.
                    if (!it.hasMessages(ProgressHandler.MSG_PROGRESS)) {
                        it.sendEmptyMessage(ProgressHandler.MSG_PROGRESS)
                    }
                }
                // START fires only on the first play of the asset. RESUME fires on later plays
                // unless Q4 has completed, so replaying after the end reports neither.
                if (!videoAsset.videoStarted) {
                    mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_START)
                } else if (!(videoAsset
                        .assetState[KEY_DID_COMPLETE_Q4] as Boolean)
                ) { // not resume after complete
                    mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_RESUME)
                }
                videoAsset.videoStarted = true
            }
        }
    }

    /**
     * Gets the duration of the media, or -1 if the player is not ready.
     *
     * @return duration of the media.
     */
    val duration: Long
        get() = if (isPlayerReady()) mMediaPlayer?.getDuration() ?: 0 else -1

    /**
     * Gets current play back position.
     *
     * @return current playback position.
     */
    val currentPosition: Long
        get() = if (isPlayerReady()) mMediaPlayer?.getCurrentPosition() ?: 0 else 0

    /**
     * Seeks to a specified time position.
     *
     * @param msec The offset in milliseconds from the start to seek to.
     */
    fun seekTo(msec : Long) {
        if (isPlayerReady()) {
            mMediaPlayer?.let { it.seekTo(msec) }
        }
    }

    /**
     * Is Video playing.
     *
     * @return true if video is playing else false.
     */
    fun isVideoPlaying(): Boolean {
        return if (isPlayerReady()) {
            mMediaPlayer?.let { it.isPlaying() } ?: false
        } else false
    }

    /**
     * Marks the player as prepared, enables the media controller, stores the video size and notifies the asset
     * listener.
     *
     * @param width  the width of the video.
     * @param height the height of the video.
     */
    override fun onSizeChanged(width: Int, height: Int) {
        val player = mMediaPlayer ?: return
        val firstReady = !isPlayerReady()
        // Moves the player to STATE_PREPARED, which isPlayerReady accepts, then notifies the asset
        // listener with ASSET_MEDIA.
        player.currentState = VideoPlayerView.STATE_PREPARED
        mediaController?.isEnabled = true
        videoWidth = width
        videoHeight = height
        assetListener?.onAssetLoaded(RenderingConstants.AssetType.ASSET_MEDIA)
        // On the first readiness the setup runs again, so a surface that appeared before the
        // player was attached reaches it and autoplay starts.
        if (firstReady) preparePlayer()
    }

    /**
     * Called to indicate the video size. The video size (width and height) could be 0 if there was no video, no display
     * surface was set, or the value was not determined yet.
     *
     * @param width        the width of the video.
     * @param height       the height of the video.
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        // A 0 size means the size is unknown, so no relayout is requested for it.
        if (width != 0 && height != 0) {
            requestLayout()
        }
    }

    /**
     * Called once media is done playing.
     */
    override fun onVideoCompleted() {
        try {
            handleCompletion()
        } catch (ex: Exception) {
            Logger.iLog(
                Companion.logTag,
                "SDK encountered unexpected error in handling the media playback complete event; ${ex.message}"
            )
        }
    }

    /**
     * Called in case of any error during playback.
     */
    override fun onVideoError(what: Int, extra: String) {
        Logger.iLog(Companion.logTag, "Media Play Error $extra")

        mediaErrorListener?.onMediaError(what)
        mMediaPlayer?.currentState = VideoPlayerView.STATE_ERROR
        mediaController?.hide()
    }

    /**
     * Captures the last position to make sure the video continues from its last known position.
     */
    override fun onVideoPaused() {
        // This is how the position survives pauses and surface loss: play() seeks back to it.
        nativeVideoAsset?.seekPos = currentPosition
    }

    /**
     * Forwards a change of volume to the playback event listener.
     */
    override fun onVolumeChanged(newVolume: Float) {
        mPlaybackEventListener?.onVolumeChanged(newVolume)
    }

    /**
     * Sets the current state of playback back to prepared.
     */
    private fun markStopped() {
        mMediaPlayer?.currentState = VideoPlayerView.STATE_PREPARED
    }

    private fun prepareExit() {
        if (mMediaPlayer != null) {
            // The progress loop is removed before the player is released, so no message polls a
            // released player.
            progressHandler?.removeMessages(ProgressHandler.MSG_PROGRESS)
            resetAssetState()
            clearPlayerListener()
            mMediaPlayer?.stopAndClear()
            mMediaPlayer?.release()
            Logger.iLog(Companion.logTag, "Media Player released")
            mMediaPlayer = null
        }
    }

    /**
     * Mutes audio.
     */
    internal fun mute() {
        if (mMediaPlayer != null) {
            silence()
        }
    }

    /**
     * Unmutes audio.
     */
    fun unmute() {
        if (mMediaPlayer != null) {
            restoreVolume()
        }
    }

    fun setMediaErrorListener(listener: MediaErrorListener?) {
        mediaErrorListener = listener
    }

    enum class Quartile(value: String) {
        Q1("Q1"), Q2("Q2"), Q3("Q3"), Q4("Q4");
    }

    /**
     * Listener which reports quartile completed event.
     */
    fun interface QuartileListener {
        fun onQuartileCompleted(quartileCompleted: Quartile)
    }

    /**
     * Listener which reports media playback error.
     */
    fun interface MediaErrorListener {
        fun onMediaError(what: Int)
    }

    /**
     * Listener which reports playback events and volume changes.
     */
    interface PlaybackEventListener {
        enum class PlaybackEvent(value: String) {
            PLAYBACK_EVENT_START("start"), PLAYBACK_EVENT_PAUSE("pause"), PLAYBACK_EVENT_RESUME("resume"),PLAYBACK_EVENT_COMPLETED("completed");
        }

        fun onPlaybackEvent(playbackEvent: PlaybackEvent)
        fun onVolumeChanged(newVolume : Float)
    }

    /**
     * Handler which sets a delayed message to check playback progress and report accordingly.
     */
    class ProgressHandler(videoView: VideoView) : Handler (Looper.getMainLooper()){
        /**
         * A weak reference, so pending messages on the main looper do not keep the view alive.
         */
        private val videoRef: WeakReference<VideoView>

        override fun handleMessage(msg: Message) {
            val videoView = videoRef.get()
            if (videoView != null) {
                if (msg.what == MSG_PROGRESS) {
                    val duration = videoView.duration
                    val currentPosition = videoView.currentPosition
                    val videoAsset =  videoView.nativeVideoAsset
                    // duration is -1 and currentPosition is 0 while the player is not ready, so
                    // all reporting is skipped until playback has a position.
                    if (duration != -1L && currentPosition != 0L && videoAsset != null) {

                        val progressTracker = videoAsset.progressTracker
                        if (!(videoAsset.assetState[KEY_DID_COMPLETE_PROGRESS] as Boolean) && progressTracker != null) {
                            // Long.MIN_VALUE marks "no duration threshold". In that case progress
                            // is tracked only when a percentage threshold is set.
                            if (progressTracker.durationThreshold == Long.MIN_VALUE) {
                                if (progressTracker.percentageThreshold != Double.MIN_VALUE
                                ) {
                                    trackProgress(currentPosition, duration, videoAsset)
                                }
                            } else {
                                trackProgress(currentPosition, duration, videoAsset)
                            }
                        }
                        // Comparing 4*pos against duration avoids integer-division rounding. For
                        // 30000 ms, Q1 fires at 7500, Q2 at 15000 and Q3 at 22500 (4*22500 =
                        // 3*30000). Each flag makes its quartile fire once until resetAssetState
                        // clears it.
                        if (!(videoAsset.assetState[KEY_DID_COMPLETE_Q1] as Boolean) && 4
                                .times(currentPosition)
                                .minus(duration) >= 0
                        ) {
                            videoAsset.assetState[KEY_DID_COMPLETE_Q1] = true
                            videoView.mQuartileCompletedListener?.onQuartileCompleted(Quartile.Q1)
                        }
                        if (!(videoAsset.assetState[KEY_DID_COMPLETE_Q2] as Boolean) && 2
                                .times(currentPosition)
                                .minus(duration) >= 0
                        ) {
                            videoAsset.assetState[KEY_DID_COMPLETE_Q2] = true
                            videoView.mQuartileCompletedListener?.onQuartileCompleted(Quartile.Q2)
                        }

                        if (!(videoAsset.assetState[KEY_DID_COMPLETE_Q3] as Boolean) && 4
                                .times(currentPosition)
                                .minus(3.times(duration)) >= 0
                        ) {
                            videoAsset.assetState[KEY_DID_COMPLETE_Q3] = true
                            videoView.mQuartileCompletedListener?.onQuartileCompleted(Quartile.Q3)
                        }
                    }
                    // The loop reschedules itself every second for as long as the view is
                    // reachable, even when nothing was reported. It ends only through
                    // removeMessages or once the view is collected.
                    sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_INTERVAL_MS.toLong())
                }
            }
            super.handleMessage(msg)
        }

        private fun trackProgress(
            currentPosition: Long,
            mediaDuration: Long,
            videoAsset: NativeVideoAsset
        ) {
            val progressTracker = videoAsset.progressTracker
            var tracked = false
            if (progressTracker != null) {
                when (progressTracker.type) {
                    VideoProgressTracker.ProgressType.PERCENTAGE -> {
                        // Integer division happens before the conversion, so progress moves in
                        // whole percent. For 2999 ms of 10000 ms this gives 29.0, so a 29.5
                        // threshold is first met at 30.
                        val videoProgress = currentPosition.times(100).div(mediaDuration).toDouble()
                        if (videoProgress >= progressTracker.percentageThreshold) {
                            tracked = true
                            progressTracker.fire(videoAsset.getMacroMapForTrackers())
                        }
                    }

                    VideoProgressTracker.ProgressType.DURATION -> {
                        if (currentPosition >= progressTracker.durationThreshold) {
                            tracked = true
                            progressTracker.fire(videoAsset.getMacroMapForTrackers())
                        }

                    }
                }
                // The flag stays false until the tracker fires. After that the handler stops
                // calling trackProgress.
                videoAsset.assetState[KEY_DID_COMPLETE_PROGRESS] = tracked
            }
        }

        companion object {
            const val PROGRESS_INTERVAL_MS = 1000
            const val MSG_PROGRESS = 1
        }

        init {
            videoRef = WeakReference(videoView)
        }

    }

    private val viewCache : MutableMap<Int, View> = mutableMapOf()

    fun clearCachedViews() {
        this.viewCache.clear()
    }

    fun findCachedView(id : Int) : View? {
        // Only non-null lookups are cached. Cached entries stay until clearCachedViews, even if
        // the hierarchy changes.
        return viewCache[id] ?: findViewById<View>(id).also { view ->
            if (view != null) {
                viewCache[id] = view
            }
        }
    }

    companion object {
        private val logTag = VideoView::class.simpleName!!
    }
}
