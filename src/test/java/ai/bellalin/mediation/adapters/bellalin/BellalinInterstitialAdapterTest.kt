/*
 * Covers the interstitial adapter's life cycle, one step at a time. load builds a full-screen
 * render view, which is fetched with fullScreenRenderView under the interstitialAd key, and
 * playPageLoad makes the adapter ready. show then starts BellalinFullScreenActivity from the host,
 * and the test builds that activity from the started intent. Closing it with the button or with
 * Back finishes the activity and reports dismissed. The shared listener writes every callback into
 * one list, failures as class name and message, so each test compares a whole sequence. setUp must
 * pass the host activity to AppContextHolder.init before any load.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.BellalinFullScreenActivity
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.CloseButtonView
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import ai.bellalin.testutil.bridge
import ai.bellalin.testutil.fullScreenRenderView
import ai.bellalin.testutil.playPageLoad
import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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

@RunWith(RobolectricTestRunner::class)
class BellalinInterstitialAdapterTest {

    /**
     * A single list records every callback; onLoadFailed writes entries such as S2SRenderError:no
     * fill.
     */
    private val events = mutableListOf<String>()
    private val listener = object : BellalinInterstitialAdapterListener {
        override fun onLoadSuccess() { events += "loaded" }
        override fun onLoadFailed(status: AdapterAdRequestStatus) { events += "${status.javaClass.simpleName}:${status.message}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdDisplayFailed() { events += "displayFailed" }
        override fun onAdDismissed() { events += "dismissed" }
    }
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(host)
    }

    /**
     * Only the markup varies. The size is null, which the interstitial accepts even though the
     * banner adapter rejects a null size.
     */
    private fun config(markup: Any? = "<div>ad</div>") =
        AdapterAdConfiguration(host, markup, RenderingConstants.MARKUP_TYPE_HTML, null, null, null, null)

    /**
     * Returns only after the page load has been played, so the adapter is ready and loaded has
     * been logged.
     */
    private fun load(): Pair<BellalinInterstitialAdapter, BellalinRenderView> {
        val adapter = BellalinInterstitialAdapter()
        adapter.load(config(), listener)
        val view = fullScreenRenderView(adapter, "interstitialAd")
        playPageLoad(view)
        return adapter to view
    }

    @Test
    fun loadShowDisplayCloseDismiss() {
        val (adapter, view) = load()
        assertEquals(listOf("loaded"), events)
        assertTrue(adapter.isReady())
        // Not yet shown, the view has no parent: its default position is an empty object.
        assertEquals("{}", bridge(view).getDefaultPosition("mraidBridge"))
        // Both properties are set before show: forcing landscape and turning on custom close. The
        // full-screen activity applies them once it opens, as the assertions below check.
        bridge(view).setOrientationProperties("mraidBridge", """{"allowOrientationChange":false,"forceOrientation":"landscape","direction":"right"}""")
        bridge(view).useCustomClose("mraidBridge", true)

        adapter.show()
        val controller = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val activity = controller.get()
        // A pause and resume cycle leaves the log at loaded and displayed, so a resume does not
        // report displayed again.
        controller.pause().resume()
        assertEquals(listOf("loaded", "displayed"), events)
        assertSame(activity.window.decorView, view.rootView)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.height)
        // The close button is looked up by its fixed id. While useCustomClose is true, it stays
        // GONE.
        val close = activity.findViewById<CloseButtonView>(65532)
        assertEquals(View.GONE, close.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Turning custom close off makes the native button visible. Clicking it finishes the
        // activity and, once the activity is destroyed, reports dismissed and destroys the view.
        bridge(view).useCustomClose("mraidBridge", false)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("loaded", "displayed", "dismissed"), events)
        assertTrue(view.isDestroyed())
    }

    @Test
    fun rejectedConfigsAndCreativeFailure() {
        // Null markup and an application context are each rejected at load, and they are reported
        // in the order the calls were made.
        BellalinInterstitialAdapter().load(config(markup = null), listener)
        BellalinInterstitialAdapter().load(
            AdapterAdConfiguration(RuntimeEnvironment.getApplication(), "<div/>", RenderingConstants.MARKUP_TYPE_HTML, null, null, null, null),
            listener
        )
        assertEquals(listOf("InvalidAdMarkup:Ad mark up is empty", "InvalidAdapterConfig:Context: INVALID_KEY"), events)
        events.clear()

        // fireAdFailed decides the load; a later fireAdReady cannot change it.
        val adapter = BellalinInterstitialAdapter()
        adapter.load(config(), listener)
        val view = fullScreenRenderView(adapter, "interstitialAd")
        // The failure is reported with the S2SRenderError class and the reason given by the
        // creative.
        bridge(view).fireAdFailed("bellalinMraidBridge", "no fill")
        bridge(view).fireAdReady("bellalinMraidBridge")
        assertEquals(listOf("S2SRenderError:no fill"), events)
        // A load that fails leaves the adapter not ready.
        assertFalse(adapter.isReady())
    }

    @Test
    fun showDoesNothingBeforeLoadAndAfterInvalidate() {
        // Neither show, before load or after invalidate, may start an activity. The single null
        // check at the end covers both calls.
        val fresh = BellalinInterstitialAdapter()
        assertFalse(fresh.isReady())
        fresh.show()

        val (adapter, _) = load()
        adapter.invalidate()
        assertFalse(adapter.isReady())
        adapter.show()
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun backKeyClosesAsTheUser() {
        val (adapter, view) = load()
        adapter.show()
        val controller = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Back is sent as a down event followed by an up event. The activity treats it like the
        // close button: it finishes, reports dismissed and destroys the view.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("loaded", "displayed", "dismissed"), events)
        assertTrue(view.isDestroyed())
    }

    @Test
    fun missingOrMismatchedContainerFailsTheDisplay() {
        val (adapter, view) = load()
        adapter.show()
        val intent = shadowOf(host).nextStartedActivity

        // An activity finished in onCreate goes straight to onDestroy.
        intent.removeExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE)
        val mismatched = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).create()
        assertTrue(mismatched.get().isFinishing)
        mismatched.destroy()

        // Unregistering the view leaves the intent with no container to show.
        BellalinFullScreenActivity.unregisterContainer(view)
        val missing = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).create()
        assertTrue(missing.get().isFinishing)
        missing.destroy()
        // The two failed launches together log displayFailed only once, and the view is left
        // undestroyed.
        assertEquals(listOf("loaded", "displayFailed"), events)
        assertFalse(view.isDestroyed())
    }
}
