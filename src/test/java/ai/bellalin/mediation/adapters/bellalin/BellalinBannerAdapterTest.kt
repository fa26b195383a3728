package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.BellalinFullScreenActivity
import ai.bellalin.rendering.BellalinLandingPageActivity
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.MraidBridge
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.testutil.ResolvingPackageManager
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.scriptsOf
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.showWindowOf
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class, ResolvingPackageManager::class])
class BellalinBannerAdapterTest {

    private val html = "<html><body><script>bellalinMraid.fireAdReady();</script></body></html>"
    private val ns = "mraidBridge"
    private val bellalinNs = "bellalinMraidBridge"
    private lateinit var activity: Activity

    class Events : BellalinBannerAdapterListener {
        val log = mutableListOf<String>()
        var failure: AdapterAdRequestStatus? = null
        override fun onLoadSuccess() { log += "loaded" }
        override fun onLoadFailed(status: AdapterAdRequestStatus) { failure = status; log += "failed" }
        override fun onAdClicked() { log += "clicked" }
        override fun onAdImpression() { log += "impression" }
        override fun onAdUserLeftApplication() { log += "left" }
        override fun onAdExpanded() { log += "expanded" }
        override fun onAdCollapsed() { log += "collapsed" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
    }

    private fun load(events: Events, context: Context = activity, markup: Any? = html, size: Size? = Size(320, 50)) =
        BellalinBannerAdapter().also {
            it.load(AdapterAdConfiguration(context, markup, RenderingConstants.TYPE_ONE, size, null, null, null), events)
        }

