/*
 * Drives the banner adapter end to end under Robolectric. Each test loads markup through load or
 * the shared loadBanner helper, plays the WebView page load, and calls the JavaScript bridge
 * methods a creative would call. It then checks two things: the listener log, and the scripts the
 * recording WebView shadow captured. Events records every listener callback in order, so
 * assertions compare whole sequences. attach puts the banner slot into the activity, shows the
 * window and advances the main looper so impression and visibility work can run. setUp builds a
 * resumed activity and passes it to AppContextHolder.init before any load.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.BellalinFullScreenActivity
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.scriptsOf
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.showWindowOf
import ai.bellalin.testutil.bridge
import ai.bellalin.testutil.loadBanner
import ai.bellalin.testutil.playPageLoad
import ai.bellalin.testutil.renderView
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Size
import android.view.ViewGroup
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

/**
 * The shadow config installs ScriptRecordingWebViewShadow, which is what lets scriptsOf return
 * every script a render view evaluated.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class])
class BellalinBannerAdapterTest {

    /**
     * The markup fires its own ready call, so a plain load with this markup succeeds; the first
     * test also checks that the markup is handed to loadDataWithBaseURL unchanged.
     */
    private val html = "<html><body><script>bellalinMraid.fireAdReady();</script></body></html>"
    /**
     * Two bridge namespaces are in use: ns carries the standard MRAID calls such as expand, close,
     * resize and getState, and bellalinNs carries fireAdReady and fireAdFailed.
     */
    private val ns = "mraidBridge"
    private val bellalinNs = "bellalinMraidBridge"
    private lateinit var activity: Activity

    /**
     * Appends one word per callback so tests can compare the full order of events; failure keeps
     * only the status from the most recent onLoadFailed.
     */
    class Events : BellalinBannerAdapterListener {
        val log = mutableListOf<String>()
        var failure: AdapterAdRequestStatus? = null
        override fun onLoadSuccess() { log += "loaded" }
        override fun onLoadFailed(status: AdapterAdRequestStatus) { failure = status; log += "failed" }
        override fun onAdClicked() { log += "clicked" }
        override fun onAdImpression() { log += "impression" }
        override fun onAdExpanded() { log += "expanded" }
        override fun onAdCollapsed() { log += "collapsed" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
    }

    /**
     * The defaults make a valid config: the activity as context, the ready-firing markup and a
     * 320x50 size. Each rejection case overrides exactly one argument, and the three trailing
     * nulls are passed in every call.
     */
    private fun load(events: Events, context: Context = activity, markup: Any? = html, size: Size? = Size(320, 50)) =
        BellalinBannerAdapter().also {
            it.load(AdapterAdConfiguration(context, markup, RenderingConstants.MARKUP_TYPE_HTML, size, null, null, null), events)
        }

    /**
     * The 300x100 layout params, not the 320x50 load size, decide the size reported to the
     * creative. idle(3000) gives the main looper three seconds of simulated time, which the first
     * test shows is enough for the impression to be counted.
     */
    private fun attach(adapter: BellalinBannerAdapter, params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(300, 100)) {
        activity.addContentView(adapter.getBannerView(), params)
        showWindowOf(activity)
        idle(3000)
    }

    /**
     * Robolectric's main looper is paused, so queued and delayed tasks run only when this advances
     * simulated time past them.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A banner loaded (fireAdReady) and on screen past its impression. */
    private fun loaded(events: Events): Pair<BellalinBannerAdapter, BellalinRenderView> {
        val adapter = loadBanner(activity, events)
        attach(adapter)
        // Drops the load and impression entries so each test's log holds only what its own actions
        // caused.
        events.log.clear()
        return adapter to adapter.renderView()
    }

    @Test
    fun loadsMraidMarkupAndCountsOneImpressionOnScreen() {
        val events = Events()
        val adapter = load(events)
        val view = adapter.renderView()
        // The markup string is handed to the WebView unchanged.
        assertEquals(html, shadowOf(view).lastLoadDataWithBaseURL.data)

        // playPageLoad drives the WebViewClient through a first page load. The extra onPageStarted
        // below stands for a later navigation back to the markup.
        playPageLoad(view)
        // A second page start (a navigation back to the markup): the MRAID script went in once.
        shadowOf(view).webViewClient.onPageStarted(view, "about:blank", null)
        val scripts = scriptsOf(view)
        // Counting with count rather than any shows that the second page start injected no second
        // MRAID object, while the loading, default and ready broadcasts were still sent.
        assertEquals(1, scripts.count { "window.mraid=new MRAID" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','loading')" in it })
        assertTrue(scripts.any { "broadcastEvent('stateChange','default')" in it })
        assertTrue(scripts.any { "broadcastEvent('ready')" in it })
        assertEquals("default", bridge(view).getState(ns))

        // Once the load has succeeded, a late fireAdFailed is ignored: no failure event is logged,
        // and the render view stays inside the banner slot.
        bridge(view).fireAdFailed(bellalinNs, "too late")
        assertEquals(listOf("loaded"), events.log)
        assertSame(adapter.getBannerView(), view.parent)

        // Attaching to a shown window is what counts the impression. It also sends onImpression,
        // viewableChange true and the 300x100 size to the creative.
        attach(adapter)
        assertEquals(listOf("loaded", "impression"), events.log)
        assertTrue(scripts.any { "window.bellalinMraid.broadcastEvent('onImpression')" in it })
        assertTrue(scripts.any { "broadcastEvent('viewableChange',true)" in it })
        assertTrue(scripts.any { "broadcastEvent('sizeChange', 300, 100)" in it })

        // Seen once: shown again, it counts nothing more.
        (adapter.getBannerView()!!.parent as ViewGroup).removeView(adapter.getBannerView())
        // After the slot is detached and attached again, the log is unchanged, so the impression
        // is reported at most once per adapter.
        attach(adapter)
        assertEquals(listOf("loaded", "impression"), events.log)
    }

    @Test
    fun rejectedConfigsFailAndBuildNothing() {
        // A missing size and a zero width or height all give this same status text.
        val banner = "InvalidAdapterConfig: Banner size: INVALID_KEY"
        val cases = listOf<Pair<(Events) -> BellalinBannerAdapter, String>>(
            { e: Events -> load(e, markup = null) } to "InvalidAdMarkup: Ad mark up is empty",
            { e: Events -> load(e, size = null) } to banner,
            { e: Events -> load(e, size = Size(0, 50)) } to banner,
            { e: Events -> load(e, size = Size(320, 0)) } to banner,
            { e: Events -> load(e, context = activity.application) } to "InvalidAdapterConfig: Activity Context: INVALID_KEY"
        )
        // Each case uses fresh Events and a fresh adapter, so an earlier failure cannot hide a
        // later one.
        for ((loadWith, expected) in cases) {
            val events = Events()
            val adapter = loadWith(events)
            assertEquals(listOf("failed"), events.log)
            // A rejected load reports exactly one failure, keeps no banner view and drops the
            // listener reference.
            assertEquals(expected, events.failure!!.javaClass.simpleName + ": " + events.failure!!.message)
            assertNull(adapter.getBannerView())
            assertNull(adapter.adapterListener)
        }
    }

    @Test
    fun fireAdFailedIsTheLoadFailureAndOnlyTheFirstOutcomeCounts() {
        val events = Events()
        val view = load(events).renderView()
        // The failure arrives first, so it decides the load: the later fireAdReady reports
        // nothing, and the view is never placed in a slot.
        bridge(view).fireAdFailed(bellalinNs, "no fill")
        bridge(view).fireAdReady(bellalinNs)
        assertEquals(listOf("failed"), events.log)
        assertTrue(events.failure is AdapterAdRequestStatus.S2SRenderError)
        assertEquals("no fill", events.failure!!.message)
        assertNull(view.parent)

        // A reason of the literal string undefined is replaced by a generic message rather than
        // passed through.
        val undefined = Events()
        bridge(load(undefined).renderView()).fireAdFailed(bellalinNs, "undefined")
        assertEquals("Failure in loading the WebView", undefined.failure!!.message)
    }

    @Test
    fun expandMovesTheAdFullScreenAndCloseBringsItBackInline() {
        val events = Events()
        val (adapter, view) = loaded(events)
        val slot = adapter.getBannerView() as InlineAdView

        // Calling expand without a URL moves this same render view into the full-screen activity,
        // and the adapter reports clicked before expanded.
        bridge(view).expand(ns, null)
        assertEquals("expanded", bridge(view).getState(ns))
        // While expanded, the slot's first child carries MAX_VIEW_ID instead of the render view.
        // After close, the render view is back as the slot's only child.
        assertEquals(BellalinRenderView.MAX_VIEW_ID, slot.getChildAt(0).id)
        // The expand started an activity. Building that activity from the started intent lets the
        // test check that the render view became its container and now sits in its window.
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        assertSame(screen.get().adContainer, view)
        assertSame(screen.get().window.decorView, view.rootView)
        assertEquals(listOf("clicked", "expanded"), events.log)

        // A close from the creative restores the default state, puts the view back in the slot and
        // finishes the activity. collapsed is reported by the time it is destroyed, and the render
        // view itself is not destroyed.
        bridge(view).close(ns)
        assertEquals("default", bridge(view).getState(ns))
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

        // With a URL, a second render view loads that URL full screen, while the original view
        // stays in the banner slot.
        bridge(view).expand(ns, "https://ads.example/expanded.html")
        assertEquals("expanded", bridge(view).getState(ns))
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup()
        val second = screen.get().adContainer as BellalinRenderView
        assertNotSame(view, second)
        assertEquals("https://ads.example/expanded.html", shadowOf(second).lastLoadedUrl)
        assertSame(adapter.getBannerView(), view.parent)
        assertEquals(listOf("clicked", "expanded"), events.log)

        // Here the activity's close button, not the creative, ends the expansion. The original
        // view returns to default, and the second view is destroyed along with the activity.
        screen.get().closeButton!!.performClick()
        assertEquals("default", bridge(view).getState(ns))
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("clicked", "expanded", "collapsed"), events.log)
        assertTrue(second.isDestroyed())
    }

    @Test
    fun resizeTakesTheGivenSizeAndOffsetAndCloseUndoesItThenHides() {
        val (adapter, view) = loaded(Events())
        // Resize properties are given in dp, but the view's size and offset are in pixels, so each
        // expected value is scaled by density. For example, at density 2 the view would become
        // 200x60 px, shifted by 20 and 10.
        val density = view.resources.displayMetrics.density

        bridge(view).setResizeProperties(ns,
            """{"width":100,"height":30,"offsetX":10,"offsetY":5,"customClosePosition":"top-left","allowOffscreen":true}""")
        bridge(view).resize(ns)
        // idle(0) runs the layout work already queued on the main looper without advancing time.
        idle(0)
        assertEquals("resized", bridge(view).getState(ns))
        assertTrue(scriptsOf(view).any { "broadcastEvent('stateChange','resized')" in it })
        assertEquals((100 * density).toInt() to (30 * density).toInt(), view.width to view.height)
        assertEquals(10 * density to 5 * density, view.translationX to view.translationY)
        // Because customClosePosition is set, a close button is added, and it is found by its
        // fixed id.
        assertNotNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        bridge(view).close(ns)
        idle(0)
        assertEquals("default", bridge(view).getState(ns))
        // A close from resized restores the 300 px width that attach gave the view and clears the
        // offset.
        assertEquals(300 to 0f, view.width to view.translationX)
        assertNull(view.findViewById(BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID))

        // A second close, now from the default state, hides the ad and removes the render view
        // from the slot.
        bridge(view).close(ns)
        assertEquals("hidden", bridge(view).getState(ns))
        assertEquals(0, (adapter.getBannerView() as InlineAdView).childCount)
    }

    @Test
    fun invalidateDestroysTheViewAndDropsTheListeners() {
        val events = Events()
        val (adapter, view) = loaded(events)
        // invalidate destroys the render view through WebView.destroy, detaches it, and clears
        // both the banner view and the listener.
        adapter.invalidate()
        assertNull(adapter.getBannerView())
        assertNull(adapter.adapterListener)
        assertTrue(view.isDestroyed())
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
        // A bridge call after invalidate reaches no listener, so the log stays empty.
        bridge(view).close(ns)
        assertEquals(listOf<String>(), events.log)
    }
}
