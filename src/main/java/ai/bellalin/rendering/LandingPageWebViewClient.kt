/*
 * A WebView client for the full-screen landing page. It lets the web view load valid URLs itself
 * and sends any other URL to a matching activity or an external open. It clears history once after
 * a marked page finishes, and destroys the view if its render process is lost.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class LandingPageWebViewClient(
    listener: RenderEventListener? = null,
) : WebViewClient() {

    private val tag = LandingPageWebViewClient::class.java.simpleName
    private var pendingHistoryClear = false

    @SuppressLint("NewApi")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger.iLog(tag, "shouldOverrideUrlLoading - ${request?.url}")

        val url = request?.url
        // Returning true stops the WebView from loading, so a null request or URL, or a view of
        // another type, is simply blocked.
        if (request == null || url == null || view !is FullScreenWebView) {
            return true
        }

        return handleExternalUrl(view, url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.iLog(tag, "shouldOverrideUrlLoading - $url")

        if (url == null || view !is FullScreenWebView) {
            return true
        }

        return handleExternalUrl(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Logger.iLog(tag, "onPageStarted")
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.iLog(tag, "onPageFinished")
        // The flag is one-shot: markClearHistory sets it, and the first page that finishes
        // afterwards clears history and resets it.
        if (pendingHistoryClear) {
            pendingHistoryClear = false
            view?.clearHistory()
        }
        super.onPageFinished(view, url)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Before API 26, or for other view types, this returns false and so does not claim to have
        // handled the loss.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || view == null || view !is FullScreenWebView) {
            return false
        }

        Logger.iLog(tag, "onRenderProcessGone")
        view.destroy()
        return true
    }

    fun markClearHistory() {
        pendingHistoryClear = true
    }

    internal fun handleExternalUrl(view: FullScreenWebView, url: String): Boolean {
        // Returning false for a URL that URLUtil accepts lets the WebView load it in place.
        if (URLUtil.isValidUrl(url)) {
            return false
        }
        val resolveInfos = ExpandHelper.queryResolveInfos(view.getContainerContext(), url)
        // Only the first resolved activity is tried. If there is none or its launch fails, the URL
        // is opened externally, and true is returned in every case.
        if (!resolveInfos.isNullOrEmpty() && ExpandHelper.launchResolvedIntent(view.getContainerContext(), url, resolveInfos[0])) {
            return true
        }
        ExpandHelper.openExternally(view.getContainerContext(), url, null)

        return true
    }
}
