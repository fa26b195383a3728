/*
 * Turns a VAST XML payload into a playable native video asset and swaps in a companion image when
 * playback ends. load parses the XML with VastProcessor, copies trackers and player settings
 * through initInfo and loads the video into a VideoContainerView. render must come after load,
 * since it places that container inside the BellalinMediaView. While the container is attached, an
 * ActivityTracker and a main-looper polling loop run; the loop pauses or resumes playback
 * according to how much of the view is on screen. Playback and quartile callbacks fire VAST
 * trackers with macro maps built by getMacroMapForTrackers, and flags in assetState gate the
 * trackers.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.rendering.ActivityTracker
import ai.bellalin.rendering.CompanionAd
import ai.bellalin.rendering.CompanionAdSelector
import ai.bellalin.rendering.MeasurementResource
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.Tracker
import ai.bellalin.rendering.Tracker.EventType
import ai.bellalin.rendering.VastAdData
import ai.bellalin.rendering.VastCallback
import ai.bellalin.rendering.VastError
import ai.bellalin.rendering.VastProcessor
import ai.bellalin.rendering.VastResolver
import ai.bellalin.rendering.VastResponse
import ai.bellalin.rendering.VerificationEvent
import ai.bellalin.rendering.VideoContainerView
import ai.bellalin.rendering.VideoProgressTracker
import ai.bellalin.rendering.VideoView
import ai.bellalin.rendering.VideoView.PlaybackEventListener.PlaybackEvent
import ai.bellalin.rendering.VideoView.Quartile

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.webkit.URLUtil
import android.widget.ImageView

import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

/**
 * Instance state is shared by the VAST callback, the view listeners and a runnable on the
 * main-looper handler, so each of these reads and writes the same fields.
 */
@KeepFieldsAndConstructors
internal class NativeVideoAsset : NativeBaseAsset() {

    /**
     * Raw VAST markup; when it is null, load skips parsing and reports an MES-101 drop reason
     * instead.
     */
    private var vastXml: String? = null
    /**
     * Set from the parse result in load; it supplies the click-through URL, trackers, duration,
     * media URL and companions.
     */
    @IgnoreField
    var videoDescriptor: VastAdData? = null
    /**
     * Read only by initInfo; when it or its fields are null, mute and autoplay both default to
     * false.
     */
    private var videoPlayerControls: VideoPlayerControls? = null
    @IgnoreField
    private var clickThroughUrl: String? = null

    /* Companion Info */
    @IgnoreField
    var mShouldMute = false
    /**
     * Set by buildCompanionImageAssets only for a best-fit companion with a valid static URL;
     * while it is null, loadCompanionStatic does nothing.
     */
    @IgnoreField
    private var companionUrl: String? = null
    @IgnoreField
    private var companionClickThroughUrl: String? = null

    /**
     * Created in load and released by releaseVideoView or destroy; most methods do nothing once it
     * is null.
     */
    @IgnoreField
    private var mNativeVideoWrapper: VideoContainerView? = null

    // Listener for video asset callbacks.
    @IgnoreField
    var nativeVideoAssetListener: VideoAssetListener? = null
    /**
     * Kept as fields so recycle and destroy can drop them; prepareVideoView builds new ones on
     * each render.
     */
    @IgnoreField
    private var playbackEventListener: VideoView.PlaybackEventListener? = null
    @IgnoreField
    private var quartileCompletedListener: VideoView.QuartileListener? = null

    /**
     * Weak so the asset does not keep the context alive; when it has been collected, the tracker
     * start and stop calls are skipped.
     */
    @IgnoreField
    private var mContextRef: WeakReference<Context>? = null

    /**
     * container view ref
     */
    @IgnoreField
    private var nativeAdContainerRef: WeakReference<BellalinNativeAdContainer>? = null

    /**
     * Feeds the INVENTORY_STATE macro together with mShouldMute.
     */
    @IgnoreField
    var shouldAutoPlay = false

    /**
     * Flags under the companion-object keys; initInfo resets them all to false, and the completed
     * flag blocks both trackers from starting.
     */
    @IgnoreField
    var assetState: MutableMap<String, Any> = HashMap()

