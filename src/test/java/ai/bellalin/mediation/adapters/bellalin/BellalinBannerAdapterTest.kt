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
import ai.bellalin.testutil.ResolvingPackageManagerShadow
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
@Config(shadows = [ScriptRecordingWebViewShadow::class, ResolvingPackageManagerShadow::class])
class BellalinBannerAdapterTest {

    private val html = "<html><body><script>bellalinMraid.fireAdReady();</script></body></html>"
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

    private fun renderViewOf(adapter: BellalinBannerAdapter) =
        (adapter.getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView

    private fun bridgeOf(view: BellalinRenderView) =
        shadowOf(view).getJavascriptInterface("sdkController") as MraidBridge

    /** Plays the browser engine: the markup loaded as about:blank, page started and finished. */
    private fun pageLoads(view: BellalinRenderView) {
        shadowOf(view).pushEntryToHistory("about:blank")
        val client = shadowOf(view).webViewClient
        client.onPageStarted(view, "about:blank", null)
        client.onPageFinished(view, "about:blank")
    }

    @Test
    fun loadsMraidMarkupAndCountsOneImpressionOnScreen() {
        val events = Events()
        val adapter = load(events)
        val view = renderViewOf(adapter)
        assertEquals(html, shadowOf(view).lastLoadDataWithBaseURL.data)

        pageLoads(view)
        val scripts = scriptsOf(view)
        assertEquals(1, scripts.count { "window.mraid=new MRAID" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','loading')" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','default')" in it })
        assertTrue(scripts.any { "broadcastEvent('ready')" in it })
        assertEquals("default", bridgeOf(view).getState("mraidBridge"))

        bridgeOf(view).fireAdReady("bellalinMraidBridge")
        bridgeOf(view).fireAdFailed("bellalinMraidBridge", "too late")
        assertEquals(listOf("loaded"), events.log)
        assertSame(adapter.getBannerView(), view.parent)

        activity.addContentView(adapter.getBannerView(), FrameLayout.LayoutParams(640, 100))
        showWindowOf(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("loaded", "impression"), events.log)
        assertTrue(scripts.any { "window.bellalinMraid.broadcastEvent('onImpression')" in it })
        assertTrue(scripts.any { "broadcastEvent('viewableChange',true)" in it })
        assertTrue(scripts.any { "broadcastEvent('sizeChange', 640, 100)" in it })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("loaded", "impression"), events.log)
    }

    /** A banner loaded (fireAdReady) and on screen past its impression. */
    private fun onScreen(events: Events): Pair<BellalinBannerAdapter, BellalinRenderView> {
        val adapter = load(events)
        val view = renderViewOf(adapter)
        pageLoads(view)
        bridgeOf(view).fireAdReady("bellalinMraidBridge")
        activity.addContentView(adapter.getBannerView(), FrameLayout.LayoutParams(640, 100))
        showWindowOf(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        events.log.clear()
        return adapter to view
    }

    @Test
    fun rejectedConfigsFailAndBuildNothing() {
        val cases = listOf<Pair<(Events) -> BellalinBannerAdapter, String>>(
            { e: Events -> load(e, markup = null) } to "InvalidAdMarkup: Ad mark up is empty",
            { e: Events -> load(e, size = null) } to "InvalidAdapterConfig: Banner size: INVALID_KEY",
            { e: Events -> load(e, size = Size(0, 50)) } to "InvalidAdapterConfig: Banner size: INVALID_KEY",
            { e: Events -> load(e, size = Size(320, 0)) } to "InvalidAdapterConfig: Banner size: INVALID_KEY",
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
        val view = renderViewOf(load(events))
        pageLoads(view)
        bridgeOf(view).fireAdFailed("bellalinMraidBridge", "no fill")
        bridgeOf(view).fireAdReady("bellalinMraidBridge")
        assertEquals(listOf("failed"), events.log)
        assertTrue(events.failure is AdapterAdRequestStatus.S2SRenderError)
        assertEquals("no fill", events.failure!!.message)
        assertNull(view.parent)

        val undefined = Events()
        bridgeOf(renderViewOf(load(undefined))).fireAdFailed("bellalinMraidBridge", "undefined")
        assertEquals("Failure in loading the WebView", undefined.failure!!.message)
    }

    @Test
    fun expandMovesTheAdFullScreenAndCloseBringsItBackInline() {
        val events = Events()
        val (adapter, view) = onScreen(events)
        val slot = adapter.getBannerView() as InlineAdView

        bridgeOf(view).expand("mraidBridge", null)
        assertEquals("expanded", bridgeOf(view).getState("mraidBridge"))
        assertEquals(BellalinRenderView.MAX_VIEW_ID, slot.getChildAt(0).id)
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        assertSame(screen.get().adContainer, view)
        assertSame(screen.get().window.decorView, view.rootView)
        assertEquals(listOf("clicked", "expanded"), events.log)

        bridgeOf(view).close("mraidBridge")
        assertEquals("default", bridgeOf(view).getState("mraidBridge"))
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
        val (adapter, view) = onScreen(events)

        bridgeOf(view).expand("mraidBridge", "https://ads.example/expanded.html")
        assertEquals("expanded", bridgeOf(view).getState("mraidBridge"))
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        val second = screen.get().adContainer as BellalinRenderView
        assertNotSame(view, second)
        assertEquals("https://ads.example/expanded.html", shadowOf(second).lastLoadedUrl)
        assertSame(adapter.getBannerView(), view.parent)
        assertEquals(listOf("clicked", "expanded"), events.log)

        screen.get().closeButton!!.performClick()
        assertEquals("default", bridgeOf(view).getState("mraidBridge"))
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("clicked", "expanded", "collapsed"), events.log)
        assertTrue(second.isDestroyed())
    }

    @Test
    fun resizeTakesTheGivenSizeAndOffsetAndCloseUndoesItThenHides() {
        val (adapter, view) = onScreen(Events())
        val density = view.resources.displayMetrics.density
        val scripts = scriptsOf(view)

        bridgeOf(view).setResizeProperties("mraidBridge",
            """{"width":100,"height":30,"offsetX":10,"offsetY":5,"customClosePosition":"top-left","allowOffscreen":true}""")
        bridgeOf(view).resize("mraidBridge")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("resized", bridgeOf(view).getState("mraidBridge"))
        assertTrue(scripts.any { "broadcastEvent('stateChange','resized')" in it })
        assertEquals((100 * density).toInt(), view.width)
        assertEquals((30 * density).toInt(), view.height)
        assertEquals(10 * density, view.translationX)
        assertEquals(5 * density, view.translationY)
        assertNotNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        bridgeOf(view).close("mraidBridge")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("default", bridgeOf(view).getState("mraidBridge"))
        assertEquals(640, view.width)
        assertEquals(0f, view.translationX)
        assertNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        bridgeOf(view).close("mraidBridge")
        assertEquals("hidden", bridgeOf(view).getState("mraidBridge"))
        assertEquals(0, (adapter.getBannerView() as InlineAdView).childCount)
    }

    @Test
    fun clicksReachTheListenerAndTheClickThroughHandler() {
        val events = Events()
        val (_, view) = onScreen(events)

        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://ads.example/landing"))
        assertEquals(listOf("clicked"), events.log)
        assertEquals(BellalinLandingPageActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)

        val storeLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app?id=ads.example"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(storeLink, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "StoreActivity"; exported = true }
        })
        bridgeOf(view).open("mraidBridge", "https://store.example/app?id=ads.example")
        assertEquals(listOf("clicked", "clicked", "left"), events.log)
        assertEquals("StoreActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun invalidateDestroysTheViewAndDropsTheListeners() {
        val events = Events()
        val (adapter, view) = onScreen(events)
        adapter.invalidate()
        assertNull(adapter.getBannerView())
        assertNull(adapter.adapterListener)
        assertTrue(view.isDestroyed())
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
        bridgeOf(view).close("mraidBridge")
        assertEquals(emptyList<String>(), events.log)
    }
}
