/*
 * Tests NativeAdAdapter from a native JSON response through to rendering, impression, clicks and
 * teardown. A local HTTP server supplies the images and records click tracker hits. render()
 * builds a new adapter and waits on the main looper's clock until the listener reports a load
 * result. container() builds the publisher's layout and shows it in the activity. Tests then bind
 * the ad to that layout and drive time, clicks and the activity lifecycle. events collects the
 * listener callbacks in order, and each render() clears it. One test also inspects the OM SDK
 * session the native renderer opens.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.testutil.LocalHttpServer
import ai.bellalin.testutil.field
import ai.bellalin.testutil.trackingBroadcasts
import ai.bellalin.testutil.waitUntil
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.Owner
import com.squareup.picasso.PicassoProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NativeAdAdapterTest {

    /**
     * Built with the test instance, so base is fixed before setUp; tearDown closes it.
     */
    private val server = LocalHttpServer()
    private val base = server.url("")
    /**
     * Cleared by render(), so each assertion sees only the latest ad's load result and what
     * followed.
     */
    private val events = ArrayList<String>()
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity

    private val listener = object : AdListener<NativeAdAdapter>() {
        override fun onAdLoadSucceeded(ad: NativeAdAdapter) { events.add("loaded") }
        override fun onAdLoadFailed(ad: NativeAdAdapter, status: String) { events.add("failed:$status") }
        override fun onAdClicked(ad: NativeAdAdapter, params: Map<Any, Any>) { events.add("clicked") }
        override fun onAdImpressed(ad: NativeAdAdapter) { events.add("impressed") }
    }

    /**
     * The video callbacks are ignored; the constructor only needs a listener.
     */
    private val videoListener = object : VideoStateListener {
        override fun onVideoStarted() {}
        override fun onVideoPaused() {}
        override fun onVideoResumed() {}
        override fun onVideoCompleted() {}
    }

    @Before
    fun setUp() {
        // Icon and media are served as image bytes, and /missing.png answers 404 to reach the
        // download-failure path.
        server.serve("/icon.png", PNG)
        server.serve("/media.png", PNG)
        server.fail("/missing.png", 404)
        // Picasso is set up by its content provider, so under Robolectric the provider must be
        // created before any image load.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() = server.close()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A response that passes every check: required title, cta and icon, media type 1 with a URL,
     * and an ad-level click with one tracker. The failure cases each change one field of it.
     */
    private fun response(iconUrl: String = "$base/icon.png", title: String = "Title") = JSONObject()
        .put("title", JSONObject().put("value", title).put("required", true))
        .put("ctaText", JSONObject().put("value", "Install").put("required", true))
        .put("description", JSONObject().put("value", "Optional text"))
        .put("icon", JSONObject().put("url", iconUrl).put("required", true))
        .put("media", JSONObject().put("type", 1).put("content", JSONObject().put("url", "$base/media.png")))
        .put("onClick", JSONObject().put("url", "$base/landing").put("openMode", 1)
            .put("clickTrackers", JSONArray().put("$base/click?id=ad")))

    /** Renders [adResponse] on a new adapter, as the host does, and waits for the load result. */
    private fun render(adResponse: Any, meta: RenderingMetaInfo = RenderingMetaInfo()): NativeAdAdapter {
        events.clear()
        val ad = NativeAdAdapter(activity, listener, videoListener)
        ad.render(RenderingConstants.MARKUP_TYPE_NATIVE, adResponse, meta)
        // The main looper's clock also paces Picasso's dispatcher.
        waitUntil({ "a load result" }) { idle(10); events.isNotEmpty() }
        return ad
    }

    /** The publisher's layout: title 1, cta 2, description 3, icon 4, media 5, shown in the activity. */
    private fun container(withMedia: Boolean = true): BellalinNativeAdContainer {
        val c = BellalinNativeAdContainer(activity)
        fun add(v: View, id: Int, h: Int) {
            v.id = id
            // Views are stacked 60 px apart by id, from id 1 at 0 to id 5 at 240, so all of them
            // are on screen.
            c.addView(v, FrameLayout.LayoutParams(200, h).apply { topMargin = (id - 1) * 60 })
        }
        add(TextView(activity), 1, 50); c.titleViewId = 1
        add(TextView(activity), 2, 50); c.ctaViewId = 2
        add(TextView(activity), 3, 50); c.descriptionViewId = 3
        add(BellalinImageView(activity), 4, 50); c.iconViewId = 4
        if (withMedia) { add(BellalinMediaView(activity), 5, 100); c.mediaViewId = 5 }
        activity.setContentView(c)
        // Lays out the new content, so visibility checks see real sizes as soon as the ad is
        // bound.
        idle(0)
        return c
    }

    @Test
    fun nativeAdLoadsRendersCountsItsImpressionAndClicks() {
        val json = response()
        // The cta gets its own landing URL and tracker, which are distinct from the ad-level ones.
        json.getJSONObject("ctaText").put("onClick", JSONObject().put("url", "$base/cta").put("openMode", 1)
            .put("clickTrackers", JSONArray().put("$base/click?id=cta")))
        val ad = render(json)
        assertEquals(listOf("loaded"), events)

        val c = container()
        ad.bindContainer(c)
        assertEquals(listOf("Title", "Install", "Optional text"), (1..3).map { c.findViewById<TextView>(it).text.toString() })
        // The asset view wraps an ImageView, which holds a drawable once the icon has loaded.
        assertTrue((c.findViewById<BellalinImageView>(4).getChildAt(0) as ImageView).drawable != null)
        assertEquals(1, c.findViewById<BellalinMediaView>(5).childCount)

        // 500 ms is not enough time seen; at 2000 ms in total the impression fires exactly once.
        idle(500)
        assertEquals(listOf("loaded"), events)
        idle(1500)
        assertEquals(listOf("loaded", "impressed"), events)

        // The title has no click action of its own: the response's is used; the cta uses its own.
        c.findViewById<TextView>(1).performClick()
        assertEquals("$base/landing", shadowOf(activity).nextStartedActivity.dataString)
        c.findViewById<TextView>(2).performClick()
        assertEquals("$base/cta", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("loaded", "impressed", "clicked", "clicked"), events)
        // Tracker pings leave the main thread, so their arrival is awaited and the hits are sorted
        // before comparing.
        server.awaitHits("/click?id=ad", "/click?id=cta")
        idle(200)
        assertEquals(listOf("/click?id=ad", "/click?id=cta"), server.hits.filter { it.startsWith("/click") }.sorted())
        ad.destroy()
    }

    @Test
    fun eachDropReasonFailsTheLoadOnce() {
        // An empty required title fails with MES-102; the failure is reported while the icon is
        // still downloading.
        render(response(title = ""))
        // The icon still downloads, but the load result has already been given.
        server.awaitHits("/icon.png")
        idle(500)
        assertEquals(listOf("failed:MES-102,EmptyAssetValue-title"), events)

        // An empty icon URL fails as invalid (MES-101); a 404 fails as a download error (MES-103).
        render(response(iconUrl = ""))
        assertEquals(listOf("failed:MES-101,InvalidAssetUrl-icon"), events)
        render(response(iconUrl = "$base/missing.png"))
        assertEquals(listOf("failed:MES-103,FailToDownloadImage-icon"), events)

        // Media of type 3 with empty content, no media at all, and a body that is not JSON all end
        // in the same generic parse failure.
        render(response().put("media", JSONObject().put("type", 3).put("content", JSONObject())))
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
        render(response().apply { remove("media") })
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
        render("{ not json")
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
    }

    @Test
    fun incompleteContainerShowsNoMediaAndCountsNoImpression() {
        val ad = render(response())
        val c = container(withMedia = false)
        // Without a media view the text and icon still bind, but the impression is never counted.
        ad.bindContainer(c)
        assertEquals("Title", c.findViewById<TextView>(1).text.toString())
        assertEquals(1, c.findViewById<BellalinImageView>(4).childCount)
        idle(3000)
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun recycleStopsTrackingAndTheLifecycleReachesTheAssetsWhileBound() {
        val ad = render(response())
        val c = container()
        ad.bindContainer(c)
        idle(500)
        // Unbinding removes the icon and media children and stops the count, so 3 s later there is
        // still no impression.
        ad.unbindContainer(c)
        assertEquals(0, c.findViewById<BellalinImageView>(4).childCount + c.findViewById<BellalinMediaView>(5).childCount)
        idle(3000)
        assertEquals(listOf("loaded"), events)

        // Bound again, the assets render anew; the activity's stop halts the count, its start resumes it.
        ad.bindContainer(c)
        assertEquals(1, c.findViewById<BellalinMediaView>(5).childCount)
        idle(500)
        // Stopping the activity halts the count started after the rebind.
        controller.pause().stop()
        idle(3000)
        assertEquals(listOf("loaded"), events)
        controller.start().resume()
        // A shown activity draws again: that frame restarts the visibility checks.
        activity.window.decorView.requestLayout()
        idle(3000)
        assertEquals(listOf("loaded", "impressed"), events)

        // After destroy, a click on the bound title reports nothing.
        ad.destroy()
        c.findViewById<TextView>(1).performClick()
        assertEquals(listOf("loaded", "impressed"), events)
    }

    @Test
    fun nativeDisplayOmSessionRecordsLoadAndImpressionOnceAtTheImpression() {
        OmidUtils.cachedOmidJs = null
        val vendor = JSONObject().put("vendorKey", "vendor").put("verificationScriptUrl", "$base/verify.js")
            .put("verificationParameters", "p=1")
        // API framework 7 (OMID) switches on the session the JSON leaves off.
        val ad = render(response(), RenderingMetaInfo(listOf(7), JSONObject().put("omSdkInfo", JSONObject().put("vendors", JSONArray().put(vendor))), 1))
        val c = container()
        ad.bindContainer(c)

        // Reaches the session by private field names through reflection, so renaming those fields
        // breaks this test.
        val service = ad.field("renderer")!!.field("nativeAdRenderer")!!.field("omsdkSession") as NativeViewabilityService
        val adSession = service.viewabilitySession!!.adSession!!
        // Binding starts the session with the container as its ad view.
        assertTrue(adSession.isStarted)
        assertSame(c, adSession.adView)
        assertEquals(CreativeType.NATIVE_DISPLAY to Owner.NONE, adSession.configuration.let { it.creativeType to it.mediaEventsOwner })
        assertEquals(activity.assets.open("omsdk-v1.js").bufferedReader().use { it.readText() }, adSession.context.omidJsScriptContent)
        val resource = adSession.context.verificationScriptResources.single()
        assertEquals(listOf("vendor", "$base/verify.js", "p=1"),
            listOf(resource.vendorKey, resource.resourceUrl.toString(), resource.verificationParameters))
        val adEvents = service.viewabilitySession!!.adEvents!!
        // The load event is not sent at bind; it is sent with the impression once the ad has been
        // visible long enough.
        assertFalse(adEvents.isLoaded)

        idle(2000)
        assertTrue(adEvents.isLoaded && adEvents.isImpressionOccurred)
        c.findViewById<TextView>(1).performClick()
        // The broadcasts keep their order: load, then impression, then the click as a media event.
        assertEquals(listOf("LOAD=LOADED", "IMPRESSION=IMPRESSION", "MEDIA_EVENT=CLICK"), trackingBroadcasts())

        ad.unbindContainer(c)
        // Unbinding finishes the session.
        assertTrue(adSession.isFinished)
    }

    companion object {
        /**
         * Image bytes served for both the icon and the media paths.
         */
        private val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        )
    }
}
