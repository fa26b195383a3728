package ai.bellalin.testutil

import ai.bellalin.rendering.BellalinRenderView
import ai.bellalin.rendering.FullScreenAd
import ai.bellalin.rendering.MraidBridge
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Plays the browser engine for a full-screen adapter's HTML ad: the page load of the markup and the
 * creative's calls on the sdkController interface.
 */
internal object FullScreenCreative {

    /** The render view of the FullScreenAd an adapter keeps in its private field [fieldName]. */
    fun renderViewOf(adapter: Any, fieldName: String): BellalinRenderView {
        val field = adapter.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }
        return (field.get(adapter) as FullScreenAd).renderingManager.adContainer as BellalinRenderView
    }

    fun bridgeOf(view: BellalinRenderView) = shadowOf(view).getJavascriptInterface("sdkController") as MraidBridge

    /** The page of loadDataWithBaseURL starts and finishes as "about:blank"; the creative then calls fireAdReady. */
    fun loadAndFireAdReady(view: BellalinRenderView) {
        val client = shadowOf(view).webViewClient
        client.onPageStarted(view, "about:blank", null)
        client.onPageFinished(view, "about:blank")
        bridgeOf(view).fireAdReady("bellalinMraidBridge")
        shadowOf(Looper.getMainLooper()).idle()
    }
}
