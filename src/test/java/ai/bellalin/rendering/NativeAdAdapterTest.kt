package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import ai.bellalin.testutil.field
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NativeAdAdapterTest {

    private lateinit var server: HttpServer
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var base: String
    private val events = ArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var controller: ActivityController<Activity>

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests.add(ex.requestMethod + " " + ex.requestURI)
            val body = if (ex.requestURI.path.endsWith(".png")) PNG else ByteArray(0)
            ex.sendResponseHeaders(if (ex.requestURI.path.startsWith("/missing")) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private val listener = object : AdListener<NativeAdAdapter>() {
        override fun onAdLoadSucceeded(ad: NativeAdAdapter) { events.add("loaded") }
        override fun onAdLoadFailed(ad: NativeAdAdapter, status: String) { events.add("failed:$status") }
        override fun onAdClicked(ad: NativeAdAdapter, params: Map<Any, Any>) { events.add("clicked") }
        override fun onAdImpressed(ad: NativeAdAdapter) { events.add("impressed") }
    }

    private val videoListener = object : VideoStateListener {
        override fun onVideoStarted() {}
        override fun onVideoPaused() {}
        override fun onVideoResumed() {}
        override fun onVideoCompleted() {}
    }

    private fun response(iconUrl: String = "$base/icon.png", title: String = "Title") = JSONObject()
        .put("title", JSONObject().put("value", title).put("required", true))
        .put("ctaText", JSONObject().put("value", "Install").put("required", true))
        .put("description", JSONObject().put("value", "Optional text"))
        .put("icon", JSONObject().put("url", iconUrl).put("required", true))
        .put("media", JSONObject().put("type", 1).put("content", JSONObject().put("url", "$base/media.png")))
        .put("onClick", JSONObject().put("url", "$base/landing").put("openMode", 1)
            .put("clickTrackers", org.json.JSONArray().put("$base/click?id=1")))

    /** Runs the main looper until [done] holds, giving Picasso's and the IO threads time to work. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Picasso's dispatcher thread batches its results on the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun container(withMedia: Boolean = true): BellalinNativeAdContainer {
        val c = BellalinNativeAdContainer(activity)
        fun add(v: android.view.View, id: Int, h: Int) {
            v.id = id
            c.addView(v, FrameLayout.LayoutParams(200, h).apply { topMargin = (id - 1) * 60 })
        }
        add(TextView(activity), 1, 50); c.titleViewId = 1
        add(TextView(activity), 2, 50); c.ctaViewId = 2
        add(TextView(activity), 3, 50); c.descriptionViewId = 3
        add(BellalinImageView(activity), 4, 50); c.iconViewId = 4
        if (withMedia) { add(BellalinMediaView(activity), 5, 100); c.mediaViewId = 5 }
        activity.setContentView(c)
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    @Test
    fun nativeAdLoadsRendersCountsItsImpressionAndClicks() {
        val ad = NativeAdAdapter(activity, listener, videoListener)
        ad.render(RenderingConstants.TYPE_TWO, response(), RenderingMetaInfo(null, null, 1))
        waitFor { events.isNotEmpty() }
        assertEquals(requests.toString(), listOf("loaded"), events)

        val c = container()
        ad.bindContainer(c)
        assertEquals("Title", c.findViewById<TextView>(1).text.toString())
        assertEquals("Install", c.findViewById<TextView>(2).text.toString())
        assertEquals("Optional text", c.findViewById<TextView>(3).text.toString())
        val icon = c.findViewById<BellalinImageView>(4).getChildAt(0) as ImageView
        assertTrue(icon.drawable != null)
        assertEquals(1, c.findViewById<BellalinMediaView>(5).childCount)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("loaded"), events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf("loaded", "impressed"), events)

        c.findViewById<TextView>(1).performClick()
        assertEquals(listOf("loaded", "impressed", "clicked"), events)
        assertEquals("$base/landing", shadowOf(activity).nextStartedActivity.dataString)
        waitFor { requests.contains("GET /click?id=1") }
        assertTrue(requests.toString(), requests.contains("GET /click?id=1"))

        ad.unbindContainer(c)
        assertEquals(0, c.findViewById<BellalinImageView>(4).childCount)
        assertEquals(0, c.findViewById<BellalinMediaView>(5).childCount)
        ad.destroy()
    }

    /** Renders [adResponse] on a new adapter and returns it once Picasso and the looper are done. */
    private fun render(adResponse: Any): NativeAdAdapter {
        events.clear()
        val ad = NativeAdAdapter(activity, listener, videoListener)
        ad.render(RenderingConstants.TYPE_TWO, adResponse, RenderingMetaInfo())
        waitFor { events.isNotEmpty() }
        return ad
    }

    @Test
    fun eachDropReasonFailsTheLoadOnce() {
        val noTitle = response(title = "")
        render(noTitle)
        // The icon still downloads, but the load result has already been given.
        waitFor { requests.contains("GET /icon.png") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("failed:MES-102,EmptyAssetValue-title"), events)

        render(response(iconUrl = ""))
        assertEquals(listOf("failed:MES-101,InvalidAssetUrl-icon"), events)
        render(response(iconUrl = "$base/missing.png"))
        assertEquals(listOf("failed:MES-103,FailToDownloadImage-icon"), events)

        render(response().put("media", JSONObject().put("type", 3).put("content", JSONObject())))
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
        render(response().put("media", JSONObject().put("type", 1).put("content", "not an object")))
        assertTrue(events.toString(), events.single().startsWith("failed:Ad Failed to Parse"))
        render(response().apply { remove("media") })
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
        render("{ not json")
        assertEquals(listOf("failed:Ad Failed to Parse"), events)
    }

    @Test
    fun incompleteContainerShowsNoMediaAndCountsNoImpression() {
        val ad = render(response())
        assertEquals(listOf("loaded"), events)
        val c = container(withMedia = false)
        ad.bindContainer(c)
        assertEquals("Title", c.findViewById<TextView>(1).text.toString())
        assertEquals(1, c.findViewById<BellalinImageView>(4).childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun recycleStopsTrackingAndTheLifecycleReachesTheAssetsWhileBound() {
        val ad = render(response())
        val c = container()
        ad.bindContainer(c)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        ad.unbindContainer(c)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("loaded"), events)

        // Bound again; the activity's stop halts the count, its start resumes it.
        ad.bindContainer(c)
        assertEquals(1, c.findViewById<BellalinMediaView>(5).childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("loaded"), events)
        controller.start().resume()
        // A shown activity draws again: that frame restarts the visibility checks.
        activity.window.decorView.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("loaded", "impressed"), events)

        ad.destroy()
        c.findViewById<TextView>(1).performClick()
        assertEquals(listOf("loaded", "impressed"), events)
    }

    @Test
    fun nativeDisplayOmSessionRecordsLoadAndImpressionOnceAtTheImpression() {
        OmidUtils.cachedOmidJs = null
        val vendor = JSONObject().put("vendorKey", "vendor").put("verificationScriptUrl", "$base/verify.js")
            .put("verificationParameters", "p=1")
        val viewability = JSONObject().put("omSdkInfo", JSONObject().put("vendors", org.json.JSONArray().put(vendor)))
        val ad = NativeAdAdapter(activity, listener, videoListener)
        // API framework 7 (OMID) switches the session on.
        ad.render(RenderingConstants.TYPE_TWO, response(), RenderingMetaInfo(listOf(7), viewability, 1))
        waitFor { events.isNotEmpty() }
        val c = container()
        ad.bindContainer(c)

        val service = ad.field("renderer")!!.field("nativeAdRenderer")!!.field("omsdkSession") as NativeViewabilityService
        val adSession = service.viewabilitySession!!.adSession!!
        assertTrue(adSession.isStarted)
        assertSame(c, adSession.adView)
        assertEquals(CreativeType.NATIVE_DISPLAY, adSession.configuration.creativeType)
        assertEquals(ImpressionType.VIEWABLE, adSession.configuration.impressionType)
        assertEquals(Owner.NATIVE, adSession.configuration.impressionOwner)
        assertEquals(Owner.NONE, adSession.configuration.mediaEventsOwner)
        assertEquals(activity.assets.open("omsdk-v1.js").bufferedReader().use { it.readText() },
            adSession.context.omidJsScriptContent)
        val resource = adSession.context.verificationScriptResources.single()
        assertEquals(listOf("vendor", "$base/verify.js", "p=1"),
            listOf(resource.vendorKey, resource.resourceUrl.toString(), resource.verificationParameters))
        val adEvents = service.viewabilitySession!!.adEvents!!
        assertFalse(adEvents.isLoaded)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(adEvents.isLoaded && adEvents.isImpressionOccurred)
        c.findViewById<TextView>(1).performClick()
        assertEquals(listOf("LOAD=LOADED", "IMPRESSION=IMPRESSION", "MEDIA_EVENT=CLICK"),
            shadowOf(activity.application).broadcastIntents.filter { it.action == "TRACKING" }
                .map { i -> i.extras!!.keySet().single().let { "$it=${i.getStringExtra(it)}" } })

        ad.unbindContainer(c)
        assertTrue(adSession.isFinished)
        ad.destroy()
    }

    companion object {
        private val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        )
    }
}
