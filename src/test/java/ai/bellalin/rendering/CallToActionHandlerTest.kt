/*
 * Drives click-through from three sources: a loaded HTML banner, its landing page, and a native
 * ad. A package manager shadow resolves the installed fake viewers. Each test edits the shared
 * RenderConfig that setUp registers with ServiceLocator, installs fake apps or a Custom Tabs
 * browser, and then triggers an MRAID open or a WebView navigation. It then checks which intent
 * the application started and whether the listener heard clicked, left or both.
 * FakeCustomTabsService keeps the session callback, which lets a test send the navigation event a
 * browser would send when it shows the tab. Because config is a single object, changes made in a
 * test apply to every banner loaded after them.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.testutil.ResolvingPackageManager
import ai.bellalin.testutil.installViewer
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.ScriptRecordingWebViewShadow.Companion.scriptsOf
import ai.bellalin.testutil.bridge
import ai.bellalin.testutil.loadBanner
import ai.bellalin.testutil.renderView
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
 * Click-through: a creative's open or navigation goes through CallToActionHandler's open modes
 * (deep link, Custom Tab, in-app browser, external) as the render config lists them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class, ResolvingPackageManager::class])
class CallToActionHandlerTest {

    /** A browser's Custom Tabs service: keeps the session callback so the test can show the tab. */
    private class FakeCustomTabsService : ICustomTabsService.Stub() {
        /**
         * Set by newSession, so after an open it holds the session the tab was started with.
         * newSessionWithExtras delegates to newSession, so both entry points record it.
         */
        var callback: ICustomTabsCallback? = null
        /**
         * warmup accepts; the remaining methods return fixed answers and keep no state.
         */
        override fun warmup(flags: Long) = true
        override fun newSession(cb: ICustomTabsCallback) = true.also { callback = cb }
        override fun newSessionWithExtras(cb: ICustomTabsCallback, extras: Bundle?) = newSession(cb)
        override fun mayLaunchUrl(cb: ICustomTabsCallback?, url: Uri?, extras: Bundle?, others: List<Bundle>?) = true
        override fun extraCommand(name: String?, args: Bundle?): Bundle? = null
        override fun updateVisuals(cb: ICustomTabsCallback?, bundle: Bundle?) = false
        override fun requestPostMessageChannel(cb: ICustomTabsCallback?, origin: Uri?) = false
        override fun requestPostMessageChannelWithExtras(cb: ICustomTabsCallback?, origin: Uri?, extras: Bundle?) = false
        override fun postMessage(cb: ICustomTabsCallback?, message: String?, extras: Bundle?) = 0
        override fun validateRelationship(cb: ICustomTabsCallback?, relation: Int, origin: Uri?, extras: Bundle?) = false
        override fun receiveFile(cb: ICustomTabsCallback?, uri: Uri?, purpose: Int, extras: Bundle?) = false
        override fun isEngagementSignalsApiAvailable(cb: ICustomTabsCallback?, extras: Bundle?) = false
        override fun setEngagementSignalsCallback(cb: ICustomTabsCallback?, callback: IBinder?, extras: Bundle?) = false
    }

    private lateinit var activity: Activity
    /**
     * Tests change its nested settings, such as adExperience.openMode, mraid.cctEnabled,
     * fraudDetection and customBrowser, before they load a banner.
     */
    private val config = RenderConfig()
    private val events = mutableListOf<String>()
    private val offer = "https://advertiser.example/offer"

    @Before
    fun setUp() {
        // The config is registered before the activity and AppContextHolder are set up, so
        // everything built afterwards in the test can find it.
        ServiceLocator.setConfig(CoreConfig.RENDER, config)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
    }

    /** Loads an HTML banner as the host does; the creative is ready. */
    private fun loadedBanner(): WebView {
        // The listener records only loaded, clicked and left. The log is cleared after the load
        // check, so each test asserts only click-through events.
        val view = loadBanner(activity, object : BellalinBannerAdapterListener {
            override fun onLoadSuccess() { events += "loaded" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdUserLeftApplication() { events += "left" }
        }).renderView()
        assertEquals(listOf("loaded"), events)
        events.clear()
        return view
    }

    /**
     * Returns the client's boolean: true means the URL was taken over rather than loaded by the
     * WebView.
     */
    private fun navigate(view: WebView, url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads from the application shadow, so starts made through the activity are seen too; each
     * call removes the intent it returns.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Installs a browser that serves Custom Tabs through [service]. */
    private fun installCustomTabsBrowser(service: FakeCustomTabsService) {
        // installViewer makes com.browser resolve http URLs. The service entry with the
        // CustomTabsService action filter marks the browser as serving Custom Tabs, and binding to
        // it returns the fake service.
        installViewer(activity, "com.browser", "http")
        val component = ComponentName("com.browser", "com.browser.TabsService")
        shadowOf(activity.packageManager).addServiceIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForService(
            component, IntentFilter("android.support.customtabs.action.CustomTabsService")
        )
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service)
    }

    /**
     * Takes the next started intent and requires that it targets the landing page activity.
     */
    private fun startedLandingPage(): Intent {
        val started = nextStarted()!!
        assertEquals(BellalinLandingPageActivity::class.java.name, started.component?.className)
        return started
    }

    @Test
    fun creativeOpenShowsTheUrlInTheLandingPageActivity() {
        val view = loadedBanner()

        // No app resolves the URL and no browser serves Custom Tabs: the in-app browser opens it.
        bridge(view).open("mraidBridge", offer)

        assertEquals(listOf("clicked"), events)
        val landing = Robolectric.buildActivity(BellalinLandingPageActivity::class.java, startedLandingPage()).setup().get()
        // The landing page's content view holds a container whose first child is the page WebView.
        val page = (landing.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue(page is FullScreenWebView)
        assertEquals(offer, shadowOf(page as WebView).lastLoadedUrl)
    }

    @Test
    fun deepLinkStartsTheFirstExportedAppThatResolvesTheUrl() {
        // installViewer returns the component that is expected to start. com.hidden is installed
        // with its activity not exported.
        val app = installViewer(activity, "com.advertiser", "advertiser")
        installViewer(activity, "com.hidden", "hidden", exported = false)
        val view = loadedBanner()

        // The client returns true: the WebView does not load the deep link itself.
        assertTrue(navigate(view, "advertiser://offer/7"))

        val started = nextStarted()!!
        assertEquals(app, started.component)
        assertEquals(Uri.parse("advertiser://offer/7"), started.data)
        // A deep link into an app reports both clicked and left.
        assertEquals(listOf("clicked", "left"), events)

        // An app that does not export its activity is passed over: the in-app browser opens it.
        events.clear()
        navigate(view, "hidden://offer")
        startedLandingPage()
        // The in-app browser fallback reports clicked only, with no left.
        assertEquals(listOf("clicked"), events)
    }

    @Test
    fun customTabOpensWhenABrowserServesThemAndTheMraidConfigAllowsThem() {
        // openMode is the ordered list of modes tried for this test.
        config.adExperience!!.openMode = arrayListOf(4, 3, 1)
        // Two browsers and no default one: the one that serves Custom Tabs is used.
        installViewer(activity, "com.viewer", "http")
        // With the chooser enabled, no single browser is the default for http.
        shadowOf(activity.packageManager).setShouldShowActivityChooser(true)
        val service = FakeCustomTabsService()
        installCustomTabsBrowser(service)
        val view = loadedBanner()

        bridge(view).open("mraidBridge", offer)
        // idle runs queued work, including the service connection, before the tab intent is read.
        idle()

        val tab = nextStarted()!!
        assertEquals("com.browser", tab.`package`)
        assertEquals(Uri.parse(offer), tab.data)
        // The SESSION extra ties the started tab to the fake service's session; left is reported
        // only after that session's callback fires.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(listOf("clicked"), events)
        // The user leaves the app once the browser shows the tab (navigation event 5).
        service.callback!!.onNavigationEvent(5, null)
        idle()
        assertEquals(listOf("clicked", "left"), events)

        // With Custom Tabs off in the MRAID config, the next mode (in-app browser) takes the URL.
        config.mraid!!.cctEnabled = false
        events.clear()
        // A new banner is loaded after the config change, from the same shared config.
        bridge(loadedBanner()).open("mraidBridge", offer)
        idle()
        startedLandingPage()
        assertEquals(listOf("clicked"), events)
    }

    @Test
    fun appInstallUrlsSkipTheInAppBrowserAndOpenExternally() {
        val view = loadedBanner()
        // A store URL is opened externally, even though the plain offer URL in the first test went
        // to the in-app browser.
        val store = "https://play.google.com/store/apps/details?id=com.advertiser"

        bridge(view).open("mraidBridge", store)

        val external = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals(Uri.parse(store), external.data)
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The intent has no component, so the system picks the handler; left is reported, as for a
        // deep link.
        assertNull(external.component)
        assertEquals(listOf("clicked", "left"), events)
    }

    @Test
    fun externalOpenFallsBackToTheIntentUrlsFallbackThenReportsAnInvalidUrl() {
        // checkActivities makes startActivity throw when nothing resolves the intent, so an
        // unresolvable URL really fails to start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Only an https viewer is installed. It can take the fallback store URL, but nothing
        // handles the market scheme.
        installViewer(activity, "com.browser", "https")
        val view = loadedBanner()
        val store = "https://play.google.com/store/apps/details?id=com.advertiser"

        // No store app is installed: the intent: URL's browser_fallback_url is opened instead.
        navigate(view, "intent://details?id=com.advertiser#Intent;scheme=market;package=com.android.vending;S.browser_fallback_url=$store;end")

        assertEquals(Uri.parse(store), nextStarted()!!.data)
        assertEquals(listOf("clicked", "left"), events)

        // When no mode opens the URL, the creative hears an error event.
        events.clear()
        // Nothing resolves market, so nothing starts. clicked is still reported without left, and
        // the creative receives an error event.
        navigate(view, "market://details?id=com.advertiser")
        assertNull(nextStarted())
        assertEquals(listOf("clicked"), events)
        val scripts = scriptsOf(view)
        // JSONObject.quote produces the quoted, escaped message in the form the broadcast script
        // embeds it.
        val message = JSONObject.quote("open called with invalid url market://details?id=com.advertiser")
        assertTrue(scripts.any { it.contains("broadcastEvent('error', $message, \"open\")") })
    }

    @Test
    fun clicksOutsideTheTouchWindowAreDroppedWhenTheFraudConfigBlocksThem() {
        // With shouldBlockAction on, a click needs a recent touch on the view.
        config.fraudDetection.shouldBlockAction = true
        val view = loadedBanner()

        bridge(view).open("mraidBridge", offer)
        // A blocked navigation is still consumed (the client returns true), so the WebView does
        // not load it either.
        assertTrue(navigate(view, offer))
        assertEquals(emptyList<String>(), events)
        assertNull(nextStarted())

        // A touch opens the window (userTouchResetTime, 1000 ms by default) for both paths.
        val now = SystemClock.uptimeMillis()
        // A single touch lets both the open and the navigation through while its window is open.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bridge(view).open("mraidBridge", offer)
        startedLandingPage()
        navigate(view, offer)
        startedLandingPage()
        assertEquals(listOf("clicked", "clicked"), events)

        // After 1000 ms of simulated time the window has closed, so both paths are dropped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        bridge(view).open("mraidBridge", offer)
        navigate(view, offer)
        assertEquals(listOf("clicked", "clicked"), events)
        assertNull(nextStarted())
    }

    @Test
    fun landingPageTakesTheConfigOrientationHandsAppLinksOnAndGoesBackInHistoryBeforeClosing() {
        // This sets the landing page's own orientation policy, which is separate from the MRAID
        // orientation properties.
        config.adExperience!!.customBrowser!!.apply {
            forceOrientation = AdSettings.OrientationMode.LANDSCAPE.value
            allowOrientationChange = false
        }
        val app = installViewer(activity, "com.advertiser", "advertiser")
        bridge(loadedBanner()).open("mraidBridge", offer)
        val controller = Robolectric.buildActivity(BellalinLandingPageActivity::class.java, startedLandingPage()).setup()
        val landing = controller.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landing.requestedOrientation)
        val page = (landing.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        val client = shadowOf(page).webViewClient

        // Web links load in the page; other links go to the app that resolves them.
        assertFalse(client.shouldOverrideUrlLoading(page, "$offer/details"))
        assertTrue(client.shouldOverrideUrlLoading(page, "advertiser://offer"))
        assertEquals(app, nextStarted()!!.component)

        // With two history entries, the first Back goes back in the WebView and keeps the activity
        // open. The second Back finishes the activity.
        shadowOf(page).pushEntryToHistory(offer)
        shadowOf(page).pushEntryToHistory("$offer/details")
        landing.onBackPressed()
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertFalse(landing.isFinishing)

        landing.onBackPressed()
        assertTrue(landing.isFinishing)
        controller.pause().stop().destroy()
        // Destroying the activity destroys the page both as an AdContainer and through
        // WebView.destroy.
        assertTrue((page as AdContainer).isDestroyed())
        assertTrue(shadowOf(page).wasDestroyCalled())
    }

    @Test
    fun nativeClickOpensExternallyInMode1AndInACustomTabOtherwiseFallingBackToExternal() {
        // Only the click and leave callbacks record anything; the video listener is passed but
        // does nothing.
        val ad = NativeAdAdapter(activity, object : AdListener<NativeAdAdapter>() {
            override fun onAdClicked(ad: NativeAdAdapter, params: Map<Any, Any>) { events += "clicked" }
            override fun onUserLeftApplication(ad: NativeAdAdapter) { events += "left" }
        }, object : VideoStateListener {
            override fun onVideoStarted() {}
            override fun onVideoPaused() {}
            override fun onVideoResumed() {}
            override fun onVideoCompleted() {}
        })
        // The title's onClick asks for openMode 1 and the CTA's for openMode 2, each with its own
        // URL.
        ad.render(2, """{"title": {"value": "Offer", "onClick": {"url": "$offer/1", "openMode": 1}},
            "ctaText": {"value": "Open", "onClick": {"url": "$offer/2", "openMode": 2}}}""", RenderingMetaInfo())
        val container = BellalinNativeAdContainer(activity)
        container.addView(TextView(activity).apply { id = 11 })
        container.addView(TextView(activity).apply { id = 12 })
        // The container finds the title and CTA views by these ids, which is how clicks on them
        // reach each asset's onClick.
        container.titleViewId = 11
        container.ctaViewId = 12
        ad.bindContainer(container)

        container.findViewById<TextView>(11).performClick()
        // The intent has no package, so the system picks the handler; clicked and left are both
        // reported.
        assertEquals(Uri.parse("$offer/1"), nextStarted()!!.also { assertNull(it.`package`) }.data)
        assertEquals(listOf("clicked", "left"), events)

        // No browser serves Custom Tabs yet: the URL is launched externally.
        container.findViewById<TextView>(12).performClick()
        assertEquals(Uri.parse("$offer/2"), nextStarted()!!.also { assertNull(it.`package`) }.data)
        assertEquals(listOf("clicked", "left", "clicked", "left"), events)

        // Once a Custom Tabs browser is installed, the same openMode 2 click goes to that
        // browser's package.
        installCustomTabsBrowser(FakeCustomTabsService())
        container.findViewById<TextView>(12).performClick()
        idle()
        val tab = nextStarted()!!
        assertEquals("com.browser", tab.`package`)
        assertEquals(Uri.parse("$offer/2"), tab.data)
    }
}
