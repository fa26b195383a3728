/*
 * Hosts HTML ad content in a full-screen WebView and reports landing-page events to a
 * ViewActionListener. The owner constructs it, then calls setup to store the listeners, apply any
 * custom-browser orientation settings, install a LandingPageWebViewClient and enable JavaScript,
 * DOM storage, geolocation and zoom. The hosting activity is passed in through
 * setFullScreenActivityContext and held only weakly, as is the parent. Both close and destroy
 * finish that activity through closeActivity. destroy runs only once: the destroyed flag makes any
 * repeat call return at once.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.AdSettings.OrientationMode
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.ref.WeakReference

@SuppressLint("SetJavaScriptEnabled")
class FullScreenWebView : WebView, AdContainer {
    private val tag = FullScreenWebView::class.java.simpleName

    private var parentContainer: WeakReference<ViewGroup>? = null
    private var webViewClient: LandingPageWebViewClient? = null
    private var destroyed = false
    private var fullScreenActivity: WeakReference<Activity>? = null
    private var browserListener: ViewActionListener? = null
    private var renderListener: RenderEventListener? = null

    /**
     * These start at the default orientation mode with orientation change allowed; setup
     * overwrites both only when a custom-browser config is given.
     */
    var mForceOrientation: Int = OrientationMode.DEFAULT.value
    var mAllowOrientation: Boolean = true

    private val eventsListener = object : AdContainer.FullScreenEventsListener {
        override fun onAdScreenDisplayFailed() {
            Logger.iLog(tag, "onAdScreenDisplayFailed")
            browserListener?.onUrlLoad("CTA Launch Failed")
        }

        override fun onLandingPageOpened(layoutHolder: Any?) {
            Logger.iLog(tag, "onLandingPageOpened")
            browserListener?.onStart()
        }

        override fun onLandingPageClosed(layoutHolder: Any?) {
            Logger.iLog(tag, "onLandingPageClosed")
            browserListener?.onStop()
        }
    }

    override val fullScreenEventsListener: AdContainer.FullScreenEventsListener = eventsListener

    /**
     * Uses the app-wide current context and throws a NullPointerException if none is set, so a
     * context must exist before construction.
     */
    constructor() : super(AppContextHolder.currentContext()!!)

    fun setup(browserScreenListener: ViewActionListener, renderViewListener: RenderEventListener, mCustomBrowserConfigs: RenderConfig.AdExperience.CustomBrowser?) {
        this.browserListener = browserScreenListener
        renderListener = renderViewListener
        if (mCustomBrowserConfigs != null) {
            mForceOrientation = mCustomBrowserConfigs.forceOrientation
        }
        if (mCustomBrowserConfigs != null) {
            mAllowOrientation = mCustomBrowserConfigs.allowOrientationChange
        }

        // Captures the parent at setup time; if the view is not yet attached, this holds a
        // reference to null.
        parentContainer = WeakReference(parent as ViewGroup?)
        webViewClient = LandingPageWebViewClient().also { client -> setWebViewClient(client) }
        configureWebView()
    }

    /**
     * Does nothing until setup has installed the client.
     */
    fun clearHistoryAfterNextPage(){webViewClient?.markClearHistory()}

    /**
     * Prefers the full-screen activity and falls back to the view's own context when none was set
     * or it has been collected.
     */
    fun getContainerContext(): Context = fullScreenActivity?.get() ?: context

    override fun setFullScreenActivityContext(context: Activity?) {
        fullScreenActivity = WeakReference(context)
    }

    override fun getViewableAd(): WebView { return this}

    override fun getMarkupType(): AdContainer.MarkupType { return AdContainer.MarkupType.HTML}

    override fun isDestroyed(): Boolean { return destroyed}

    override fun destroy() {
        if(destroyed) return
        destroyed = true
        // Clearing the listener before closeActivity means destroy finishes the activity without
        // sending onStop, while close does send it.
        browserListener = null
        closeActivity()
        fullScreenActivity = null
        super.destroy()
    }

    override fun close() {closeActivity()}

    override fun release() {}

    override val placementType: AdContainer.PlacementType get() = AdContainer.PlacementType.PLACEMENT_TYPE_FULLSCREEN

    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() { viewCache.clear() }

    /**
     * Only views that were found are cached, so a missing id is looked up again on every call;
     * cached entries stay until clearViewCache.
     */
    fun findCachedView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    private fun configureWebView() {
        settings.apply {
            setGeolocationEnabled(true)
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
        }
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /**
     * The held activity must be a BellalinLandingPageActivity or null, or the cast throws.
     * finishedByUser is set before finish so the activity sees it when closing.
     */
    private fun closeActivity() {
        BellalinLandingPageActivity.unregister(this)
        (fullScreenActivity?.get() as BellalinLandingPageActivity?)?.apply { setFinishedByUser(true); finish(); }
        browserListener?.onStop()
    }
}