    @IgnoreField
    var videoStarted = false

    @IgnoreField
    var userTriggeredPause = false

    @IgnoreField
    var progressTracker: VideoProgressTracker? = null

    @IgnoreField
    override var impressionFired = false

    /**
     * Guards startNativeTracker against starting a second ActivityTracker while one is running.
     */
    @IgnoreField
    override var impressionTrackerRunning = false

    /**
     * Keeps startVideoVisibilityTracker from posting a second polling loop.
     */
    @IgnoreField
    var visibilityTrackerRunning = false

    /**
     * Each call appends the descriptor's trackers to mTrackers, creating the list if it is null;
     * it does not replace the existing entries.
     */
    private fun initInfo() {
        mShouldMute = videoPlayerControls?.muteByDefault?:false
        shouldAutoPlay = videoPlayerControls?.autoPlay?:false

        videoDescriptor?.let { vastCreativeResponse ->
            clickThroughUrl = vastCreativeResponse.clickThroughUrl
            val vastTrackers = vastCreativeResponse.trackers
            if (mTrackers == null) {
                mTrackers = ArrayList()
            }
            if (vastTrackers != null) {
                mTrackers?.addAll(vastTrackers)
            }
            // The progress tracker comes from the descriptor's vastExtension.
            progressTracker= vastCreativeResponse.vastExtension
        }
        assetState[KEY_DID_COMPLETE_Q1] = false
        assetState[KEY_DID_COMPLETE_Q2] = false
        assetState[KEY_DID_COMPLETE_Q3] = false
        assetState[KEY_DID_COMPLETE_Q4] = false
        assetState[KEY_DID_IMPRESSION_FIRE] = false
        assetState[KEY_MAP_VIEWABILITY_PARAMS] = HashMap<String, String>()
        assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] = false
        assetState[KEY_DID_Q4_FIRE] = false
        assetState[KEY_DID_COMPLETE_PROGRESS] = false
    }

    /**
     * Forwards the click only when the player reports ready, so a tap before preparation opens
     * nothing; the click trackers still fire in the caller.
     */
    private fun handleVideoClick(clickThroughUrl: String) {
        if (mNativeVideoWrapper?.videoView?.isPlayerReady() == true) {
            val clickModel = NativeOnClickModel()
            clickModel.url = clickThroughUrl
            clickModel.openMode = 2
            listener?.onNativeClick(clickModel)
        }
    }

    /**
     * Wires this asset into a fresh video view: quartile and playback events go first to
     * nativeVideoAssetListener, then to tracker handling.
     */
    private fun prepareVideoView(videoView: VideoView) {
        videoView.isClickable = false
        videoView.id = Int.MAX_VALUE
        videoView.initialize(this@NativeVideoAsset)

        quartileCompletedListener = object : VideoView.QuartileListener {
            override fun onQuartileCompleted(quartile: Quartile) {
                nativeVideoAssetListener?.onQuartileCompleted(quartile)
                handleQuartileTracking(quartile)
            }
        }
        videoView.setQuartileCompletionListener(quartileCompletedListener!!)

        // On start, the play trackers fire and a companion is chosen using the wrapper's current
        // size. On completion, both trackers stop before the companion image replaces the video.
        playbackEventListener = object : VideoView.PlaybackEventListener {
            override fun onPlaybackEvent(event: PlaybackEvent) {
                nativeVideoAssetListener?.onPlaybackEvent(event)
                when (event) {
                    PlaybackEvent.PLAYBACK_EVENT_START -> {
                        handleVideoPlayerTracking(Tracker.EventType.TRACKER_EVENT_TYPE_PLAY, null)
                        buildCompanionImageAssets()
                    }
                    PlaybackEvent.PLAYBACK_EVENT_COMPLETED -> {
                        stopNativeTracker()
                        stopVideoVisibilityTracker()
                        loadCompanionStatic()
                    }
                    else -> {
                    }
                }
            }

            override fun onVolumeChanged(volume: Float) {
                nativeVideoAssetListener?.onVolumeChanged(volume)
            }
        }
        videoView.setPlaybackEventListener(playbackEventListener!!)
        // A playback error is logged and reported through the error tracker with the
        // MEDIA_PLAY_ERROR code.
        videoView.setMediaErrorListener{ errorCode: Int ->
            Logger.log(
                2,
                TAG,
                "Error while playing media: $errorCode"
            )
            fireErrorTracker(VastError.MEDIA_PLAY_ERROR)
        }
    }

    /**
     * Destroys the player and drops the wrapper, so later visibility ticks and tracker starts find
     * nothing to act on.
     */
    private fun releaseVideoView() {
        mNativeVideoWrapper?.videoView?.destroy()
        mNativeVideoWrapper = null
        nativeVideoAssetListener = null
    }

    override fun onActivityStarted(context: Context) {
        // NO-OP
    }

    override fun onActivityStopped(context: Context) {

    }

    /**
     * Polling stops first so the checker cannot resume playback after the pause; a view already
     * marked invisible was paused by the checker.
     */
    override fun onActivityPaused(context: Context) {
        stopVideoVisibilityTracker()
        mNativeVideoWrapper?.videoView?.let {
            if (isVideoViewVisible) it.pause()
        }
    }

    /**
     * Polling restarts only for an attached wrapper, and playback resumes only if the last check
     * found the view visible.
     */
    override fun onActivityResumed(context: Context) {
        mNativeVideoWrapper?.let {
            if (it.isAttachedToWindow) startVideoVisibilityTracker()
        }
        mNativeVideoWrapper?.videoView?.let {
            if (isVideoViewVisible) it.resumeOrAutoPlay()
        }
    }

    override fun onActivityDestroyed(context: Context) {
    }

    /**
     * Drops only this asset's listener references; the next render's prepareVideoView installs new
     * ones.
     */
    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        playbackEventListener=null
        quartileCompletedListener=null
    }

    /**
     * Besides releasing the player and every listener, it calls cancel on vastProcessor before the
     * base class cleanup.
     */
    override fun destroy() {
        mNativeVideoWrapper?.videoView?.destroy()
        mNativeVideoWrapper = null
        nativeVideoAssetListener = null
        listener=null
        playbackEventListener=null
        quartileCompletedListener=null
        vastProcessor.cancel()
        super.destroy()
    }

    /**
     * Must run before render. The wrapper and listeners are stored first, then the VAST XML is
     * parsed; on success the video is loaded, otherwise the drop reason is reported.
     */
    fun load(
        context: Context,
        videoAssetListener: VideoAssetListener?,
        nativeAssetListener: NativeBaseAsset.Listener?
    ) {
        // Save context reference
        mContextRef = WeakReference(context)
        // Set up video container
        mNativeVideoWrapper = VideoContainerView(context)
        // Save listeners
        nativeVideoAssetListener = videoAssetListener
        listener = nativeAssetListener
        // Once the player signals readiness, its media player is prepared.
        val mPlayerReadyListener: ReadyListener = object : ReadyListener {
            override fun onPlayerReady() {
                mNativeVideoWrapper?.videoView?.prepareMediaPlayer()
            }
        }
        if(vastXml!=null){
            Logger.iLog(NativeAdRenderer.getTag(), "VAST Parsing")
            vastProcessor.parseVast(vastXml!!, object : VastCallback{
                override fun onVastResult(
                    success: Boolean,
                    vastResponse: VastResponse?,
                    vastError: String?
                ) {
                    if(success){
                        videoDescriptor = vastResponse
                        // A successful parse with a null response neither loads a video nor
                        // reports a drop reason.
                        if (videoDescriptor != null) {
                            initInfo()
                             // Load the video URL into the player
                            mNativeVideoWrapper?.videoView?.loadVideo(
                                this@NativeVideoAsset,
                                mPlayerReadyListener,
                                nativeAssetListener)
                        }
                    }else{
                        // A failed parse with no message is reported as "Undefined Error".
                        listener?.onDropReason(vastError?:"Undefined Error")
                    }
                }
            })
        }else {
            listener?.onDropReason(
                "MES-101,InvalidAssetUrl- $assetName"
            )
        }
    }

    /**
     * Only a BellalinMediaView under viewId is accepted; anything else is just logged.
     */
    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        viewId?.let {viewKey->
            val v=(nativeAdContainer as View).findViewById<View>(viewKey)
            when(v){
                is BellalinMediaView->{
                    nativeAdContainerRef = WeakReference(nativeAdContainer)
                    // Once the completion flag is set and a companion exists, the image is shown
                    // instead of reattaching the video.
                    if(assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] == true && companionUrl!=null){
                        loadCompanionStatic()
                    }else{
                        mNativeVideoWrapper?.let { mVideoContainerView->
                            v.removeAllViews()
                            // An already attached wrapper gets no attach callback, so both
                            // trackers are started here directly.
                            if(mVideoContainerView.isAttachedToWindow){
                                startNativeTracker()
                                startVideoVisibilityTracker()
                            }
                            mVideoContainerView.addOnAttachStateChangeListener(onAttachStateChangeListener)
                            prepareVideoView(mVideoContainerView.videoView)
                            v.addView(mVideoContainerView)
                            // The click-through runs first, then the click trackers fire with an
                            // empty macro map, whether or not the player was ready.
                            mVideoContainerView.videoView.setOnClickListener {
                                clickThroughUrl?.let(::handleVideoClick)
                                val mapMacro = HashMap<String, String>()
                                EventType.TRACKER_EVENT_TYPE_CLICK.takeIf {
                                    containsTrackersOfType(it)
                                }?.let { eventType ->
                                    invokeTrackersOfType(eventType,mapMacro)
                                }
                            }
                        }
                    }
                }
                else->{
                    Logger.log(
                        2,
                        NativeAdRenderer.getTag(),
                        "Invalid View for $assetName"
                    )
                }
            }
        }
    }

    /**
     * Returns early after an impression, while a tracker is running or after completion. The
     * running flag is set before the context and wrapper checks, so it stays true even when
     * neither exists, until stopNativeTracker clears it.
     */
    fun startNativeTracker() {
        if (impressionFired || impressionTrackerRunning || assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] == true){
            return
        }
        impressionTrackerRunning = true

        mContextRef?.get()?.let {ctr->
            mNativeVideoWrapper?.let {wrapper->
                nativeAdTracker = ActivityTracker(ActivityTracker.Type.VIDEO)
                nativeAdTracker!!.startTracking(ctr,
                    wrapper.videoView,
                    this@NativeVideoAsset
                )
            }
        }

    }

    /**
     * RENDER trackers fire with an empty macro map before the base class records the impression.
     */
    override fun recordImpression(view: View?) {
        EventType.TRACKER_EVENT_TYPE_RENDER.takeIf { containsTrackersOfType(it) }?.let { it ->
            invokeTrackersOfType(
                it,
                HashMap()
            )
        }
        super.recordImpression(view)
    }

    override fun stopNativeTracker() {
        // The flag is cleared even when the context is gone, so a later start can try again.
        impressionTrackerRunning = false
        mContextRef?.get()?.let {ctr->
            nativeAdTracker?.stopTracking(ctr,this)
        }
    }

    /********************Video Player Tracking****************/
    private val onAttachStateChangeListener = object : OnAttachStateChangeListener {
        // Attaching starts both the impression tracker and visibility polling.
        override fun onViewAttachedToWindow(v: View?) {
            startNativeTracker()
            startVideoVisibilityTracker()
        }

        override fun onViewDetachedFromWindow(v: View?) {
            // Marking the view invisible makes onActivityResumed skip resumeOrAutoPlay until a
            // visibility check finds the view on screen.
            isVideoViewVisible = false
            stopNativeTracker()
            stopVideoVisibilityTracker()
        }
    }

    /**
     * Read from the RENDER config when the object is built; it supplies pollingInterval and
     * minPercentageToPlay.
     */
    @IgnoreField
    private var videoViewability: RenderConfig.VideoViewability = (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).videoViewabilityConfig

    /**
     * Starts true; it becomes false on detach or on a failed visibility check.
     */
    @IgnoreField
    private var isVideoViewVisible = true
    /**
     * Polling is posted on and removed from this handler alone, so clearing it stops the loop.
     */
    private val videoVisibilityHandler = Handler(Looper.getMainLooper())

    private val videoViewVisibilityChecker = Runnable { trackVideoViewVisibility() }

    /**
     * While out of range, pause is called on every tick; resume happens only on the change back to
     * visible. The runnable reposts itself even when the wrapper is null, so only
     * stopVideoVisibilityTracker ends the loop.
     */
    private fun trackVideoViewVisibility() {
        mNativeVideoWrapper?.let {
            if (!isVideoViewInVisibleRange(it)) {
                it.videoView.pause()
                isVideoViewVisible = false
            } else if (!isVideoViewVisible) {
                isVideoViewVisible = true
                it.videoView.resumeOrAutoPlay()
            }
        }
        videoVisibilityHandler.postDelayed(
            videoViewVisibilityChecker, videoViewability.pollingInterval
        )
    }

    /**
     * Example: measured 1000x500 gives a size of 500000, and a visible 1000x250 gives 250000; with
     * a 50 percent minimum, 100*250000 >= 500000*50, so the result is true. Long math avoids Int
     * overflow, and a zero size or a view not on screen gives false.
     */
    private fun isVideoViewInVisibleRange(view: View): Boolean {
        val rect = Rect()
        if (view.getGlobalVisibleRect(rect)) {
            val visibleArea = rect.height().toLong() * rect.width()
            val size = view.measuredWidth.toLong() * view.measuredHeight
            if (size > 0) {
                return 100 * visibleArea >= size * videoViewability.minPercentageToPlay
            }
        }
        return false
    }

    /**
     * Each quartile fires its tracker type with a fresh macro map, without first checking that
     * such trackers exist.
     */
    private fun handleQuartileTracking(quartile: Quartile) {
        when (quartile) {
            Quartile.Q1 -> invokeTrackersOfType(Tracker.EventType.TRACKER_EVENT_TYPE_Q1,getMacroMapForTrackers())
            Quartile.Q2 -> invokeTrackersOfType(Tracker.EventType.TRACKER_EVENT_TYPE_Q2,getMacroMapForTrackers())
            Quartile.Q3 -> invokeTrackersOfType(Tracker.EventType.TRACKER_EVENT_TYPE_Q3,getMacroMapForTrackers())
            Quartile.Q4 -> invokeTrackersOfType(Tracker.EventType.TRACKER_EVENT_TYPE_Q4,getMacroMapForTrackers())
            else -> {
            }
        }
    }

    /**
     * Method to load companion static.
     */
    private fun loadCompanionStatic() {
        // Container ctr should not be null
        val nativeContainer: BellalinNativeAdContainer = nativeAdContainerRef?.get() ?: return
        // Returning here before the release leaves the video in place when there is no companion.
        companionUrl?:return
        // The player is destroyed before the image view takes its place in the media view.
        releaseVideoView()
        nativeContainer as View
        // Create new Image View
        val compView = ImageView(nativeContainer.context)
        // Picasso fills the image asynchronously, so the view is added before the bitmap arrives.
        Picasso.get().load(companionUrl!!).into(compView)
        // Get media view
        val mediaView: BellalinMediaView? =
            nativeContainer.findViewById(nativeContainer.mediaViewId!!)
        // Add companion clicks
        handleCompanionTrackers(compView)
        // Remove views from media container and add companion image view
        mediaView?.removeAllViews()
        mediaView?.addView(compView)
    }

    /**
     * Creative-view trackers fire when the companion attaches, and the listener removes itself on
     * the first detach. A click opens the companion click-through, then fires the companion click
     * trackers.
     */
    private fun handleCompanionTrackers(companionView: View) {
        // Handle companion creative views
        if(containsTrackersOfType(EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW)){
            companionView.addOnAttachStateChangeListener(object : OnAttachStateChangeListener{
                override fun onViewAttachedToWindow(v: View?) {
                    invokeTrackersOfType(EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW,null)
                }

                override fun onViewDetachedFromWindow(v: View?) {
                    companionView.removeOnAttachStateChangeListener(this)
                }

            })
        }
        companionView.setOnClickListener {
            // Handle click through url first
            companionClickThroughUrl?.let{cUrl->
                val clickModel = NativeOnClickModel()
                clickModel.url = cUrl
                clickModel.openMode = 2
                listener?.onNativeClick(clickModel)
            }
            // Handle companion click for companion tracking
            EventType.TRACKER_EVENT_TYPE_COMPANION_CLICK.takeIf { containsTrackersOfType(it) }?.let {
                invokeTrackersOfType(it,null)
            }
        }
    }

    /**
     * Base macros are built first, so an entry passed by the caller overrides one with the same
     * key.
     */
    fun handleVideoPlayerTracking(
        eventType: EventType,
        macroSubstitution: Map<String, String>?
    ) {
        if (containsTrackersOfType(eventType)) {
            val macroMapForTrackers = getMacroMapForTrackers()
            macroSubstitution?.let {
                macroMapForTrackers.putAll(it)
            }
            invokeTrackersOfType(eventType,macroMapForTrackers)
        }
    }

    /**
     * Fires the error trackers with the [ERRORCODE] macro set to the NO_BEST_FIT_COMPANION code.
     */
    private fun fireTrackersForNoBestFitCompanion() {
        val macroMap: MutableMap<String, String> = LinkedHashMap()
        macroMap["[ERRORCODE]"] = VastError.NO_BEST_FIT_COMPANION.code.toString()
        invokeTrackersOfType(EventType.TRACKER_EVENT_TYPE_ERROR,macroMap)
    }

    @IgnoreField
    private val vastProcessor = VastProcessor()

    /**
     * This will be used only when VAST companions exists,
     */
    private fun buildCompanionImageAssets() {
        // Runs on every playback start, so each repeated start appends the companion trackers to
        // mTrackers again.
        val descriptor = videoDescriptor?:return
        mNativeVideoWrapper?:return
        val  best= CompanionAdSelector.getBestFitCompanion(
            mNativeVideoWrapper!!.width.toDouble(),
            mNativeVideoWrapper!!.height,
            descriptor
        )

        // First image resource with a valid URL
        val companionResource = best?.getResourcesByType(CompanionAd.CreativeResource.CreativeType.STATIC)?.firstOrNull { URLUtil.isValidUrl(it.content) }
        // Both a best-fit companion and a static resource with a valid URL are needed; otherwise
        // the error fires only when the descriptor lists at least one companion.
        if (best != null && companionResource != null) {
            descriptor.companionAd = best
            companionUrl = companionResource.content
            companionClickThroughUrl = best.clickThroughUrl
            if (mTrackers == null) {
                mTrackers = ArrayList()
            }
            mTrackers!!.addAll(
                best.getTrackersByType(EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW)
            )
            // The companion's click trackers join too; they fire when the companion is clicked.
            mTrackers!!.addAll(best.getTrackersByType(EventType.TRACKER_EVENT_TYPE_COMPANION_CLICK))
        }else{
            //no best fit
            descriptor.companions?.let {
                if (it.isNotEmpty()) fireTrackersForNoBestFitCompanion()
            }
        }

    }

    /**
     * Passed to loadVideo in load; the callback prepares the media player.
     */
    interface ReadyListener {
        /**
         * Interface to get notified when player is ready.
         */
        fun onPlayerReady()
    }

    /**
     * Receives quartile, playback and volume events before the asset handles them itself.
     */
    interface VideoAssetListener {
        fun onQuartileCompleted(quartile: Quartile)
        fun onPlaybackEvent(event: PlaybackEvent)

        /**
         * Volume changed event callback for Video Player
         */
        fun onVolumeChanged(volume: Float)
    }

    /**
     * The first check is posted immediately and then reposts itself; nothing happens after
     * completion.
     */
    fun startVideoVisibilityTracker() {
        if (visibilityTrackerRunning) return
        if (assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] == true) return
        visibilityTrackerRunning = true
        videoVisibilityHandler.post(videoViewVisibilityChecker)
    }

    fun stopVideoVisibilityTracker() {
        visibilityTrackerRunning = false
        // A null token removes every callback and message posted on this handler.
        videoVisibilityHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns a new map on each call. Example: with autoplay and mute on and currentVolume at 0f,
     * it holds PLAYER_CAPABILITIES "mute,autoplay", CLICK_TYPE "1", INVENTORY_STATE "mautoplayed"
     * and PLAYER_STATE "muted", plus ASSET_URI when a media URL exists.
     */
    fun getMacroMapForTrackers(): HashMap<String, String> {
        val macroSubstitution: HashMap<String, String> = HashMap()
        macroSubstitution[VastResolver.VastMacro.PLAYER_CAPABILITIES.macroName] = "mute,autoplay"
        macroSubstitution[VastResolver.VastMacro.CLICK_TYPE.macroName] = "1"
        var inventoryState = ""
        // Autoplay with mute gives "mautoplayed", autoplay without mute gives "autoplayed", and
        // without autoplay the macro is omitted.
        if (shouldAutoPlay && mShouldMute) {
            inventoryState = "mautoplayed"
        } else if (shouldAutoPlay && mShouldMute != true) {
            inventoryState = "autoplayed"
        }
        if (inventoryState.isNotEmpty()) {
            macroSubstitution[VastResolver.VastMacro.INVENTORY_STATE.macroName] = inventoryState
        }
        val playerState = if (currentVolume == 0f) "muted" else ""
        if (playerState.isNotEmpty()) {
            macroSubstitution[VastResolver.VastMacro.PLAYER_STATE.macroName] = playerState
        }
        videoDescriptor?.mediaUrl?.let {
            macroSubstitution[VastResolver.VastMacro.ASSET_URI.macroName] = it
        }

        return macroSubstitution
    }

    @IgnoreField
    var seekPos: Long = 0
    /**
     * Only exactly 0f produces the "muted" player state.
     */
    @IgnoreField
    var currentVolume = 1f

    /**
     * Collects OMID trackers that are VerificationEvent instances into measurement resources; the
     * list is empty when mTrackers is null or no such trackers exist.
     */
    fun getOMSDKMeasurementResourcesFromVast(): ArrayList<MeasurementResource> {
        val verificationScriptsList = ArrayList<MeasurementResource>()
        var measurementResource: MeasurementResource
        mTrackers?.let { trackers ->
            val verificationResources: MutableList<Tracker> = ArrayList()
            trackers.forEach {
                if(it.eventType == EventType.TRACKER_EVENT_TYPE_OMID){
                    verificationResources.add(it)
                }
            }
            for (tracker in verificationResources) {
                if (tracker is VerificationEvent) {
                    measurementResource = MeasurementResource()
                    measurementResource.url = tracker.url
                    measurementResource.vendorKey = tracker.vendorKey
                    measurementResource.parameters = tracker.verificationParams
                    verificationScriptsList.add(measurementResource)
                }
            }
        }
        return verificationScriptsList
    }

    /**
     * Gives 0 when no descriptor has been parsed.
     */
    fun getDuration(): Long {
        return videoDescriptor?.duration ?: 0L
    }

    fun getMediaVolume(): Float {
        // Gives 0 when the wrapper, video view or media player is missing.
        return mNativeVideoWrapper?.videoView?.mMediaPlayer?.getVolume() ?: 0.0f
    }
    /**
     * The keys index assetState; TAG labels the media error log entries.
     */
    companion object {
        private val TAG: String = NativeVideoAsset::class.simpleName!!

        const val KEY_DID_COMPLETE_Q1: String = "didCompleteQ1"
        const val KEY_DID_COMPLETE_Q2: String = "didCompleteQ2"
        const val KEY_DID_COMPLETE_Q3: String = "didCompleteQ3"
        const val KEY_DID_COMPLETE_Q4: String = "didCompleteQ4"
        const val KEY_DID_IMPRESSION_FIRE: String = "didImpressionFire"
        const val KEY_DID_Q4_FIRE: String = "didQ4Fire"
        const val KEY_DID_COMPLETE_PROGRESS: String = "didCompleteProgress"
        const val KEY_MAP_VIEWABILITY_PARAMS: String = "mapViewabilityParams"
        const val KEY_DID_SIGNAL_VIDEO_COMPLETED: String = "didSignalVideoCompleted"
    }
}
