/*
 * Helpers that drive the SDK's web ad rendering in tests. loadBanner loads fixed markup through
 * BellalinBannerAdapter, and playPageLoad then acts out the page load and ready call a browser
 * would make, idling the main looper afterwards. renderView and fullScreenRenderView dig the
 * BellalinRenderView out of an inline or full-screen adapter, and bridge returns the MraidBridge
 * the page sees as sdkController.
 */
package ai.bellalin.testutil

import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.FullScreenAd
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.MraidBridge
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import android.app.Activity
import android.os.Looper
import android.util.Size
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The page's `sdkController` object: the creative's calls are made on it. */
internal fun bridge(view: WebView) = shadowOf(view).getJavascriptInterface("sdkController") as MraidBridge

/**
 * Plays the browser for loaded markup: the view's URL is "about:blank" (as a device reports it after
 * loadDataWithBaseURL(null, ...)), the page starts and finishes on it, the creative calls fireAdReady.
 */
internal fun playPageLoad(view: WebView) {
    // The history entry is pushed first, so the view already reports about:blank as its URL when
    // the client callbacks run.
    shadowOf(view).pushEntryToHistory("about:blank")
    val client = shadowOf(view).webViewClient
    client.onPageStarted(view, "about:blank", null)
    client.onPageFinished(view, "about:blank")
    // fireAdReady follows onPageFinished, as a creative calls it once the page has loaded; idle
    // then runs whatever the calls posted to the main looper.
    bridge(view).fireAdReady("bellalinMraidBridge")
    shadowOf(Looper.getMainLooper()).idle()
}

/** A 320x50 HTML banner loaded through the host's banner adapter. */
internal fun loadBanner(
    activity: Activity, listener: BellalinBannerAdapterListener,
    apis: List<Int>? = null, viewability: JSONObject? = null, contentType: Short? = 1
): BellalinBannerAdapter {
    val adapter = BellalinBannerAdapter()
    // The markup, the 1 and the 320x50 size are fixed here; apis, viewability and contentType are
    // passed through from the caller.
    adapter.load(AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, Size(320, 50), apis, viewability, contentType), listener)
    playPageLoad(adapter.renderView())
    return adapter
}

/**
 * Both casts throw ClassCastException if the banner view or its container is of another type.
 */
internal fun BellalinBannerAdapter.renderView() =
    (getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView

/** The render view of the FullScreenAd a full-screen adapter keeps in its private field [fieldName]. */
internal fun fullScreenRenderView(adapter: Any, fieldName: String) =
    (adapter.field(fieldName) as FullScreenAd).renderingManager.adContainer as BellalinRenderView
