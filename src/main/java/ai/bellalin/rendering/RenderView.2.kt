package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import android.content.Context
import android.util.Log
import android.view.MotionEvent
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class RenderView : BaseView {

    interface RenderViewListener {
        fun onClick()
        fun onImpression()
        fun onViewableChange(isViewable: Boolean)
        fun onLoad()
        fun onExpand()
        fun onExpandClose()
    }

    interface RenderViewStateListener {
        fun init()
        fun load()
        fun loadSuccess()
        fun loadFail()
        fun render()
        fun renderSuccess()
        fun renderFail()
        fun click()
        fun expand()
        fun expandPropertyChange()
        fun collapse()
        fun granString()
        fun destroy()
    }

    var listener: RenderViewListener? = null
        set(value) {
            field = value
            if (isViewLoaded) {
                notifyRendered()
            } else {
                notifyLoaded()
            }
        }

    /**
     * This flag decides which notification the listener setter replays.
     */
    private var isViewLoaded = false
    private var loadTime: Long = 0

    constructor(
        context: Context,
        adData: String,
        stateListener: RenderViewStateListener?,
        componentId: String = "",
        type: PlacementType = Inline
    ) : super(
        context,
        componentId,
        type,
        stateListener
    ) {
        loadTime = System.currentTimeMillis()
        registerJsBridge(MBridgeImpl())
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> Logger.wLog(
                    tag,
                    "Track Pixel " + PlacementSession.getComponentId()
                )

                MotionEvent.ACTION_UP -> Logger.wLog(tag, "TouchUp")
                MotionEvent.ACTION_MOVE -> {}
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs after logging.
            false
        }
        // The content is loaded last, after loadTime is recorded and the bridge is registered.
        loadData(adData)
    }

    constructor(
        id: String,
        requestJson: String,
        context: Context,
        baseUrl: String,
        srcDoc: String,
        placementType: PlacementType,
        stateListener: RenderViewStateListener?,
        componentId: String = "",
    ) : super(context, componentId, placementType, stateListener) {

        // The id and request are set before loadUrlAsync starts, so they are already in place when
        // loading begins.
        this.id = id
        this.request = requestJson
        setPlacementType(placementType)
        loadUrlAsync(baseUrl, srcDoc)
        if (isWebViewAvail || isHtmlAvail)
            errorOccurred = true


    }


    companion object {
        private val tag = RenderView::class.java.simpleName
    }

    /**
     * Handlers are suspend functions that receive the view and the raw argument string from the
     * script.
     */
    fun interface MHandler {
        suspend operator fun invoke(renderView: RenderView, args: String)
    }

    class MJSBridge<T : Any>(override val iF: T) : IJSBridge<T> {

        /**
         * The handler is found by reflection as a public method on iF named method that takes one
         * String, and is called with args. A missing name makes getMethod throw
         * NoSuchMethodException, and a result that is not an MHandler fails at the cast.
         */
        suspend fun RenderView.callMHandler(method: String, args: String, callback: String) {
            when (val handler = iF::class.java.getMethod(
                method,
                String::class.java
            )(iF, args) as MHandler) {
                is MHandler -> handler.invoke(
                    this,
                    args
                )

                else -> Logger.wLog(
                    tag,
                    "Unable to handle message for callback $callback"
                )
            }

        }
    }

    interface MBridge {
        fun open(url: String)
        fun close()
        fun playVideo(url: String?)
        fun storePicture(url: String)
        fun expand(expandProperties: String)
        fun resize(resizeProperties: String)
        fun setOrientationProperties(orientationProperties: String)
        fun getSupports(): String
        fun setCustomClose(useCustomClose: Boolean)

        fun getDefaultPosition(): String
        fun getCurrentPosition(): String
        fun getDefaultSize(): String
        fun getMaxSize(): String
        fun getScreenSize(): String
        fun getPlacementType(): String
        fun getResizeProperties(): String
        fun getState(): String
        fun getOrientationProperties(): String
        fun isViewable(): Boolean
        fun fireVideoEvent(state: String, videoOptionsJson: String?)
        fun notifyReady()
        fun notifyLoaded()
        fun executeCallback(callback: String)
        fun getOrientation(): Int
        fun show()
        fun hide()
        fun fireError(errorReason: String?)

    }

    inner class MBridgeImpl : MBridge {

        override fun open(url: String) {
            Logger.iLog(tag, "open called with ${url}")
            // Bridge calls are synchronous, so runBlocking keeps the calling thread waiting until
            // the action has finished.
            runBlocking {
                blockableActionLauncher(this@RenderView, url)
            }
        }

        override fun close() {
            Logger.iLog(tag, "close called")
            runBlocking { initAdCoroutine(this@RenderView) }
        }

        override fun playVideo(url: String?) {
            Logger.iLog(tag, "expand called with ${url}")
            runBlocking { clickAdCoroutine(this@RenderView, url) }
        }

        override fun storePicture(url: String) {
            Logger.iLog(tag, "playVideo called with ${url}")
            runBlocking { urlDecodeLauncher(this@RenderView, url) }
        }

        override fun show() {
            Logger.iLog(tag, "resize called")
            runBlocking { viewRefreshLauncher(this@RenderView) }
        }


        override fun expand(expandProperties: String) {
            Logger.iLog(tag, "setExpandProperties called - ${expandProperties}")
            runBlocking {
                // The parse runs in the view's scope while runBlocking holds the calling thread
                // until await returns. Malformed JSON makes JSONObject throw, and that exception
                // is rethrown here to the caller.
                getScope(this@RenderView).async {
                    expandPropertiesParser(this@RenderView, expandProperties)
                }.await()
            }

        }

        override fun resize(resizeProperties: String) {
            Logger.iLog(tag, "setResizeProperties called - ${resizeProperties}")
            runBlocking {
                getScope(this@RenderView).async {
                    val property =
                        ResizeProperties.getConvertor.convert(
                            JSONObject(
                                resizeProperties
                            ), ResizeProperties::class.java
                        )
                    if (property != null) {
                        if (!property.isValid()) {
                            log(
                                "Mandatory params not present, returning without setting resize properties",
                                "resizeProperties"
                            )
                        }
                    } else {
                        log("property obj is null, returning without setting resize properties",
                            "resizeProperties")
                    }
                    // Any non-null parsed object is stored, even one that failed isValid(). Only a
                    // null result leaves the previous resize properties in place.
                    property?.let {
                        mResizeProperties = it
                    }
                }.await()
            }

        }

        override fun setOrientationProperties(orientationProperties: String) {
            runBlocking {
                getScope(this@RenderView).async {
                    val property =
                        OrientationProperties.getConvertor.convert(
                            JSONObject(
                                orientationProperties
                            ), OrientationProperties::class.java
                        )
                    // Orientation is applied only when parsing gives a non-null, valid object.
                    // Otherwise the earlier properties stay, and nothing is logged.
                    if (property != null) {
                        if (property.isValid()) {
                            mOrientationProperties = property
                            this@RenderView.setOrientationProperties(mOrientationProperties)
                        }
                    }
                }.await()
            }

        }

        override fun getSupports(): String {
            var j = ""
            // The string is returned only after the loader completes. If the loader throws, the
            // exception reaches the caller instead of the empty initial value.
            runBlocking { j = orientationPropertiesLoader(this@RenderView) }
            return j
        }

        override fun setCustomClose(useCustomClose: Boolean) {
            Logger.iLog(tag, "useCustomClose called $useCustomClose")
            runBlocking {
                getScope(this@RenderView).async { this@RenderView.setCustomClose(useCustomClose) }.await()
            }
        }

        override fun getDefaultPosition(): String {
            var j = ""
            runBlocking { j = defaultPositionLoader(this@RenderView) }
            return j
        }

        override fun getCurrentPosition(): String {
            var j = ""
            runBlocking { j = positionLoader(this@RenderView) }
            return j
        }

        override fun getDefaultSize(): String {
            var j = ""
            runBlocking { j = expandPropertiesLoader(this@RenderView) }
            return j
        }

        override fun getMaxSize(): String {
            var size = ""
            runBlocking { size = resizePropertiesLoader(this@RenderView) }
            return size
        }

        override fun getScreenSize(): String {
            var size = ""
            runBlocking { size = maxSizeTask(this@RenderView) }
            return size
        }

        override fun getPlacementType(): String {
            return placementType.value
        }


        override fun getResizeProperties(): String {
            var rs = ""
            runBlocking { rs = screenSizeLoader(this@RenderView) }
            return rs
        }

        override fun getState(): String {
            // The current state's enum name is reported in lower case.
            return mStateMachine.currentState().name.lowercase()
        }

        override fun getOrientationProperties(): String {
            return "2.0"
        }

        override fun isViewable(): Boolean {
            return mIsViewable
        }

        override fun fireVideoEvent(
            eventName: String,
            videoArguments: String?,
        ) {
            Logger.iLog(tag, "Received Video Event $eventName")
            // Only names equal to a VideoQuartile value are accepted. Any other name is logged
            // through the bridge and ignored.
            if (VideoQuartile.values().none { it.value == eventName }) {
                jsBridge.log("Invalid Event encountered", "OnVideoEvent")
                return
            }
            val json = JSONObject().put("eventName", eventName)
            if (videoArguments != null) json.put("videoArguments", videoArguments)
        }


        override fun notifyReady() {
            Log.e("Action Success", "Received")

        }


        override fun notifyLoaded() {
            runBlocking { stateDisposerLauncher(this@RenderView) }
        }

        override fun getOrientation(): Int {
            return AdSettings.currentOrientation()
        }

        override fun executeCallback(callback: String) {
            this@RenderView.executeCallback(callback)

        }

        override fun hide() {
            runBlocking { showAdCoroutine(this@RenderView) }
        }

        override fun fireError(errorReason: String?) {
            runBlocking { loadFailedCoroutine(this@RenderView, errorReason) }
        }

    }

}
