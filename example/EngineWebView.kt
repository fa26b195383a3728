/*
 * Replaces the WebView engine for Robolectric runs, and every instance shares the companion's
 * state. The names map gives each view a stable label for the log, and the pages list orders the
 * views that carry the sdkController bridge. The bridge must be added before a load for that view
 * to join the list, and destroy takes it out again. Each load records its URL for getUrl, prints
 * the load, and posts page callbacks to the main looper, so they run only when that looper is
 * idled.
 */
package ai.bellalin.example

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for the browser engine, which Robolectric's WebView does not run: a page load fires the
 * WebViewClient's page started / page finished (as a device does, after the call returns), every
 * script evaluated into the page is printed, and the last ad page loaded is where the creative's calls go.
 */
@Implements(WebView::class)
class EngineWebView : ShadowWebView() {

    @RealObject
    private lateinit var view: WebView
    /**
     * Set on every load, and getUrl reports it in place of ShadowWebView's own value.
     */
    private var pageUrl: String? = null

    companion object {
        /**
         * Entries are never removed, so a destroyed view keeps its label for later log lines.
         */
        private val names = HashMap<WebView, String>()
        /**
         * Ordered oldest to newest by load; a view appears at most once because load removes it
         * before it adds it again.
         */
        private val pages = ArrayList<WebView>()

        /** The page the creative runs in: the last one with the SDK's bridge loaded and not destroyed. */
        val currentPage: WebView? get() = pages.lastOrNull()

        /**
         * Numbers come from the map's size at a view's first lookup; the first view seen is
         * "WebView#1", the next "WebView#2", whatever their class.
         */
        fun nameOf(view: WebView): String =
            names.getOrPut(view) { "${view.javaClass.simpleName}#${names.size + 1}" }
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The shadow's own bookkeeping runs first, so the page tracking below adds to it rather
        // than replacing it.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // A device reports markup loaded with a null or empty base URL as about:blank.
        load("about:blank", "markup (${data?.length ?: 0} chars)")
    }

    @Implementation
    override fun loadUrl(url: String?) {
        super.loadUrl(url)
        load(url, "url $url")
    }

    /** The engine lays the view out itself on a device (its provider calls View.setFrame). */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(FrameSetter::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface FrameSetter {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    @Implementation
    override fun getUrl(): String? = pageUrl ?: super.getUrl()

    @Implementation
    override fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        println("[page] ${nameOf(view)} evaluates: ${short(script ?: "")}")
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        pages.remove(view)
        println("[engine] ${nameOf(view)} destroyed")
    }

    /**
     * Removing before the conditional add moves a reloaded bridge page to the end, where it
     * becomes currentPage; a reload without the bridge drops the view from the list.
     */
    private fun load(url: String?, what: String) {
        pageUrl = url
        pages.remove(view)
        if (getJavascriptInterface("sdkController") != null) pages.add(view)
        println("[engine] ${nameOf(view)} loads $what")
        // The client is read when the task runs, so a client set after the load still hears both
        // callbacks; with none set, nothing is called.
        Handler(Looper.getMainLooper()).post {
            val client = webViewClient ?: return@post
            println("[engine] ${nameOf(view)} page started $url")
            client.onPageStarted(view, url, null)
            println("[engine] ${nameOf(view)} page finished $url")
            client.onPageFinished(view, url)
        }
    }

    /**
     * A 200-character script prints as its first 120 characters plus " ... (200 chars)"; scripts
     * up to 160 print whole.
     */
    private fun short(script: String): String =
        if (script.length <= 160) script else script.take(120) + " ... (${script.length} chars)"
}
