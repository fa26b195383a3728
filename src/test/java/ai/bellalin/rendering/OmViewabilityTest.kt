package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.mediation.adapters.bellalin.BellalinInterstitialAdapter
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import ai.bellalin.testutil.FramedWebViewShadow
import ai.bellalin.testutil.field
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout
import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner
import com.iab.omid.library.mesonai.adsession.media.MediaEvents
import com.iab.omid.library.mesonai.adsession.media.Position
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * OM sessions of web and native ads, read back from the OM SDK stand-in; their TRACKING broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramedWebViewShadow::class])
class OmViewabilityTest {

    private lateinit var activity: Activity
    private lateinit var slot: FrameLayout

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
        slot = FrameLayout(activity)
        activity.setContentView(slot)
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The TRACKING broadcasts sent so far, as "EVENT=value". */
    private fun tracking(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "TRACKING" }
        .map { i -> i.extras!!.keySet().single().let { "$it=${i.getStringExtra(it)}" } }

    private fun omSdkInfo(vararg vendors: JSONObject) = JSONObject()
        .put("omSdkInfo", JSONObject().put("omidEnabled", true).put("vendors", JSONArray(vendors.toList())))

    private fun playPageLoad(webView: BellalinRenderView) {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "about:blank", null)
        client.onPageFinished(webView, "about:blank")
        (shadowOf(webView).getJavascriptInterface("sdkController") as MraidBridge).fireAdReady("bellalinMraidBridge")
        idle(0)
    }

    private fun banner(apis: List<Int>?, viewability: JSONObject?, contentType: Short?): BellalinBannerAdapter {
        val adapter = BellalinBannerAdapter()
        adapter.load(
            AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, Size(320, 50), apis, viewability, contentType),
            object : BellalinBannerAdapterListener {}
        )
        playPageLoad(renderView(adapter))
        return adapter
    }

    private fun renderView(adapter: BellalinBannerAdapter) =
        (adapter.getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView

    private fun session(webView: BellalinRenderView): AdSession? =
        (webView.field("viewabilityTracker") as HtmlViewabilityService?)?.viewabilitySession?.adSession

    @Test
    fun webDisplayAdSessionRunsFromAttachToDetachAndTheViewOutlivesIt() {
        val adapter = banner(null, omSdkInfo(), 1)
        val webView = renderView(adapter)
        assertNull(session(webView))
        slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(320, 50))
        idle(0)

        val adSession = session(webView)!!
        assertTrue(adSession.isStarted)
        assertSame(webView, adSession.adView)
        assertSame(webView, adSession.context.webView)
        assertEquals(CreativeType.DEFINED_BY_JAVASCRIPT, adSession.configuration.creativeType)
        assertEquals(Owner.JAVASCRIPT, adSession.configuration.impressionOwner)
        assertEquals(listOf<String>(), tracking())

        idle(1500)
        assertEquals(listOf("LOAD=LOADED", "IMPRESSION=IMPRESSION"), tracking())
        idle(1500)
        assertEquals(2, tracking().size)

        slot.removeView(adapter.getBannerView())
        assertTrue(adSession.isFinished)
        assertNull(session(webView))

        adapter.invalidate()
        assertFalse(shadowOf(webView).wasDestroyCalled())
        idle(1000)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun theViewabilityJsonAndContentTypeChooseTheWebSession() {
        fun sessionOf(apis: List<Int>?, viewability: JSONObject?, contentType: Short?): AdSession? {
            val adapter = banner(apis, viewability, contentType)
            slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(320, 50))
            idle(0)
            return session(renderView(adapter)).also { slot.removeAllViews() }
        }
        val off = JSONObject().put("omSdkInfo", JSONObject().put("omidEnabled", false))
        assertNull(sessionOf(null, off, 1))
        assertNull(sessionOf(listOf(7), null, 1))
        assertNull(sessionOf(null, omSdkInfo(), 3))
        // API framework 7 (OMID) switches on a session the JSON leaves off.
        assertEquals(CreativeType.DEFINED_BY_JAVASCRIPT, sessionOf(listOf(7), off, 1)!!.configuration.creativeType)
        val video = sessionOf(null, omSdkInfo(), 2)!!
        assertTrue(video.isStarted)
        assertEquals(CreativeType.VIDEO, video.configuration.creativeType)
        assertEquals(ImpressionType.DEFINED_BY_JAVASCRIPT, video.configuration.impressionType)
    }

    @Test
    fun fullScreenCloseButtonIsAFriendlyObstruction() {
        val adapter = BellalinInterstitialAdapter()
        adapter.load(
            AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, null, null, omSdkInfo(), 1),
            object : BellalinInterstitialAdapterListener {}
        )
        val webView = (adapter.field("interstitialAd") as FullScreenAd).renderingManager.adContainer as BellalinRenderView
        playPageLoad(webView)
        adapter.show()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).setup().get()

        val adSession = session(webView)!!
        assertTrue(adSession.isStarted)
        val obstruction = adSession.friendlyObstructions.first()
        assertSame(screen.closeButton, obstruction.view)
        assertEquals(FriendlyObstructionPurpose.CLOSE_AD, obstruction.purpose)
    }

    @Test
    fun nativeVideoSessionRecordsLoadImpressionAndMediaEvents() {
        val state = UrlHolder().apply {
            mediaType = RenderingState.MediaType.VIDEO
            metaInfo = VastProperties2(true)
            url = "omid js"
            videoElements = arrayListOf(MeasurementResource("https://127.0.0.1/verify.js", "vendor", "p=1"))
            adView = slot
        }
        val service = NativeViewabilityService(state)
        service.recordStart()
        val adSession = service.viewabilitySession!!.adSession!!
        assertTrue(adSession.isStarted)
        assertEquals(CreativeType.VIDEO, adSession.configuration.creativeType)
        assertEquals(ImpressionType.VIEWABLE, adSession.configuration.impressionType)
        assertEquals(Owner.NATIVE, adSession.configuration.mediaEventsOwner)
        assertEquals("omid js", adSession.context.omidJsScriptContent)
        val resource = adSession.context.verificationScriptResources.single()
        assertEquals("vendor" to "p=1", resource.vendorKey to resource.verificationParameters)
        assertSame(slot, adSession.adView)

        service.recordLoad()
        service.recordImpression()
        val adEvents = service.viewabilitySession!!.adEvents!!
        assertTrue(adEvents.isLoaded && adEvents.isImpressionOccurred)
        assertTrue(adEvents.vastProperties.isAutoPlay)
        assertEquals(Position.STANDALONE, adEvents.vastProperties.position)

        service.startPlaying(30f, 1f)
        service.recordVideoPlay(MediaEventsTracker.VideoState.Q1)
        service.recordVideoPlay(MediaEventsTracker.VideoState.PAUSE)
        service.recordVideoPlay(MediaEventsTracker.VideoState.RESUME)
        service.recordVideoPlay(MediaEventsTracker.VideoState.MIDPOINT)
        service.recordVolumeChange(0.5f)
        service.recordAdInteraction()
        service.recordVideoPlay(MediaEventsTracker.VideoState.Q3)
        service.recordVideoPlay(MediaEventsTracker.VideoState.COMPLETED)
        val mediaEvents = service.videoTracker!!.field("mediaEvents") as MediaEvents
        assertEquals(
            listOf("start(30.0, 1.0)", "firstQuartile", "pause", "resume", "midpoint", "volumeChange(0.5)",
                "adUserInteraction(CLICK)", "thirdQuartile", "complete"),
            mediaEvents.events
        )
        assertEquals(
            listOf("LOAD=LOADED", "IMPRESSION=IMPRESSION", "MEDIA_EVENT=START", "MEDIA_EVENT=VIDEO_Q1",
                "MEDIA_EVENT=VIDEO_PAUSE", "MEDIA_EVENT=VIDEO_RESUME", "MEDIA_EVENT=VIDEO_MIDPOINT",
                "MEDIA_EVENT=VOLUME_CHANGE", "MEDIA_EVENT=CLICK", "MEDIA_EVENT=VIDEO_Q3", "MEDIA_EVENT=VIDEO_COMPLETED"),
            tracking()
        )

        service.recordFinish()
        assertTrue(adSession.isFinished)
    }
}
