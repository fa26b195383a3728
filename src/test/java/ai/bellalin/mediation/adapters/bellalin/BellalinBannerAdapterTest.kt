package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.MraidBridge
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.scriptsOf
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.showWindowOf
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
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
@Config(shadows = [ScriptRecordingWebViewShadow::class])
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
}
