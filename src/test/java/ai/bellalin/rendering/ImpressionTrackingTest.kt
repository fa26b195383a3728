package ai.bellalin.rendering

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.testutil.FramedWebViewShadow
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import android.app.Activity
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Impressions of web ads (a banner's render view) through ContextImpressionTracker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramedWebViewShadow::class])
class ImpressionTrackingTest {

    private lateinit var activity: Activity
    private lateinit var slot: FrameLayout
    private val events = ArrayList<String>()

    private val bannerListener = object : BellalinBannerAdapterListener {
        override fun onLoadSuccess() { events.add("loaded") }
        override fun onLoadFailed(status: BellalinAdRequestStatus.AdapterAdRequestStatus) { events.add("failed") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdImpression() { events.add("impression") }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
        slot = FrameLayout(activity)
        activity.setContentView(slot)
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Loads a banner as the host does and plays the page load and the creative's fireAdReady. */
    private fun loadBanner(viewability: JSONObject? = null, contentType: Short? = 1): Pair<BellalinBannerAdapter, BellalinRenderView> {
        val adapter = BellalinBannerAdapter()
        adapter.load(
            AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, Size(320, 50), listOf(7), viewability, contentType),
            bannerListener
        )
        val webView = (adapter.getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "about:blank", null)
        client.onPageFinished(webView, "about:blank")
        (shadowOf(webView).getJavascriptInterface("sdkController") as MraidBridge).fireAdReady("bellalinMraidBridge")
        idle(0)
        assertEquals(listOf("loaded"), events)
        return adapter to webView
    }

    private fun show(adapter: BellalinBannerAdapter, width: Int = 320, height: Int = 50, top: Int = 0) {
        slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(width, height).apply { topMargin = top })
        idle(0)
    }

    @Test
    fun bannerOnScreenCountsOneImpression() {
        val (adapter) = loadBanner()
        show(adapter)
        idle(500)
        assertEquals(listOf("loaded"), events)
        idle(1000)
        assertEquals(listOf("loaded", "impression"), events)

        // Once seen, the view is no longer tracked: moving it away and back counts nothing more.
        slot.removeView(adapter.getBannerView())
        show(adapter)
        idle(3000)
        assertEquals(listOf("loaded", "impression"), events)
        adapter.invalidate()
    }

    @Test
    fun onlyTheMinimumVisibleShareForTheMinimumTimeCounts() {
        val screenHeight = slot.height
        // 40% inside the screen: never counts.
        val (adapter) = loadBanner()
        show(adapter, height = 100, top = screenHeight - 40)
        idle(3000)
        assertEquals(listOf("loaded"), events)
        adapter.invalidate()

        // 60% inside the screen: counts after the minimum time.
        events.clear()
        val (second) = loadBanner()
        show(second, height = 100, top = screenHeight - 60)
        idle(1500)
        assertEquals(listOf("loaded", "impression"), events)
        second.invalidate()
    }

    @Test
    fun detachingStopsTheCountAndReattachingStartsItAgain() {
        val (adapter) = loadBanner()
        show(adapter)
        idle(700)
        slot.removeView(adapter.getBannerView())
        idle(3000)
        assertEquals(listOf("loaded"), events)

        // The time seen before the detach does not carry over.
        show(adapter)
        idle(700)
        assertEquals(listOf("loaded"), events)
        idle(800)
        assertEquals(listOf("loaded", "impression"), events)

        // A hidden view is not seen either.
        events.clear()
        val (hidden) = loadBanner()
        show(hidden)
        hidden.getBannerView()!!.visibility = View.INVISIBLE
        idle(3000)
        assertEquals(listOf("loaded"), events)
        hidden.getBannerView()!!.visibility = View.VISIBLE
        idle(1500)
        assertEquals(listOf("loaded", "impression"), events)
    }
}
