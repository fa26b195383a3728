package ai.bellalin.testutil

import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.MraidBridge
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import android.app.Activity
import android.os.Looper
import android.util.Size
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Plays the browser for loaded markup: page started and finished on "about:blank", the creative's fireAdReady. */
internal fun playPageLoad(webView: BellalinRenderView) {
    val client = shadowOf(webView).webViewClient
    client.onPageStarted(webView, "about:blank", null)
    client.onPageFinished(webView, "about:blank")
    (shadowOf(webView).getJavascriptInterface("sdkController") as MraidBridge).fireAdReady("bellalinMraidBridge")
    shadowOf(Looper.getMainLooper()).idle()
}

/** A 320x50 HTML banner loaded through the host's banner adapter. */
internal fun loadBanner(
    activity: Activity, listener: BellalinBannerAdapterListener,
    apis: List<Int>? = null, viewability: JSONObject? = null, contentType: Short? = 1
): BellalinBannerAdapter {
    val adapter = BellalinBannerAdapter()
    adapter.load(AdapterAdConfiguration(activity, "<html><body>ad</body></html>", 1, Size(320, 50), apis, viewability, contentType), listener)
    playPageLoad(adapter.renderView())
    return adapter
}

internal fun BellalinBannerAdapter.renderView() =
    (getBannerView() as InlineAdView).renderingManager.adContainer as BellalinRenderView