    private val BellalinBannerAdapter.renderView
        get() = (getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView

    private val BellalinRenderView.bridge get() = shadowOf(this).getJavascriptInterface("sdkController") as MraidBridge

    /** Plays the browser engine: the markup loaded as about:blank, page started and finished. */
    private fun pageLoads(view: BellalinRenderView) {
        shadowOf(view).pushEntryToHistory("about:blank")
        shadowOf(view).webViewClient.onPageStarted(view, "about:blank", null)
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
    }

    private fun attach(adapter: BellalinBannerAdapter, params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(300, 100)) {
        activity.addContentView(adapter.getBannerView(), params)
        showWindowOf(activity)
        idle(3000)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A banner loaded (fireAdReady) and, unless told otherwise, on screen past its impression. */
    private fun loaded(events: Events, onScreen: Boolean = true): Pair<BellalinBannerAdapter, BellalinRenderView> {
        val adapter = load(events)
        pageLoads(adapter.renderView)
        adapter.renderView.bridge.fireAdReady(bellalinNs)
        if (onScreen) attach(adapter)
        events.log.clear()
        return adapter to adapter.renderView
    }

    @Test
    fun loadsMraidMarkupAndCountsOneImpressionOnScreen() {
        val events = Events()
        val adapter = load(events)
        val view = adapter.renderView
        assertEquals(html, shadowOf(view).lastLoadDataWithBaseURL.data)

        pageLoads(view)
        shadowOf(view).webViewClient.onPageStarted(view, "about:blank", null)
        val scripts = scriptsOf(view)
        assertEquals(1, scripts.count { "window.mraid=new MRAID" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','loading')" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','default')" in it })
        assertTrue(scripts.any { "broadcastEvent('ready')" in it })
        assertEquals("default", view.bridge.getState(ns))

        view.bridge.fireAdReady(bellalinNs)
        view.bridge.fireAdFailed(bellalinNs, "too late")
        assertEquals(listOf("loaded"), events.log)
        assertSame(adapter.getBannerView(), view.parent)

        attach(adapter)
        assertEquals(listOf("loaded", "impression"), events.log)
        assertTrue(scripts.any { "window.bellalinMraid.broadcastEvent('onImpression')" in it })
        assertTrue(scripts.any { "broadcastEvent('viewableChange',true)" in it })
        assertTrue(scripts.any { "broadcastEvent('sizeChange', 300, 100)" in it })
        idle(3000)
        assertEquals(listOf("loaded", "impression"), events.log)
    }

    @Test
    fun impressionWaitsForTheConfiguredShareVisibleForTheConfiguredTime() {
        val events = Events()
        val (adapter, _) = loaded(events, onScreen = false)
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val params = FrameLayout.LayoutParams(300, 100).apply { topMargin = content.height - 40 }
        attach(adapter, params)
        assertEquals("40% visible", listOf<String>(), events.log)

        adapter.getBannerView()!!.layoutParams = params.apply { topMargin = content.height - 50 }
        idle(900)
        assertEquals("50% visible for less than 1 s", listOf<String>(), events.log)
        idle(600)
        assertEquals(listOf("impression"), events.log)
    }

    @Test
    fun rejectedConfigsFailAndBuildNothing() {
        val banner = "InvalidAdapterConfig: Banner size: INVALID_KEY"
        val cases = listOf<Pair<(Events) -> BellalinBannerAdapter, String>>(
            { e: Events -> load(e, markup = null) } to "InvalidAdMarkup: Ad mark up is empty",
            { e: Events -> load(e, size = null) } to banner,
            { e: Events -> load(e, size = Size(0, 50)) } to banner,
            { e: Events -> load(e, size = Size(320, 0)) } to banner,
            { e: Events -> load(e, context = activity.application) } to "InvalidAdapterConfig: Activity Context: INVALID_KEY"
        )
        for ((loadWith, expected) in cases) {
            val events = Events()
            val adapter = loadWith(events)
            assertEquals(listOf("failed"), events.log)
            assertEquals(expected, events.failure!!.javaClass.simpleName + ": " + events.failure!!.message)
            assertNull(adapter.getBannerView())
            assertNull(adapter.adapterListener)
        }
    }

    @Test
    fun fireAdFailedIsTheLoadFailureAndOnlyTheFirstOutcomeCounts() {
        val events = Events()
        val view = load(events).renderView
        pageLoads(view)
        view.bridge.fireAdFailed(bellalinNs, "no fill")
        view.bridge.fireAdReady(bellalinNs)
        assertEquals(listOf("failed"), events.log)
        assertTrue(events.failure is AdapterAdRequestStatus.S2SRenderError)
        assertEquals("no fill", events.failure!!.message)
        assertNull(view.parent)

        val undefined = Events()
        load(undefined).renderView.bridge.fireAdFailed(bellalinNs, "undefined")
        assertEquals("Failure in loading the WebView", undefined.failure!!.message)
    }

    @Test
    fun expandMovesTheAdFullScreenAndCloseBringsItBackInline() {
        val events = Events()
        val (adapter, view) = loaded(events)
        val slot = adapter.getBannerView() as InlineAdView

        view.bridge.expand(ns, null)
        assertEquals("expanded", view.bridge.getState(ns))
        assertEquals(BellalinRenderView.MAX_VIEW_ID, slot.getChildAt(0).id)
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        assertSame(screen.get().adContainer, view)
        assertSame(screen.get().window.decorView, view.rootView)
        assertEquals(listOf("clicked", "expanded"), events.log)

        view.bridge.close(ns)
        assertEquals("default", view.bridge.getState(ns))
        assertSame(slot, view.parent)
        assertEquals(1, slot.childCount)
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("clicked", "expanded", "collapsed"), events.log)
        assertFalse(view.isDestroyed())
    }

    @Test
    fun expandWithUrlShowsThatUrlFullScreenUntilTheCloseButton() {
        val events = Events()
        val (adapter, view) = loaded(events)

        view.bridge.expand(ns, "https://ads.example/expanded.html")
        assertEquals("expanded", view.bridge.getState(ns))
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        val second = screen.get().adContainer as BellalinRenderView
        assertNotSame(view, second)
        assertEquals("https://ads.example/expanded.html", shadowOf(second).lastLoadedUrl)
        assertSame(adapter.getBannerView(), view.parent)
        assertEquals(listOf("clicked", "expanded"), events.log)

        screen.get().closeButton!!.performClick()
        assertEquals("default", view.bridge.getState(ns))
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("clicked", "expanded", "collapsed"), events.log)
        assertTrue(second.isDestroyed())
    }

    @Test
    fun resizeTakesTheGivenSizeAndOffsetAndCloseUndoesItThenHides() {
        val (adapter, view) = loaded(Events())
        val density = view.resources.displayMetrics.density

        view.bridge.setResizeProperties(ns,
            """{"width":100,"height":30,"offsetX":10,"offsetY":5,"customClosePosition":"top-left","allowOffscreen":true}""")
        view.bridge.resize(ns)
        idle(0)
        assertEquals("resized", view.bridge.getState(ns))
        assertTrue(scriptsOf(view).any { "broadcastEvent('stateChange','resized')" in it })
        assertEquals((100 * density).toInt() to (30 * density).toInt(), view.width to view.height)
        assertEquals(10 * density to 5 * density, view.translationX to view.translationY)
        assertNotNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        view.bridge.close(ns)
        idle(0)
        assertEquals("default", view.bridge.getState(ns))
        assertEquals(300 to 0f, view.width to view.translationX)
        assertNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        view.bridge.close(ns)
        assertEquals("hidden", view.bridge.getState(ns))
        assertEquals(0, (adapter.getBannerView() as InlineAdView).childCount)
    }

    @Test
    fun clicksReachTheListenerAndTheClickThroughHandler() {
        val events = Events()
        val (_, view) = loaded(events)

        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://ads.example/landing"))
        assertEquals(listOf("clicked"), events.log)
        assertEquals(BellalinLandingPageActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)

        val storeLink = "https://store.example/app?id=ads.example"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "StoreActivity"; exported = true }
            })
        view.bridge.open(ns, storeLink)
        assertEquals(listOf("clicked", "clicked", "left"), events.log)
        assertEquals("StoreActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun invalidateDestroysTheViewAndDropsTheListeners() {
        val events = Events()
        val (adapter, view) = loaded(events)
        adapter.invalidate()
        assertNull(adapter.getBannerView())
        assertNull(adapter.adapterListener)
        assertTrue(view.isDestroyed())
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
        view.bridge.close(ns)
        assertEquals(listOf<String>(), events.log)
    }
}
