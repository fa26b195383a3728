/*
 * Tests the MRAID bridge methods that an ad page calls. setUp renders inline HTML into an
 * InlineAdView, takes its render view and bridge, completes the page load, places the slot in the
 * activity at 300x100 and shows the window, which leaves the ad in the default state and viewable.
 * Tests then call bridge methods with the namespace ns. Getters return strings, mostly JSON, that
 * are compared as text. Setters are checked by reading them back or through their effect on views
 * and activities. assertRefused checks that a refused call reaches both the page, as an evaluated
 * script, and the app, as a local broadcast.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.LocalBroadcaster
import ai.bellalin.testutil.LocalHttpServer
import ai.bellalin.testutil.ResolvingPackageManager
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.scriptsOf
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.showWindowOf
import ai.bellalin.testutil.bridge
import ai.bellalin.testutil.installViewer
import ai.bellalin.testutil.playPageLoad
import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class, ResolvingPackageManager::class])
class MraidBridgeTest {

    private lateinit var activity: Activity
    private lateinit var view: BellalinRenderView
    private lateinit var bridge: MraidBridge
    /**
     * The namespace passed first to each bridge call; the network-type calls pass a different
     * string.
     */
    private val ns = "mraidBridge"

    /** An inline MRAID ad loaded (page finished, fireAdReady) and on screen. */
    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
        // The ad is rendered before the slot is attached; playPageLoad then completes the load, so
        // the bridge starts in the default state.
        val slot = InlineAdView(activity)
        slot.render(RenderingConstants.MARKUP_TYPE_HTML, "<html><body>ad</body></html>", RenderingMetaInfo())
        view = slot.renderingManager.adContainer as BellalinRenderView
        bridge = bridge(view)
        playPageLoad(view)
        // Margins put the slot at a known offset, so default and current positions differ from
        // zero.
        activity.addContentView(slot, FrameLayout.LayoutParams(300, 100).apply { leftMargin = 20; topMargin = 30 })
        // Without a shown window the view would not be viewable and its screen location would not
        // be laid out.
        showWindowOf(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns [x, y] of v in screen pixels; the expected positions are built from the slot's
     * location, not from fixed numbers.
     */
    private fun onScreen(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }

    /**
     * Key order x, y, width, height matters, because the getters' output is compared as a string.
     */
    private fun position(x: Int, y: Int, width: Int, height: Int) =
        JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).toString()

    private fun assertRefused(message: String, action: String) {
        // Takes the latest error script evaluated in the page and requires the exact call;
        // JSONObject.quote produces the quoted, escaped literals.
        assertTrue(scriptsOf(view).last { "broadcastEvent('error'" in it }
            .contains("window.mraid.broadcastEvent('error', ${JSONObject.quote(message)}, ${JSONObject.quote(action)})"))
        // The app side is the last intent the application broadcast; the -1 default makes a
        // missing type extra fail the assertion.
        val sent = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(LocalBroadcaster.IntentActions.RENDERING_ACTION.toString(), sent.action)
        assertEquals(LocalBroadcaster.Event.ERROR.code, sent.getIntExtra("rendering_getter_setter_type", -1))
        assertEquals(JSONObject().put("message", message).put("action", action).toString(),
            JSONObject(sent.getStringExtra("rendering_getter_setter_value")!!).toString())
    }

    @Test
    fun gettersAnswerWhatTheScriptEvalsAndSettersAreReadBack() {
        // Resize properties are in dp, and density converts them to the pixel positions the bridge
        // reports.
        val density = view.resources.displayMetrics.density
        val metrics = activity.resources.displayMetrics
        val content = activity.findViewById<View>(android.R.id.content)
        val slot = view.parent as View
        assertEquals("default", bridge.getState(ns))
        assertEquals("inline", bridge.getPlacementType(ns))
        assertEquals("2.0", bridge.getVersion(ns))
        assertTrue(bridge.isViewable(ns))
        assertEquals("0", bridge.getOrientation(ns))
        // The default position is the slot's screen location with its laid-out 300x100 size;
        // before any resize, the current position equals it.
        assertEquals(position(onScreen(slot)[0], onScreen(slot)[1], 300, 100), bridge.getDefaultPosition(ns))
        assertEquals(bridge.getDefaultPosition(ns), bridge.getCurrentPosition(ns))
        // maxSize is the size of the activity's content view, not of the screen; screenSize uses
        // the display metrics.
        assertEquals(JSONObject().put("width", content.width).put("height", content.height).toString(), bridge.getMaxSize(ns))
        assertEquals(JSONObject().put("width", metrics.widthPixels).put("height", metrics.heightPixels).toString(),
            bridge.getScreenSize(ns))
        assertEquals(JSONObject().put("width", metrics.widthPixels).put("height", metrics.heightPixels)
            .put("useCustomClose", false).put("isModal", true).toString(), bridge.getExpandProperties(ns))
        assertEquals("""{"allowOrientationChange":true,"forceOrientation":"none","direction":"right"}""",
            bridge.getOrientationProperties(ns))

        // Each setter stores the JSON so that its getter returns the same string, key order
        // included.
        val expand = """{"width":300,"height":250,"useCustomClose":true,"isModal":false}"""
        bridge.setExpandProperties(ns, expand)
        assertEquals(expand, bridge.getExpandProperties(ns))
        val resize = """{"width":100,"height":30,"offsetX":10,"offsetY":5,"customClosePosition":"center","allowOffscreen":false}"""
        bridge.setResizeProperties(ns, resize)
        assertEquals(resize, bridge.getResizeProperties(ns))
        val orientation = """{"allowOrientationChange":false,"forceOrientation":"landscape","direction":"left"}"""
        bridge.setOrientationProperties(ns, orientation)
        assertEquals(orientation, bridge.getOrientationProperties(ns))

        // The resize is applied on the main looper; without idle() the state would still read
        // default.
        bridge.resize(ns)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("resized", bridge.getState(ns))
        // The offset and size are added in pixels: at density 1.5, offsetX 10 gives x + 15, and
        // height 30 gives 45 px.
        assertEquals(position(onScreen(slot)[0] + (10 * density).toInt(), onScreen(slot)[1] + (5 * density).toInt(),
            (100 * density).toInt(), (30 * density).toInt()), bridge.getCurrentPosition(ns))
        // Resizing moves the current position only; the default position stays where the slot was
        // laid out.
        assertEquals(position(onScreen(slot)[0], onScreen(slot)[1], 300, 100), bridge.getDefaultPosition(ns))
    }

    @Test
    @Suppress("DEPRECATION")
    fun networkTypeAndSupportedFeaturesAnswerWhatTheDeviceHas() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The network type is the active network's type constant; with no active network the
        // bridge returns -1.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(ConnectivityManager.TYPE_WIFI, bridge.getNetworkType("bellalinMraidBridge"))
        connectivity.setActiveNetworkInfo(null)
        assertEquals(-1, bridge.getNetworkType("bellalinMraidBridge"))

        // "tel" is supported only once an app that handles that scheme is installed; sms has none
        // here. inlineVideo is always reported true and calendar false.
        installViewer(activity, "com.dialer", "tel")
        assertEquals("true", bridge.supports(ns, "tel"))
        assertEquals("false", bridge.supports(ns, "sms"))
        assertEquals("true", bridge.supports(ns, "inlineVideo"))
        assertEquals("false", bridge.supports(ns, "calendar"))
    }

    @Test
    fun expandedAdTakesOrientationCustomCloseAndVideoAndRefusesNewExpandProperties() {
        // The server serves the video URL and is closed when the block ends.
        LocalHttpServer().use { server ->
            bridge.expand(ns, null)
            val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java,
                shadowOf(activity).nextStartedActivity).setup().get()
            assertEquals("expanded", bridge.getState(ns))
            assertEquals("inline", bridge.getPlacementType(ns))
            shadowOf(Looper.getMainLooper()).idle()
            val content = screen.findViewById<ViewGroup>(android.R.id.content)
            // Once expanded, maxSize is measured from the full-screen activity's content view.
            assertEquals(JSONObject().put("width", content.width).put("height", content.height).toString(), bridge.getMaxSize(ns))

            // The refused call must leave the stored properties unchanged.
            val before = bridge.getExpandProperties(ns)
            bridge.setExpandProperties(ns, """{"width":10,"height":10,"useCustomClose":true,"isModal":true}""")
            assertRefused("setExpandProperties can't be called on an already expanded ad.", "setExpandProperties")
            assertEquals(before, bridge.getExpandProperties(ns))

            bridge.setOrientationProperties(ns, """{"allowOrientationChange":false,"forceOrientation":"landscape","direction":"right"}""")
            // Forbidding orientation change locks the forced orientation; allowing it leaves the
            // orientation unspecified, even with portrait forced.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
            bridge.setOrientationProperties(ns, """{"allowOrientationChange":true,"forceOrientation":"portrait","direction":"right"}""")
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.requestedOrientation)

            // A custom close hides the full-screen activity's own close button, and false shows it
            // again.
            bridge.useCustomClose(ns, true)
            assertEquals(View.GONE, screen.closeButton!!.visibility)
            bridge.useCustomClose(ns, false)
            assertEquals(View.VISIBLE, screen.closeButton!!.visibility)

            // In the expanded ad the video player is added to the content view; close removes it
            // and returns the state to default.
            bridge.playVideo(ns, server.url("/clip.mp4"))
            assertNotNull((0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it is VideoPlayerView })
            bridge.close(ns)
            assertNull((0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it is VideoPlayerView })
            assertEquals("default", bridge.getState(ns))
        }
    }

    @Test
    fun invalidCallsAreRefusedIntoThePageAndByBroadcast() {
        // Each bad call is refused with its own message and action, so the checks also fix the
        // exact wording.
        bridge.open(ns, "not a url")
        assertRefused("open called with invalid url not a url", "open")
        // A non-http URL refuses the expand and leaves the state at default.
        bridge.expand(ns, "ftp://ads.example/expanded.html")
        assertRefused("Invalid URL", "expand")
        assertEquals("default", bridge.getState(ns))
        // A URL that does not look like media is refused first; a media URL is refused next
        // because this ad is inline.
        bridge.playVideo(ns, "https://ads.example/page.html")
        assertRefused("Null or empty or invalid media playback URL supplied", "playVideo")
        bridge.playVideo(ns, "https://ads.example/clip.mp4")
        assertRefused("Media playback is only supported on full screen ads! Ignoring request ...", "playVideo")
    }
}
