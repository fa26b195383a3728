/*
 * Shows an HTML ad in a WebView and serves the MRAID calls the page makes through a JavaScript
 * bridge named sdkController. Bridge calls arrive on a WebView thread, and runBlocking holds that
 * thread while the work runs on this view's main-thread coroutine scope. Expand, resize, close and
 * load steps go through a state machine, and each state change is broadcast back to the page as a
 * stateChange event. Attaching to a window starts impression tracking and, when the meta info
 * enables it, OM SDK viewability; the first impression ends impression tracking, and detach or
 * destroy stops both trackers. The full-screen activity and the parent are held through weak
 * references.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.rendering.AdContainer.MarkupType
import ai.bellalin.rendering.AdContainer.PlacementType
import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import ai.bellalin.rendering.models.OMSDKInfo
import ai.bellalin.rendering.models.Viewability
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

/**
 * Takes its context from AppContextHolder.currentContext() with a non-null assertion, so building
 * the view throws when no current context is set.
 */
internal class BellalinRenderView(
    override val placementType: PlacementType,
    val renderingMetaInfo: RenderingMetaInfo,
    private var adEventListener: AdEventCallback?
) : WebView(AppContextHolder.currentContext()!!), AdContainer, RenderEventListener {

    /**
     * Atomic because showAdAsync and loadFailedAsync both use getAndSet on it. It is never reset,
     * so a view reports at most one load outcome.
     */
    private var adStatusSet = AtomicBoolean(false)
    /**
     * Set once by trackImpression. It also keeps startViewabilityTracking from creating a new
     * impression tracker when the view is attached again.
     */
    private var impressionFired = false
    /**
     * Kept so that a screen-on event in onScreenStateChanged does not bring back focus while the
     * window itself has lost focus.
     */
    private var windowFocusLost = false
    /**
     * Time of the last intercepted touch on the elapsedRealtime clock, in milliseconds; -1 means
     * no touch has been seen yet.
     */
    private var lastTouchTime: Long = -1
    val mRenderConfig: RenderConfig
    val adFormat: AdFormat
    internal lateinit var callToActionHandler: CallToActionHandler
    /**
     * Read from the fraud detection settings for this ad format and compared with elapsedRealtime
     * differences by isWithinTouchReset, so it is in milliseconds.
     */
    private val touchResetTime: Long

    private var omsdkInfo: OMSDKInfo? = null
    private var displayTracker: ContextImpressionTracker? = null
    private var viewabilityTracker: HtmlViewabilityService? = null
    /**
     * AVAILABLE is the machine's starting state, and broadcastStateChange never announces it to
     * the page.
     */
    private val statesNotBroadcast = listOf(AdState.AVAILABLE)
    val mStateMachine: StateMachine<AdState, AdAction>
    /**
     * Dispatchers.Main.immediate runs a launched block at once when the caller is already on the
     * main thread, and posts it to the main thread otherwise.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    /**
     * Zero size until the page calls setResizeProperties. resize() passes whatever is stored here
     * to the resize controller.
     */
    var mResizeProperties = ResizeProperties(0, 0, 0, 0, "top-right", true)
    /**
     * Assigned in init to the screen size converted to pixels, with custom close off.
     */
    var mExpandProperties: ExpandProperties
    var mOrientationProperties =
        OrientationProperties(true, "none", "right")
    private lateinit var resizeController: ResizeController
    private lateinit var expandController: ExpandableRenderView
    /**
     * Set on the copy that an expand with a URL shows full screen. performExpandedOps then sends
     * listener events to this view instead of the copy.
     */
    private var originalRenderView: BellalinRenderView? = null
    var mIsAdActive = false
    var mIsViewable = false
    /**
     * Starts true. Closing from EXPANDED sets it to false, so the next destroy() call only sets it
     * back to true and returns without tearing anything down.
     */
    private var destroyPending = true
    private var resized = false
    /**
     * Weak, so holding the parent here does not keep a removed layout alive; it is filled again
     * from parent whenever the reference is empty.
     */
    private var parentRef: WeakReference<ViewGroup>? = null
    private var webViewClient: AdWebViewClient? = null

    override val fullScreenEventsListener = ScreenDisplayListener()
    private var mJSBridgeListener = MraidBridgeImpl()
    internal var jsBridge = MraidBridge(mJSBridgeListener)

    // Fullscreen and video player
    private var fullScreenActivityRef: WeakReference<Activity>? = null
    var mIsDestroyed = false
    var mAdActive = false
    private var videoPlayer: VideoOverlayManager? = null

    companion object {
        private val TAG: String = BellalinRenderView::class.simpleName!!

        /**
         * The view ids below are looked up with findViewById: CLOSE_BUTTON_ID from the root view,
         * CUSTOM_CLOSE_BUTTON_ID from this view.
         */
        const val MAX_VIEW_ID = 65535
        const val MAX_VIEW_ID_MINUS_ONE = 65534
        const val CLOSE_BUTTON_ID = 65532
        const val CUSTOM_CLOSE_BUTTON_ID = 65531
        /**
         * Name under which jsBridge is exposed to the page's JavaScript; evaluateScript also calls
         * onActionSuccess on this name.
         */
        const val SDK_CONTROLLER_NAME = "sdkController"
        /**
         * When renderingMetaInfo.allowedTypes contains this value, parseOmsdkInfo turns OMID on.
         */
        const val OMSDK_TYPE_ID = 7

        /**
         * These accessors give code outside the class its private scope, state broadcast, listener
         * and size JSON.
         */
        fun getScope(view: BellalinRenderView): CoroutineScope = view.scope

        fun broadcastStateChangeOf(view: BellalinRenderView) = view.broadcastStateChange()

        fun getAdEventListenerOf(view: BellalinRenderView): AdEventCallback? = view.adEventListener

        fun getSizeJsonOf(view: BellalinRenderView): JSONObject = view.getSizeJson()
    }

    /**
     * The order matters: touchResetTime needs both mRenderConfig and adFormat. CallToActionHandler
     * is configured with the plain view context, because no full-screen activity is set yet.
     */
    init {
        mRenderConfig = ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig
        adFormat = PlacementTypeMapper.mapPlacementType(placementType)

        callToActionHandler = CallToActionHandler(this, placementType)
        callToActionHandler.configure(getContainerContext())
        touchResetTime = mRenderConfig.getFraudDetection(adFormat).userTouchResetTime

        // Starts in AVAILABLE, and every transition runs broadcastStateChange.
        mStateMachine = StateMachine.create(AdState.AVAILABLE, AdStateSetup) { broadcastStateChange() }

        mExpandProperties =
            ExpandProperties(
                AdSettings.toPixels(AdSettings.screenSize().width),
                AdSettings.toPixels(AdSettings.screenSize().height),
                false,
                true
            )
        resizeController = ResizeController(this)
        expandController = ExpandableRenderView(this)
    }

    /**
     * The page sees name.lowercase(), so RESIZED is sent as "resized".
     */
    enum class AdState(state: String) {
        AVAILABLE("available"),
        LOADING("loading"),
        DEFAULT("default"),
        RESIZED("resized"),
        EXPANDED("expanded"),
        HIDDEN("hidden");
    }

    /**
     * Each action is offered to the state machine through canAdmit. expand, resize and close act
     * only when it returns true; the load callbacks ignore the result.
     */
    enum class AdAction {
        AD_EXPAND,
        AD_RESIZE,
        AD_CLOSE,
        AD_LOAD_STARTED,
        AD_LOAD_FINISHED;
    }

    /**
     * fireVideoEvent accepts an event only when its name equals one of these value strings, such
     * as "firstQuartile".
     */
    enum class VideoEvent(val value: String) {
        START("start"),
        Q1("firstQuartile"),
        Q2("secondQuartile"),
        Q3("thirdQuartile"),
        COMPLETE("complete");
    }

    /**
     * Searches the whole window hierarchy from the root view, not just this view's children;
     * returns null when no view has that id.
     */
    private fun getCloseButton(): CloseButtonView? {
        return rootView.findViewById(CLOSE_BUTTON_ID)
    }

    private fun getFullScreenActivity(): Activity? {
        return fullScreenActivityRef?.get()
    }

    /**
     * Does nothing when the meta info has no viewability JSON. omsdkInfo is stored even when OMID
     * is off, and registerCloseButton and registerCloseButtonObstruction read that later. Tracking
     * needs a content type of 1 or 2. A close button that is visible at start is passed in as an
     * obstruction.
     */
    private fun startOmsdk() {
        renderingMetaInfo.viewabilityInfo?.let {
            val info = parseOmsdkInfo(it)
            omsdkInfo = info

            if (info == null || !info.omidEnabled) {
                Logger.iLog(TAG, "OMSDK is disabled")
                return
            }

            val omsdkViewability = RenderingState()
            omsdkViewability.adView = this

            val adType = renderingMetaInfo.contentType?.toMeasurableAdType()
            if (adType == null) {
                Logger.iLog(TAG, "OMSDK not started since adType is not defined")
                return
            }

            omsdkViewability.mediaType = adType

            getCloseButton()?.takeIf { button -> button.visibility == VISIBLE }?.let { button ->
                omsdkViewability.obstructions = createCloseButtonObstructions(button)
            }

            startOmsdkViewability(omsdkViewability)
        }
    }

    /**
     * The converter's result decides omidEnabled unless allowedTypes contains OMSDK_TYPE_ID, which
     * forces it to true. The result is null when the converter returns null or has no OM SDK info.
     */
    private fun parseOmsdkInfo(viewabilityInfo: JSONObject): OMSDKInfo? {
        val viewability = Viewability.converter.convert(viewabilityInfo, Viewability::class.java)

        val omsdkInfo = viewability?.omSdkInfo
        if (renderingMetaInfo.allowedTypes?.contains(OMSDK_TYPE_ID) == true && omsdkInfo != null)
            omsdkInfo.omidEnabled = true

        return omsdkInfo
    }

    /**
     * Maps content type 1 to DISPLAY and 2 to VIDEO. Any other value gives null, and startOmsdk
     * then stops.
     */
    private fun Short.toMeasurableAdType(): RenderingState.MediaType? {
        return when {
            this.toInt() == 1 -> RenderingState.MediaType.DISPLAY
            this.toInt() == 2 -> RenderingState.MediaType.VIDEO
            else -> null
        }
    }

    /**
     * Turns JavaScript on before adding the bridge, so the page can call sdkController. Autoplay
     * without a user gesture is what the bridge's supports("inlineVideo") answer relies on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebSettings() {
        settings.apply {
            @Suppress("deprecation")
            setGeolocationEnabled(true)
        }

        setScrollContainer(false)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        settings.apply {
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }

        addJavascriptInterface(jsBridge, SDK_CONTROLLER_NAME)
    }

    @SuppressLint("JavascriptInterface")
    fun setupWebView() {
        setBackgroundColor(0)
        parentRef = WeakReference<ViewGroup>(parent as ViewGroup?)
        val client = AdWebViewClient(this, callToActionHandler)
        webViewClient = client
        setWebViewClient(client)
        configureWebSettings()
        setWebChromeClient(AdWebChromeClient())
        videoPlayer = VideoOverlayManager(this)
    }

    /**
     * Skipped after the first impression. Otherwise it creates a fresh tracker on every attach.
     */
    private fun startViewabilityTracking() {
        if (!impressionFired) {
            displayTracker = ContextImpressionTracker()
            displayTracker?.startImpressionTracking(context, this, adFormat)
        }
    }

    /**
     * Removes this view's token from the tracker and drops the tracker, so the next attach starts
     * a new one.
     */
    private fun stopViewabilityTracking() {
        displayTracker?.removeToken(context, this)
        displayTracker = null
    }

    /**
     * Keeps the service so later calls can record the impression, interactions and obstructions,
     * and so stopViewability can finish it.
     */
    private fun startOmsdkViewability(omsdkViewability: RenderingState) {
        val viewability = HtmlViewabilityService(omsdkViewability)
        viewabilityTracker = viewability
        viewability.recordStart()
    }

    private fun stopViewability() {
        viewabilityTracker?.recordFinish()
        viewabilityTracker = null
    }

    /**
     * Coordinates are on screen and all values are pixels. For example, a 320x50 view at (0, 200)
     * gives {"x":0,"y":200,"width":320,"height":50}.
     */
    internal fun getPositionJson(): JSONObject {
        val location = IntArray(2)
        getLocationOnScreen(location)

        val position = JSONObject()
        position.put("x", location[0])
        position.put("y", location[1])
        position.put("width", width)
        position.put("height", height)

        return position
    }

    /**
     * Measures the full-screen activity's content frame when there is one, otherwise the container
     * context when it is an Activity. When it is neither, it returns the screen size from
     * getSizeJsonDefault. A zero size is waited out only for a full-screen activity: the calling
     * thread blocks on the waiter's condition until the next layout pass signals it. An inline
     * content frame that is not laid out yet reports 0.
     */
    private fun getSizeJson(): JSONObject {
        val size = JSONObject()

        val activity =
            getFullScreenActivity() ?: if (getContainerContext() is Activity)
                getContainerContext() as Activity else return getSizeJsonDefault()

        val layout: FrameLayout =
            activity.findViewById<View>(Window.ID_ANDROID_CONTENT) as FrameLayout
        var width = layout.width
        var height = layout.height

        // The content view has not been laid out yet; wait for the first layout pass
        if (getFullScreenActivity() != null) {
            if (width == 0 || height == 0) {
                val waiter = LayoutWaiter(layout)
                layout.viewTreeObserver
                    .addOnGlobalLayoutListener(waiter)
                waiter.lock.withLock {
                    waiter.condition.await()
                    width = waiter.width
                    height = waiter.height
                }
            }
        }

        size.put("width", width)
        size.put("height", height)

        return size
    }

    /**
     * Listens for one layout pass. It stores the size and unregisters itself before signalling,
     * and it does the signalling under the lock, so the waiter in getSizeJson reads the new width
     * and height after await returns.
     */
    class LayoutWaiter(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {

        var width: Int = 0
        var height: Int = 0
        val lock: ReentrantLock = ReentrantLock()
        val condition: Condition = lock.newCondition()

        override fun onGlobalLayout() {
            try {
                width = view.width
                height = view.height
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                lock.withLock {
                    condition.signal()
                }
            } catch (e: Exception) {
                Logger.iLog(TAG, "SDK encountered unexpected error in BellalinRenderView$1.onGlobalLayout(); ${e.message}")
            }

        }
    }

    /**
     * Screen size converted by AdSettings.toPixels; used as the fallback when no Activity can be
     * found.
     */
    fun getSizeJsonDefault(): JSONObject {
        val sizeJson = JSONObject()
        sizeJson.put("width", AdSettings.toPixels(AdSettings.screenSize().width))
        sizeJson.put("height", AdSettings.toPixels(AdSettings.screenSize().height))
        return sizeJson
    }

    /**
     * Recaptures the parent when the weak reference is empty. Returns an empty JSON object when
     * the view has no ViewGroup parent.
     */
    fun getParentPositionJson(): JSONObject {
        val parentLocation = IntArray(2)
        val parentJson = JSONObject()

        if (parentRef?.get() == null) parentRef = WeakReference(parent as? ViewGroup)

        val parentView = parentRef?.get() ?: return parentJson

        parentView.getLocationOnScreen(parentLocation)
        parentJson.put("x", parentLocation[0])
        parentJson.put("y", parentLocation[1])
        parentJson.put("width", parentView.width)
        parentJson.put("height", parentView.height)

        return parentJson
    }

    /**
     * Unregisters the container before finishing. The activity is cast to
     * BellalinFullScreenActivity and marked as finished by the user before finish() is called.
     */
    private fun closeFullScreen() {
        BellalinFullScreenActivity.unregisterContainer(this)

        getFullScreenActivity()?.let {
            (it as BellalinFullScreenActivity).setFinishedByUser(true)
            it.finish()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * Impression tracking starts before the parent is captured and OM SDK starts. Here parent is
     * cast to ViewGroup without a null check.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.iLog(TAG, "onAttachedToWindow is called")
        startViewabilityTracking()
        if (parentRef?.get() == null) parentRef = WeakReference(parent as ViewGroup)
        startOmsdk()
    }

    /**
     * Runs once per view. In order, it notifies the listener and the page, records load and then
     * impression to OM SDK, and stops the impression tracker.
     */
    fun trackImpression(view: View?) {
        if (!impressionFired) {
            impressionFired = true
            adEventListener?.onAdImpression()
            jsBridge.notifyImpression()
            viewabilityTracker?.recordLoad()
            viewabilityTracker?.recordImpression()
            stopViewabilityTracking()
        }
    }

    /**
     * Used after a resize. It looks up the custom close id inside this view and registers it as a
     * CLOSE_AD obstruction, but only when OMID is enabled.
     */
    private fun registerCloseButtonObstruction() {
        omsdkInfo?.let {
            if (!it.omidEnabled) return

            val closeButton: CloseButtonView? = findViewById(CUSTOM_CLOSE_BUTTON_ID)
            val obstructions: MutableList<ObstructionView> = ArrayList()
            obstructions.add(
                ObstructionView(
                    closeButton,
                    purpose = ObstructionView.ObstructionPurpose.CLOSE_AD
                )
            )
            viewabilityTracker?.addObstructionViews(obstructions)
            viewabilityTracker?.updateAdView(this)
        }
    }

    private fun createCloseButtonObstructions(closeButton: CloseButtonView): ArrayList<ObstructionView> {
        return arrayListOf(
            ObstructionView(
                closeButton,
                purpose = ObstructionView.ObstructionPurpose.CLOSE_AD
            )
        )
    }

    /**
     * Same registration for a given SDK close button; it does nothing without omsdkInfo or when
     * OMID is off.
     */
    private fun registerCloseButton(closeButton: CloseButtonView) {
        omsdkInfo?.let {
            if (!it.omidEnabled) return

            viewabilityTracker?.addObstructionViews(createCloseButtonObstructions(closeButton))
            viewabilityTracker?.updateAdView(this)
        }
    }

    /**
     * Both trackers stop before the WebView handles detachment.
     */
    override fun onDetachedFromWindow() {
        stopViewabilityTracking()
        stopViewability()
        super.onDetachedFromWindow()
    }

    override fun getViewableAd(): WebView = this

    override fun getMarkupType(): MarkupType = MarkupType.HTML

    override fun isDestroyed(): Boolean {
        return mIsDestroyed
    }

    /**
     * The same close as the creative's mraid.close().
     */
    override fun close() = onCloseRequested()

    /**
     * Lets go of what the view holds from the full-screen screen: the video overlay and the
     * activity.
     */
    override fun release() {
        videoPlayer?.stopPlayback()
        fullScreenActivityRef?.clear()
    }

    /**
     * The result of canAdmit is not checked; the state machine decides whether loading begins.
     */
    override fun onRenderStart() {
        Logger.iLog(TAG, "OnWebViewStarted")
        mStateMachine.machine.canAdmit(AdAction.AD_LOAD_STARTED)
    }

    /**
     * After the load finishes, the page receives the MRAID ready event through evaluateScript.
     */
    override fun onRenderComplete() {
        Logger.iLog(TAG, "onWebViewLoaded")
        mStateMachine.machine.canAdmit(AdAction.AD_LOAD_FINISHED)
        evaluateScript("window.mraid.broadcastEvent('ready');")
    }

    /**
     * Reached through showAdAsync when the page fires ready, and only for the first outcome.
     */
    override fun onRenderReady() {
        Logger.iLog(TAG, "onWebViewReady")
        adEventListener?.onAdLoadSucceeded()
    }

    override fun onRenderError(errorReason: String) {
        Logger.iLog(TAG, "onWebViewFailed")
        adEventListener?.onAdLoadFailed(errorReason)
    }

    override fun onRenderCrashed() {
        Logger.iLog(TAG, "onWebViewCrashed")
        adEventListener?.onAdLoadFailed("UnExpected Error - WebView Crashed")
    }

    /**
     * Goes through performExpandedOps, so on an expanded copy the original inline view's listener
     * is told.
     */
    override fun onLeftApplication() {
        Logger.iLog(TAG, "onWebViewLostFocus")
        performExpandedOps { (it as BellalinRenderView).adEventListener?.onUserLeftApplication() }
    }

    override fun onAdClicked() {
        Logger.iLog(TAG, "onWebViewCTA")
        performExpandedOps {
            (it as BellalinRenderView).adEventListener?.onAdClicked()
            // The interaction is recorded on this view's own OM SDK tracker, even when the click
            // is reported to the original view.
            viewabilityTracker?.recordAdInteraction()
        }
    }

    override fun onOpenFailed(url: String) {
        Logger.iLog(TAG, "onWebViewCTAFailed")
        jsBridge.reportError("open called with invalid url $url", "open")
    }

    /**
     * Runs the block on originalRenderView when one is set, and on this view otherwise.
     */
    private fun performExpandedOps(block: (WebView) -> Unit) {
        originalRenderView?.let { block(it) } ?: block(this)
    }

    /**
     * Always stores the properties, but applies them only while a full-screen activity is alive.
     * "landscape" keeps the current landscape side or else asks for landscape. "portrait" keeps
     * reverse portrait or else asks for portrait. Any other value locks the current orientation.
     * Then allowOrientationChange true overrides everything with UNSPECIFIED. Example: "portrait"
     * on a device held in reverse portrait, with changes not allowed, gives
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT.
     */
    fun setOrientationProperties(orientation: OrientationProperties) {
        mOrientationProperties = orientation

        fullScreenActivityRef ?: return
        getFullScreenActivity() ?: return

        var orientationSet: Int

        if (orientation.forceOrientation == "landscape") {
            if (AdSettings.currentOrientation() == AdSettings.OrientationMode.LANDSCAPE.value ||
                AdSettings.currentOrientation() == AdSettings.OrientationMode.REVERSE_LANDSCAPE.value
            ) {
                if (AdSettings.OrientationMode.LANDSCAPE.value ==
                    AdSettings.currentOrientation()
                ) {
                    getFullScreenActivity()!!.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    getFullScreenActivity()!!.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }
            } else {
                getFullScreenActivity()!!.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else if (orientation.forceOrientation == "portrait") {
            if (AdSettings.currentOrientation() ==
                AdSettings.OrientationMode.REVERSE_PORTRAIT.value
            ) {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            getFullScreenActivity()!!.requestedOrientation = orientationSet
        } else {
            if (AdSettings.currentOrientation() ==
                AdSettings.OrientationMode.REVERSE_PORTRAIT.value
            ) {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else if (AdSettings.currentOrientation() ==
                AdSettings.OrientationMode.REVERSE_LANDSCAPE.value
            ) {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else if (AdSettings.currentOrientation() ==
                AdSettings.OrientationMode.LANDSCAPE.value
            ) {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                orientationSet = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            getFullScreenActivity()!!.requestedOrientation = orientationSet
        }

        if (orientation.allowOrientationChange!!) getFullScreenActivity()!!.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Ignored once destroyed. Loads as text/html in UTF-8 with an empty base URL and no history
     * URL.
     */
    fun loadContent(content: String) {
        if (!mIsDestroyed) loadDataWithBaseURL("", content, "text/html", "UTF-8", null)
    }

    /**
     * Launched on the main scope because evaluateJavascript has to run on the UI thread. The
     * destroyed check happens when the block runs, not when it is queued. Example: "mraid.x()"
     * becomes "javascript:try{mraid.x()}catch(e){}", so errors in the page are swallowed. A second
     * script then defines onActionSuccess and calls it right away, which calls back into the
     * bridge.
     */
    fun evaluateScript(content: String) {
        scope.launch {
            if (mIsDestroyed) return@launch

            val js = StringBuilder()
                .append("javascript:try{")
                .append(content)
                .append("}catch(e){}")
                .toString()

            evaluateJavascript(js, null)

            val javaScript = "(onActionSuccess = function() { $SDK_CONTROLLER_NAME.onActionSuccess(); })();"
            evaluateJavascript(javaScript, null)
        }
    }

    /**
     * A zero width or height is not reported to the page.
     */
    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        Logger.iLog(TAG, "onSizeChanged ($newWidth, $newHeight)")
        if (newWidth != 0 && newHeight != 0) {
            jsBridge.notifySizeChange(newWidth, newHeight)
        }
    }

    /**
     * Counts as viewable only when the window is visible and this view and all its ancestors are
     * shown.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateViewable(visibility == VISIBLE && isShown)
    }

    /**
     * Focus is treated as visibility, and the loss is remembered for onScreenStateChanged.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        windowFocusLost = !hasWindowFocus
        updateFocus(hasWindowFocus && isShown)
    }

    /**
     * Screen off always clears viewability. Screen on restores it only if the window did not lose
     * focus meanwhile.
     */
    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        if (screenState == SCREEN_STATE_OFF) {
            updateFocus(false)
        } else if (!windowFocusLost) {
            updateFocus(true)
        }
    }

    /**
     * Returns early when nothing changes. On API levels above M with a full-screen activity in
     * multi-window mode, focus changes are ignored and viewability stays as it is.
     */
    private fun updateFocus(hasWindowFocus: Boolean) {
        if (mIsViewable == hasWindowFocus) return

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && getFullScreenActivity() != null)
            if (getFullScreenActivity()!!.isInMultiWindowMode) return

        updateViewable(hasWindowFocus)
    }

    /**
     * The page is notified only when the flag actually flips, so repeated events do not repeat
     * viewableChange.
     */
    private fun updateViewable(isViewable: Boolean) {
        if (mIsViewable == isViewable) return

        mIsViewable = isViewable
        Logger.iLog(TAG, "Visibility changed $mIsViewable")
        jsBridge.notifyViewableChange(isViewable)
    }

    /**
     * The full-screen activity while one is alive, otherwise the view's own context.
     */
    fun getContainerContext(): Context {
        return if (fullScreenActivityRef?.get() != null) {
            fullScreenActivityRef!!.get()!!
        } else {
            context
        }
    }

    /**
     * Allowed for full-screen placements, or for other placements while EXPANDED. It also needs a
     * live full-screen activity. Each refusal is reported to the page as an error.
     */
    fun playVideo(url: String) {
        if (PlacementType.PLACEMENT_TYPE_FULLSCREEN != placementType &&
            AdState.EXPANDED != mStateMachine.current()
        ) {
            jsBridge.reportError(
                "Media playback is only supported on full screen ads! Ignoring request ...",
                "playVideo"
            )
            return
        }

        val activity = getFullScreenActivity()
        if (activity == null) {
            jsBridge.reportError(
                "Media playback is  not allowed before it is visible! Ignoring request ...",
                "playVideo"
            )
            return
        }

        mAdActive = true
        videoPlayer?.startPlayback(url, activity)
    }

    /**
     * Full-screen ads are refused. When the view is not viewable, an error is reported to the page
     * but the expand still goes ahead. After the state machine admits AD_EXPAND, the controller
     * expands and the view takes focus.
     */
    fun expand(url: String?) {
        if (mExpandProperties == null) {
            Logger.iLog(TAG, "Render view state can not expand with invalid expand properties")
            return
        }
        if (PlacementType.PLACEMENT_TYPE_FULLSCREEN == placementType) {
            jsBridge.reportError("Ad cannot be expanded from fullScreen", "expand")
            return
        }

        if (!mIsViewable)
            jsBridge.reportError("Ad is not visible. Ignoring request.", "expand")

        if (!mStateMachine.machine.canAdmit(AdAction.AD_EXPAND)) {
            Logger.iLog(
                TAG,
                "State must be in either DEFAULT or RESIZED state to admit the expand state, current state: ${
                    mStateMachine.current()
                }"
            )
            return
        }

        expandController.expand(url, mExpandProperties)
        requestLayout()
        invalidate()

        mIsAdActive = true
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    /**
     * Refused for full-screen placements, or when the state machine does not admit AD_RESIZE.
     * After the controller starts, the custom close button is registered as an obstruction. The
     * current state is then broadcast to the page and the listener is told.
     */
    fun resize() {
        if (PlacementType.PLACEMENT_TYPE_FULLSCREEN == placementType) {
            jsBridge.reportError("Ad cannot be resized from fullScreen", "resize")
            return
        }

        if (mResizeProperties == null) {
            Logger.iLog(
                TAG,
                "Render view state can not resize with invalid resize properties"
            )
            return
        }

        if (!mStateMachine.machine.canAdmit(AdAction.AD_RESIZE)) {
            Logger.iLog(
                TAG,
                "State must be in either DEFAULT or RESIZED state to admit the resize state, current state: ${
                    mStateMachine.current()
                }"
            )
            return
        }

        resizeController.start(mResizeProperties)
        registerCloseButtonObstruction()
        requestLayout()
        invalidate()

        mIsAdActive = true
        isFocusable = true
        isFocusableInTouchMode = true
        resized = true
        requestFocus()
        val stateChange = (
                "window.mraid.broadcastEvent('stateChange','" +
                    mStateMachine.current().name.lowercase() +
                    "');"
                )
        evaluateScript(stateChange)
        adEventListener?.onAdResized()
    }

    /**
     * Makes the view visible and asks for a new layout pass; showAdAsync calls it when the page
     * reports ready.
     */
    fun show() {
        visibility = VISIBLE
        requestLayout()
    }

    /**
     * Example: in RESIZED it sends window.mraid.broadcastEvent('stateChange','resized'). Nothing
     * is sent while the state is AVAILABLE.
     */
    private fun broadcastStateChange() {
        if (!statesNotBroadcast.contains(mStateMachine.current())) {
            val javaScript =
                "window.mraid.broadcastEvent('stateChange','${mStateMachine.current().name.lowercase()}');"
            evaluateScript(javaScript)
        }
    }

    /**
     * Needs videoPlayer, so setupWebView must have run. In EXPANDED, the view is restored inline
     * and the activity is closed; destroyPending is then cleared whether or not the close was
     * admitted. In RESIZED, the resize is undone. In any other state, a full-screen placement
     * closes its activity, and an inline view empties the parent of the original view or of this
     * view. The view is marked inactive after every path except the copy's early return.
     */
    override fun onCloseRequested() {
        videoPlayer!!.stopPlayback()

        // The copy an expand with a URL shows full screen closes that expand of the inline view
        // and its own full-screen activity.
        originalRenderView?.let {
            it.mStateMachine.machine.canAdmit(AdAction.AD_CLOSE)
            closeFullScreen()
            return
        }

        if (AdState.EXPANDED == mStateMachine.current()) {
            if (mStateMachine.machine.canAdmit(AdAction.AD_CLOSE)) {
                expandController.restoreInline()
                closeFullScreen()
            }
            destroyPending = false
        } else if (AdState.RESIZED == mStateMachine.current()) {
            if (mStateMachine.machine.canAdmit(AdAction.AD_CLOSE)) {
                resized = false
                resizeController.reset()
            }
        } else {
            if (mStateMachine.machine.canAdmit(AdAction.AD_CLOSE)) performExpandedOps { view ->
                val container = view.parent
                if (PlacementType.PLACEMENT_TYPE_FULLSCREEN == placementType) closeFullScreen()
                else if (container is ViewGroup) container.removeAllViews()
            }
        }

        mIsAdActive = false
    }

    /**
     * Called on the expanded copy so its events and close reach the inline view.
     */
    fun setOriginalRenderView(renderView: BellalinRenderView) {
        this.originalRenderView = renderView
    }

    fun getOriginalRenderView(): BellalinRenderView? {
        return originalRenderView
    }

    /**
     * Back in its inline slot after an expand: laid out again at the slot's size.
     */
    fun onRestoredToInline() {
        requestLayout()
        invalidate()
    }

    /**
     * With custom close on, the SDK close button is hidden. Otherwise it is shown and registered
     * as an OM SDK obstruction. When no button is found, only the property changes.
     */
    fun updateCustomClose(customClose: Boolean) {
        mExpandProperties.useCustomClose = customClose

        if (rootView != null) {
            val closeButton = getCloseButton()

            if (mExpandProperties.useCustomClose == true) {
                closeButton?.visibility = GONE
            } else {
                closeButton?.visibility = VISIBLE

                closeButton?.let { registerCloseButton(it) }
            }
        }
    }

    /**
     * Orientation is applied again each time the full-screen activity resumes.
     */
    override fun onFullScreenResume() {
        if (getFullScreenActivity() != null) {
            setOrientationProperties(mOrientationProperties)
        }
    }

    /**
     * A null activity still replaces the reference, so getFullScreenActivity returns null
     * afterwards. A real activity gets the stored orientation applied.
     */
    override fun setFullScreenActivityContext(context: Activity?) {
        fullScreenActivityRef = WeakReference(context)

        context?.let {
            setOrientationProperties(mOrientationProperties)
        }
    }

    /**
     * Example: with touchResetTime 2000, a touch at 10000 and a check at 11500, the difference is
     * 1500, so this returns true. Without any touch it returns false.
     */
    fun isWithinTouchReset(): Boolean {
        return lastTouchTime != -1L &&
            (SystemClock.elapsedRealtime() - lastTouchTime) < touchResetTime
    }

    /**
     * Records the time of every touch action, including moves, and never consumes the event
     * itself.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        Logger.iLog(TAG, "Touch event received, action:${ev.action}")
        lastTouchTime = SystemClock.elapsedRealtime()
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Runs once. If an expanded close cleared destroyPending, this call only sets it again.
     * Otherwise, in order: stop the trackers, mark destroyed, reset the call-to-action handler,
     * finish the full-screen activity, clear the references and the listener, and detach from the
     * parent. With OMID on, WebView.destroy is postponed by omidConfig.webViewRetainTime
     * milliseconds on the main looper. Without OMID info, or with OMID off, it runs at once.
     */
    override fun destroy() {
        if (mIsDestroyed) return

        if (!destroyPending) {
            destroyPending = true
            return
        }

        stopViewabilityTracking()
        stopViewability()

        mIsDestroyed = true
        callToActionHandler.reset()

        fullScreenActivityRef?.let {
            if (getFullScreenActivity() != null) getFullScreenActivity()!!.finish()
            it.clear()
        }
        parentRef?.clear()
        adEventListener = null
        parent?.let {
            (it as ViewGroup).removeView(this)
            this.removeAllViews()
        }
        val omidConfig = mRenderConfig.omidConfig

        omsdkInfo?.let {
            if (!it.omidEnabled) {
                super.destroy()
                return
            }

            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                super.destroy()
            }, omidConfig.webViewRetainTime.toLong())
        } ?: super.destroy()
    }

    /**
     * For inline placements the full-screen screen is an expansion, so display and dismissal are
     * reported as expanded and collapsed through performExpandedOps. Other placements report
     * displayed and dismissed directly.
     */
    inner class ScreenDisplayListener :
        AdContainer.FullScreenEventsListener {
        override fun onAdScreenDisplayed(extra: Any?) {
            Logger.iLog(TAG, "onAdScreenDisplayed")
            if (AdContainer.PlacementType.PLACEMENT_TYPE_INLINE == this@BellalinRenderView.placementType) {
                performExpandedOps(ExpandAction())
            } else {
                adEventListener?.onAdDisplayed()
            }
        }

        override fun onAdScreenDismissed(extra: Any?) {
            if (AdContainer.PlacementType.PLACEMENT_TYPE_INLINE == this@BellalinRenderView.placementType) {
                Logger.iLog(TAG, "onAdCollapsed")
                performExpandedOps(CollapseAction())
            } else {
                Logger.iLog(TAG, "onAdScreenDismissed")
                adEventListener?.onAdDismissed()
            }
        }

        override fun onAdScreenDisplayFailed() {
            Logger.iLog(TAG, "onAdScreenDisplayFailed")
            adEventListener?.onAdDisplayFailed()
        }

        /**
         * Casts the target to BellalinRenderView and tells its listener the ad collapsed.
         */
        inner class CollapseAction : (WebView) -> Unit {
            override fun invoke(webView: WebView) {
                (webView as BellalinRenderView).adEventListener?.onAdCollapsed()
            }
        }

        /**
         * Casts the target to BellalinRenderView and tells its listener the ad expanded.
         */
        inner class ExpandAction : (WebView) -> Unit {
            override fun invoke(webView: WebView) {
                (webView as BellalinRenderView).adEventListener?.onAdExpanded()
            }
        }

    }


    // Hands the current position, as text, back through the given reference.
    private fun captureCurrentPosition(result: Ref.ObjectRef<String>) {
        result.element = getPositionJson().toString()
    }

    /**
     * Runs the close on the main scope and suspends until it finishes, so the blocked bridge
     * thread returns only after the close.
     */
    private suspend fun closeAsync() {
        scope.async {
            onCloseRequested()
        }.await()
    }

    /**
     * The click is dropped when there was no touch within touchResetTime and the fraud settings
     * say to block. Example: with a 1000 ms window and the last touch 3 s ago, shouldBlockAction
     * true means nothing happens. Otherwise the click is reported, the interaction is recorded and
     * expand runs.
     */
    private suspend fun clickAdAsync(url: String?) {
        scope.async {
            // fraud detection may block the click when the check fails
            if (!isWithinTouchReset()) {
                if (mRenderConfig.getFraudDetection(adFormat).shouldBlockAction) {
                    return@async
                }
            }

            adEventListener?.onAdClicked()

            viewabilityTracker?.recordAdInteraction()
            expand(url)
        }.await()
    }

    /**
     * A null reason or the text "undefined" becomes the generic message. Any other reason is
     * passed to the listener as it is.
     */
    private suspend fun loadFailedAsync(url: String?) {
        scope.async {
           // adStatusSet is shared with showAdAsync, so only the first of a load failure or a show
           // changes the ad status; the later call only logs.
           if (!adStatusSet.getAndSet(true)) {
               url?.let {
                   when (url) {
                       "undefined" -> onRenderError("Failure in loading the WebView")
                       else -> onRenderError(url)
                   }
               } ?: kotlin.run { onRenderError("Failure in loading the WebView") }
           } else {
               Logger.iLog(TAG, "can't change the ad status again.")
           }
        }.await()
    }

    /**
     * If this is the first outcome, the view is shown and load success is reported.
     */
    private suspend fun showAdAsync() {
        scope.async {
            if (!adStatusSet.getAndSet(true)) {
                show()
                onRenderReady()
            } else {
                Logger.iLog(TAG, "can't change the ad status again.")
            }
        }.await()
    }

    /**
     * The page calls these through sdkController. Each runBlocking keeps the calling thread until
     * the view's coroutine finishes, so the page gets results in order.
     */
    inner class MraidBridgeImpl : MraidBridgeListener {

        override fun open(url: String) {
            Logger.iLog(TAG, "open called with ${url}")
            runBlocking {
                BlockableActionLauncher(this@BellalinRenderView, url)()
            }
        }

        override fun close() {
            Logger.iLog(TAG, "close called")
            runBlocking { closeAsync() }
        }

        override fun expand(url: String?) {
            Logger.iLog(TAG, "expand called with ${url}")
            runBlocking { clickAdAsync(url) }
        }

        override fun playVideo(url: String) {
            Logger.iLog(TAG, "playVideo called with ${url}")
            runBlocking { UrlDecodeLauncher(this@BellalinRenderView, url)() }
        }

        override fun resize() {
            Logger.iLog(TAG, "resize called")
            runBlocking { ViewRefreshLauncher(this@BellalinRenderView)() }
        }


        override fun setExpandProperties(expandProperties: String) {
            Logger.iLog(TAG, "setExpandProperties called - ${expandProperties}")
            runBlocking {
                getScope(this@BellalinRenderView).async {
                    ExpandPropertiesParser(this@BellalinRenderView, expandProperties)()
                }.await()
            }

        }

        /**
         * Properties that fail isValid are logged to the page but still stored; only a null
         * conversion leaves the old value. Malformed JSON makes the JSONObject constructor throw,
         * and await rethrows it.
         */
        override fun setResizeProperties(resizeProperties: String) {
            Logger.iLog(TAG, "setResizeProperties called - ${resizeProperties}")
            runBlocking {
                getScope(this@BellalinRenderView).async {
                    val property =
                        ResizeProperties.getConvertor.convert(
                            JSONObject(
                                resizeProperties
                            ), ResizeProperties::class.java
                        )
                    if (property != null) {
                        if (!property.isValid()) {
                            jsBridge.log(
                                "Mandatory params not present, returning without setting resize properties",
                                "resizeProperties"
                            )
                        }
                    } else {
                        jsBridge.log("property obj is null, returning without setting resize properties",
                            "resizeProperties")
                    }
                    property?.let {
                        mResizeProperties = it
                    }
                }.await()
            }

        }

        /**
         * Stores and applies the properties only when they convert and pass isValid. Anything else
         * is dropped without a log message.
         */
        override fun setOrientationProperties(orientationProperties: String) {
            runBlocking {
                getScope(this@BellalinRenderView).async {
                    val property =
                        OrientationProperties.getConvertor.convert(
                            JSONObject(
                                orientationProperties
                            ), OrientationProperties::class.java
                        )
                    if (property != null) {
                        if (property.isValid()) {
                            mOrientationProperties = property
                            this@BellalinRenderView.setOrientationProperties(mOrientationProperties)
                        }
                    }
                }.await()
            }

        }

        /**
         * The loader writes the JSON text into the reference, and that text is returned to the
         * page.
         */
        override fun getOrientationProperties(): String {
            var json = ""
            runBlocking { json = Ref.ObjectRef<String>().also { OrientationPropertiesLoader(this@BellalinRenderView, it).invokeCoroutine() }.element }
            return json
        }

        override fun setCustomClose(useCustomClose: Boolean) {
            Logger.iLog(TAG, "useCustomClose called $useCustomClose")
            runBlocking {
                getScope(this@BellalinRenderView).async { this@BellalinRenderView.updateCustomClose(useCustomClose) }.await()
            }
        }

        override fun getDefaultPosition(): String {
            var json = ""
            runBlocking { json = Ref.ObjectRef<String>().also { DefaultPositionLoader(this@BellalinRenderView, it).invokeCoroutine() }.element }
            return json
        }

        override fun getCurrentPosition(): String {
            var json = ""
            runBlocking { json = Ref.ObjectRef<String>().also { PositionLoader(this@BellalinRenderView, it).invokeCoroutine() }.element }
            return json
        }

        override fun getExpandProperties(): String {
            var json = ""
            runBlocking { json = Ref.ObjectRef<String>().also { ExpandPropertiesLoader(this@BellalinRenderView, it).invokeCoroutine() }.element }
            return json
        }

        override fun getResizeProperties(): String {
            var json = ""
            runBlocking { json = Ref.ObjectRef<String>().also { ResizePropertiesLoader(this@BellalinRenderView, it).invokeCoroutine() }.element }
            return json
        }

        override fun getMaxSize(): String {
            var size = ""
            runBlocking { size = Ref.ObjectRef<String>().also { MaxSizeTask(it, this@BellalinRenderView).invokeCoroutine() }.element }
            return size
        }

        override fun getPlacementType(): String {
            return placementType.value
        }


        override fun getScreenSize(): String {
            var json = ""
            runBlocking { json = ScreenSizeLoader(this@BellalinRenderView)() }
            return json
        }

        /**
         * The same lowercase name that broadcastStateChange sends, such as "default".
         */
        override fun getState(): String {
            return mStateMachine.current().name.lowercase()
        }

        override fun getVersion(): String {
            return MraidController.mraidVersion
        }

        override fun isViewable(): Boolean {
            return mIsViewable
        }

        override fun fireVideoEvent(
            eventName: String,
            videoArguments: String?,
        ) {
            Logger.iLog(TAG, "Received Video Event $eventName")
            // Only names equal to a VideoEvent value are accepted. Any other name is logged
            // through the bridge and ignored.
            if (VideoEvent.values().none { it.value == eventName }) {
                jsBridge.log("Invalid Event encountered", "OnVideoEvent")
                return
            }
            val json = JSONObject().put("eventName", eventName)
            // videoArguments is added only when the page passes them.
            if (videoArguments != null) json.put("videoArguments", videoArguments)
        }


        override fun onActionSuccess() {
            Log.e("Action Success", "Received")

        }


        override fun onRewardsUnlocked() {
            runBlocking { RewardNotifierLauncher(this@BellalinRenderView)() }
        }

        // The type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none or
        // it cannot be read.
        @Suppress("DEPRECATION")
        override fun getNetworkType(): Int {
            return try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type ?: -1
            } catch (e: SecurityException) {
                -1
            }
        }

        /**
         * Any other feature name, including null, counts as unsupported.
         */
        override fun supports(feature: String?): Boolean = when (feature) {
            // A tapped sms: or tel: link goes to the app that handles it, as a deep link.
            "sms", "tel" -> ExpandHelper.queryResolveInfos(context, "$feature:").isNotEmpty()
            // The web view plays media inline without a user gesture.
            "inlineVideo" -> true
            else -> false
        }

        /**
         * Goes through evaluateScript, so the callback is wrapped in try/catch and skipped once
         * the view is destroyed.
         */
        override fun executeCallback(callback: String) {
            this@BellalinRenderView.evaluateScript(callback)

        }

        /**
         * The first of fireAdReady and fireError fixes the ad status; the later one only logs.
         */
        override fun fireAdReady() {
            runBlocking { showAdAsync() }
        }

        override fun fireError(errorReason: String?) {
            runBlocking { loadFailedAsync(errorReason) }
        }

    }
}
