/*
 * Checks Open Measurement sessions for three kinds of ad: banners rendered in a web view,
 * full-screen interstitials, and native video driven through NativeViewabilityService. The
 * testutil helpers load the ads, and session reads the live AdSession through the render view's
 * private viewabilityTracker. trackingBroadcasts returns the TRACKING events sent so far. Every
 * test starts from one Activity whose content is an empty FrameLayout slot, and the main looper
 * moves only through idle. So session start, the load and impression broadcasts and web view
 * destruction happen only as the test advances time.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.mediation.adapters.bellalin.BellalinInterstitialAdapter
import ai.bellalin.rendering.MediaEventsTracker.VideoState.COMPLETED
import ai.bellalin.rendering.MediaEventsTracker.VideoState.MIDPOINT
import ai.bellalin.rendering.MediaEventsTracker.VideoState.PAUSE
import ai.bellalin.rendering.MediaEventsTracker.VideoState.Q1
import ai.bellalin.rendering.MediaEventsTracker.VideoState.Q3
import ai.bellalin.rendering.MediaEventsTracker.VideoState.RESUME
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.field
import ai.bellalin.testutil.fullScreenRenderView
import ai.bellalin.testutil.loadBanner
import ai.bellalin.testutil.playPageLoad
import ai.bellalin.testutil.renderView
import ai.bellalin.testutil.trackingBroadcasts
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.mesonai.adsession.Owner
import com.iab.omid.library.mesonai.adsession.media.MediaEvents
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * OM sessions of web and native ads, read back from the OM SDK stand-in; their TRACKING broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class])
class OmViewabilityTest {

    private lateinit var activity: Activity
    /**
     * Ads are attached to and detached from this slot, and the web session's lifetime follows that
     * attachment.
     */
    private lateinit var slot: FrameLayout

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
        slot = FrameLayout(activity)
        activity.setContentView(slot)
        // Runs the tasks posted during setup before any test begins.
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Viewability JSON with OMID enabled, passed as the viewability argument of loadBanner and
     * AdapterAdConfiguration.
     */
    private fun omSdkInfo() = JSONObject().put("omSdkInfo", JSONObject().put("omidEnabled", true))

    /**
     * Null when there is no tracker or no session, which is how tests see that a session has not
     * started or has ended.
     */
    private fun session(webView: BellalinRenderView): AdSession? =
        (webView.field("viewabilityTracker") as HtmlViewabilityService?)?.viewabilitySession?.adSession

    @Test
    fun webDisplayAdSessionRunsFromAttachToDetachAndTheViewOutlivesIt() {
        val adapter = loadBanner(activity, object : BellalinBannerAdapterListener {}, viewability = omSdkInfo())
        val webView = adapter.renderView()
        // Loaded but not attached: no session yet.
        assertNull(session(webView))
        slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(320, 50))
        idle(0)

        // Attaching starts the session on the render view, with impressions owned by JavaScript,
        // but nothing is broadcast before time passes.
        val adSession = session(webView)!!
        assertTrue(adSession.isStarted)
        assertSame(webView, adSession.adView)
        assertSame(webView, adSession.context.webView)
        assertEquals(Owner.JAVASCRIPT, adSession.configuration.impressionOwner)
        assertEquals(listOf<String>(), trackingBroadcasts())

        // After 1.5 s, LOAD and IMPRESSION are broadcast once each; another 1.5 s adds nothing, so
        // neither repeats.
        idle(1500)
        assertEquals(listOf("LOAD=LOADED", "IMPRESSION=IMPRESSION"), trackingBroadcasts())
        idle(1500)
        assertEquals(2, trackingBroadcasts().size)

        // Detaching finishes the session at once and removes it from the tracker.
        slot.removeView(adapter.getBannerView())
        assertTrue(adSession.isFinished)
        assertNull(session(webView))

        // invalidate delays the destroy: the web view survives the call and is destroyed within 1
        // s of looper time.
        adapter.invalidate()
        assertFalse(shadowOf(webView).wasDestroyCalled())
        idle(1000)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun theViewabilityJsonAndContentTypeChooseTheWebSession() {
        // Loads a banner with the given API frameworks, viewability JSON and content type,
        // attaches it so any session starts, and empties the slot before returning.
        fun sessionOf(apis: List<Int>?, viewability: JSONObject?, contentType: Short?): AdSession? {
            val adapter = loadBanner(activity, object : BellalinBannerAdapterListener {}, apis, viewability, contentType)
            slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(320, 50))
            idle(0)
            return session(adapter.renderView()).also { slot.removeAllViews() }
        }
        val off = JSONObject().put("omSdkInfo", JSONObject().put("omidEnabled", false))
        // omidEnabled false gives no session; content type 3 gives none even with OMID on.
        assertNull(sessionOf(null, off, 1))
        assertNull(sessionOf(null, omSdkInfo(), 3))
        // API framework 7 (OMID) switches on a session the JSON leaves off.
        assertEquals(CreativeType.DEFINED_BY_JAVASCRIPT, sessionOf(listOf(7), off, 1)!!.configuration.creativeType)
        // Content type 2 with OMID on gives a VIDEO creative type instead of
        // DEFINED_BY_JAVASCRIPT.
        assertEquals(CreativeType.VIDEO, sessionOf(null, omSdkInfo(), 2)!!.configuration.creativeType)
    }

    @Test
    fun fullScreenCloseButtonIsAFriendlyObstruction() {
        val adapter = BellalinInterstitialAdapter()
        adapter.load(
            AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, null, null, omSdkInfo(), 1),
            object : BellalinInterstitialAdapterListener {}
        )
        // The page load completes before show, and the started intent then builds the full-screen
        // activity that owns the close button.
        val webView = fullScreenRenderView(adapter, "interstitialAd")
        playPageLoad(webView)
        adapter.show()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).setup().get()

        val adSession = session(webView)!!
        assertTrue(adSession.isStarted)
        // The close button is the first friendly obstruction, with purpose CLOSE_AD.
        val obstruction = adSession.friendlyObstructions.first()
        assertSame(screen.closeButton, obstruction.view)
        assertEquals(FriendlyObstructionPurpose.CLOSE_AD, obstruction.purpose)
    }

    @Test
    fun nativeVideoSessionRecordsLoadImpressionAndMediaEvents() {
        // A native video state built by hand; VastProperties2(true) is what makes isAutoPlay true
        // below, and the verification resource supplies the vendor key.
        val state = NativeRenderingState().apply {
            mediaType = RenderingState.MediaType.VIDEO
            metaInfo = VastProperties2(true)
            omidJs = "omid js"
            verificationResources = arrayListOf(MeasurementResource("https://127.0.0.1/verify.js", "vendor", "p=1"))
            adView = slot
        }
        val service = NativeViewabilityService(state)
        // recordStart creates and starts the session; native video gives VIDEO creative type and
        // NATIVE ownership of media events.
        service.recordStart()
        val adSession = service.viewabilitySession!!.adSession!!
        assertTrue(adSession.isStarted)
        assertEquals(CreativeType.VIDEO to Owner.NATIVE, adSession.configuration.let { it.creativeType to it.mediaEventsOwner })
        assertEquals("omid js", adSession.context.omidJsScriptContent)
        assertEquals("vendor", adSession.context.verificationScriptResources.single().vendorKey)

        // Recorded after recordStart, whose session receives them as adEvents.
        service.recordLoad()
        service.recordImpression()
        val adEvents = service.viewabilitySession!!.adEvents!!
        assertTrue(adEvents.isLoaded && adEvents.isImpressionOccurred && adEvents.vastProperties.isAutoPlay)

        // Video of 30 s at volume 1.
        service.startPlaying(30f, 1f)
        listOf(Q1, PAUSE, RESUME, MIDPOINT).forEach { service.recordVideoPlay(it) }
        service.recordVolumeChange(0.5f)
        service.recordAdInteraction()
        listOf(Q3, COMPLETED).forEach { service.recordVideoPlay(it) }
        // Every call appears once in the MediaEvents log in call order; the interaction is logged
        // as adUserInteraction(CLICK).
        assertEquals(
            listOf("start(30.0, 1.0)", "firstQuartile", "pause", "resume", "midpoint", "volumeChange(0.5)",
                "adUserInteraction(CLICK)", "thirdQuartile", "complete"),
            (service.videoTracker!!.field("mediaEvents") as MediaEvents).events
        )
        // Each recorded event also sends one TRACKING broadcast, with the event name after the
        // '='.
        assertEquals(
            listOf("LOADED", "IMPRESSION", "START", "VIDEO_Q1", "VIDEO_PAUSE", "VIDEO_RESUME", "VIDEO_MIDPOINT",
                "VOLUME_CHANGE", "CLICK", "VIDEO_Q3", "VIDEO_COMPLETED"),
            trackingBroadcasts().map { it.substringAfter('=') }
        )
        // recordFinish ends the session.
        service.recordFinish()
        assertTrue(adSession.isFinished)
    }
}
