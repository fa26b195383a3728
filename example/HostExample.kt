/*
 * Runs one ad load end to end under Robolectric and prints what the host would hear. main runs the
 * JUnit class HostRun on a daemon thread, and HostRun hands off to Host.run. Host starts a local
 * HTTP server, brings up HostActivity, initialises the SDK and loads the chosen format through an
 * adapter or NativeAdAdapter. It then plays each comma-separated action and calls settle after
 * each one. settle drains the main looper and acts as the system for activities that start or
 * finish, keeping a controller stack whose last entry is the activity in front.
 */
package ai.bellalin.example

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.mediation.adapters.bellalin.BellalinInterstitialAdapter
import ai.bellalin.mediation.adapters.bellalin.BellalinRewardedAdapter
import ai.bellalin.mediation.adapters.bellalin.BellalinSDKAdapter
import ai.bellalin.rendering.AdListener
import ai.bellalin.rendering.NativeAdAdapter
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.rendering.RenderingMetaInfo
import ai.bellalin.rendering.VideoStateListener
import ai.bellalin.rendering.VideoView
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Result
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

/**
 * Plays the host's part: the host SDK loads one ad through this module's adapters inside an app, and
 * every callback it hears is printed. Inputs are system properties (see README.md, "Example").
 */
fun main() {
    // Written by the runner thread; join below makes it visible before it is read.
    var outcome: Result? = null
    // Robolectric's main thread takes its daemon flag from here, so the build does not wait on it.
    Thread { outcome = JUnitCore().run(HostRun::class.java) }.apply { isDaemon = true; start(); join() }
    // Non-null after join unless JUnitCore.run itself threw on the thread, in which case this
    // throws.
    val result = outcome!!
    result.failures.forEach { println("[example] failed: ${it.trace}") }
    // Each failure's trace is printed first, then the process ends in error.
    if (!result.wasSuccessful()) throw IllegalStateException("the example run failed")
}

/** The app's own Activity. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // root() takes child 0 of android.R.id.content, which is this layout; banners and native
        // containers are added to it.
        setContentView(FrameLayout(this))
    }
}

/**
 * The two shadows listed here replace WebView and the package manager for the whole run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineWebView::class, SystemPackageManager::class])
class HostRun {
    @Test
    fun run() = Host().run()
}

class Host {
    /**
     * Selects which of the four ad fields load sets; any other value makes load fail.
     */
    private val format = System.getProperty("format", "banner")
    private val actions = split(System.getProperty("actions", ""))
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers stack, with the last one in front; index 0 is the host activity, which settle
     * never pops.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    private lateinit var server: HttpServer
    private lateinit var host: Activity
    /**
     * Only the field for the chosen format is set, so the ?. chains in act reach whichever one
     * exists.
     */
    private var banner: BellalinBannerAdapter? = null
    private var interstitial: BellalinInterstitialAdapter? = null
    private var rewarded: BellalinRewardedAdapter? = null
    private var native: NativeAdAdapter? = null
    private var container: BellalinNativeAdContainer? = null
    /**
     * Insertion order is kept, so showContainer prints assets in the order buildContainer made
     * them.
     */
    private val assetViews = LinkedHashMap<String, View>()

    fun run() {
        server = startServer()
        try {
            // The app's merged manifest registers Picasso's provider on a device.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            // setup alone leaves the window hidden and unfocused; front shows it and gives it
            // focus.
            val controller = front(Robolectric.buildActivity(HostActivity::class.java).setup())
            activities.add(controller)
            host = controller.get()
            BellalinSdk.init(host)
            // The SDK must be initialised on the host before any adapter call.
            println("[host] BellalinSDKAdapter.initOnAdLoad -> ${BellalinSDKAdapter().initOnAdLoad(AdapterSdkConfiguration(host))}")
            load()
            // Runs the page callbacks that EngineWebView posted during load before the first
            // action.
            settle()
            for (action in actions) {
                println("> $action")
                act(action)
                settle()
            }
        } finally {
            // Stopped with no delay, even when load or an action throws.
            server.stop(0)
        }
    }

    private fun load() {
        // The markup file is required; each {{server}} becomes the local server's base URL with
        // its ephemeral port.
        val markup = File(System.getProperty("markup") ?: error("-Dmarkup=<file> is needed")).readText()
            .replace("{{server}}", "http://127.0.0.1:${server.address.port}")
        val viewability = System.getProperty("viewability")?.let { JSONObject(File(it).readText()) }
        // "1, 3" gives [1, 3]; a non-number throws NumberFormatException, and an absent property
        // gives null.
        val apis = System.getProperty("apis")?.split(",")?.map { it.trim().toInt() }
        val contentType = System.getProperty("contentType")?.toShort()
        // "300x250" gives 300 and 250; a value with no "x" has no second element and throws.
        val (width, height) = System.getProperty("size", "320x50").split("x").map { it.toInt() }
        val markupType = if (format == "native") RenderingConstants.MARKUP_TYPE_NATIVE else RenderingConstants.MARKUP_TYPE_HTML
        val config = AdapterAdConfiguration(host, markup, markupType, Size(width, height), apis, viewability, contentType)
        println("[host] load $format: markup ${markup.length} chars, type $markupType, size ${width}x$height, apis $apis, contentType $contentType")
        when (format) {
            "banner" -> banner = BellalinBannerAdapter().also { it.load(config, HostListener()) }
            "interstitial" -> interstitial = BellalinInterstitialAdapter().also { it.load(config, HostListener()) }
            "rewarded" -> rewarded = BellalinRewardedAdapter().also { it.load(config, HostListener()) }
            "native" -> native = NativeAdAdapter(host, NativeListener(), VideoListener()).also {
                it.render(markupType, markup, RenderingMetaInfo(apis, viewability, contentType))
            }
            else -> error("format must be banner, interstitial, rewarded or native")
        }
    }

    private fun act(action: String) {
        // Splits at the first colon only, so "wait:500" gives wait and 500, and a JSON argument
        // keeps its own colons; with no colon, arg is null.
        val name = action.substringBefore(":")
        val arg = if (action.contains(":")) action.substringAfter(":") else null
        when (name) {
            "attach" -> {
                // return println returns Unit, so a missing banner ends the action after the
                // message.
                val view = banner?.getBannerView() ?: return println("[host] no banner view to attach")
                // The size property is read in dp and converted to pixels; at density 2, 320x50
                // becomes 640x100.
                val (w, h) = System.getProperty("size", "320x50").split("x").map { dp(it.toInt()) }
                root(host).addView(view, FrameLayout.LayoutParams(w, h))
                println("[host] banner view attached (${w}x$h px)")
            }
            "show" -> {
                // An interstitial takes precedence; ready is null when neither adapter exists.
                val ready = interstitial?.isReady() ?: rewarded?.isReady()
                println("[host] isReady() -> $ready")
                println("[host] show()")
                interstitial?.show() ?: rewarded?.show()
            }
            "closeButton" -> {
                val decor = top().window.decorView
                // The view under the first id is used only if shown; otherwise the second id is
                // tried, and a hidden view counts as absent.
                val button = decor.findViewById<View>(65532)?.takeIf { it.isShown }
                    ?: decor.findViewById<View>(65531)?.takeIf { it.isShown }
                if (button == null) println("[host] no close button on screen")
                else println("[host] tap close button -> ${button.performClick()}")
            }
            "back" -> {
                // top() is the front activity, which may be one the ad brought up rather than the
                // host.
                println("[host] back pressed on ${top().javaClass.simpleName}")
                @Suppress("DEPRECATION")
                top().onBackPressed()
            }
            "wait" -> {
                // Real time for the network and worker threads, looper time for the main thread.
                var left = arg?.toLong() ?: 1000
                // wait:120 sleeps and advances the looper by 50, 50 and 20 ms; with no argument
                // the total is 1000 ms in 20 steps.
                while (left > 0) {
                    Thread.sleep(minOf(left, 50))
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
                    left -= 50
                }
            }
            "invalidate" -> {
                println("[host] invalidate()")
                // Stops at the first adapter that exists, in banner, interstitial, rewarded order.
                banner?.invalidate() ?: interstitial?.invalidate() ?: rewarded?.invalidate()
            }
            "bind" -> {
                val ad = native ?: return println("[host] no native ad")
                // A fresh container replaces any earlier one in the field, and assetViews is
                // rebuilt with it.
                val built = buildContainer()
                container = built
                root(host).addView(built, FrameLayout.LayoutParams(-1, -1))
                println("[host] bindContainer")
                ad.bindContainer(built)
                // Lets posted binding work, such as image loads, run before the views are printed.
                settle()
                showContainer()
            }
            "click" -> {
                val view = assetViews[arg] ?: return println("[host] no view for asset $arg")
                // Clicks go to the first child of a non-empty ViewGroup asset, else to the asset
                // view itself.
                val target = if (view is ViewGroup && view.childCount > 0) view.getChildAt(0) else view
                println("[host] tap $arg -> ${target.performClick()}")
            }
            "unbind" -> {
                val built = container ?: return println("[host] nothing bound")
                println("[host] unbindContainer")
                // Binding stays in the container field, so a later bind or unbind still finds it.
                native?.unbindContainer(built)
                settle()
                showContainer()
            }
            "destroy" -> {
                println("[host] destroy()")
                native?.destroy()
            }
            else -> creative(name, arg)
        }
    }

    /** The creative's call, made on the sdkController interface as the injected script makes it. */
    private fun creative(name: String, arg: String?) {
        // Targets EngineWebView.currentPage, the newest page that still has the bridge.
        val page = EngineWebView.currentPage ?: return println("[creative] no page is loaded")
        val bridge = shadowOf(page).getJavascriptInterface("sdkController")
            ?: return println("[creative] no sdkController in ${EngineWebView.nameOf(page)}")
        // Matches by name only, and the first annotated method wins if overloads exist.
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return println("[creative] sdkController has no $name")
        // These five names go to the bellalinMraidBridge namespace; every other method is called
        // with mraidBridge.
        val namespace = if (name in setOf("fireAdReady", "fireAdFailed", "onVideoEvent", "onRewardsUnlocked", "getNetworkType"))
            "bellalinMraidBridge" else "mraidBridge"
        // The first parameter is the namespace, and the second is the action's argument, converted
        // to a boolean when the parameter is a primitive boolean. playVideo with no argument gets
        // an empty string; any further parameters stay null.
        val values = arrayOfNulls<Any>(method.parameterCount)
        values[0] = namespace
        if (values.size > 1) values[1] = arg?.let {
            if (method.parameterTypes[1] == Boolean::class.javaPrimitiveType) it.toBoolean() else it
        } ?: if (name == "playVideo") "" else null
        // For the argument a"b this gives , "a\"b"; with one parameter it gives an empty string.
        val shown = values.drop(1).joinToString("") { ", " + if (it is String) "\"${it.replace("\"", "\\\"")}\"" else it.toString() }
        // An exception thrown inside the bridge method is printed as the result; other reflection
        // errors propagate and fail the run.
        val result = try {
            method.invoke(bridge, *values)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            "threw ${e.targetException}"
        }
        println("[creative] sdkController.$name(\"$namespace\"$shown) -> $result")
    }

    /** Runs what is due on the main looper, then plays the system for activities started or finished. */
    private fun settle() {
        // The loop handles started intents first, one at a time, then pops a finished front
        // activity; it ends when neither is pending.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                println("[system] activity started: component=${intent.component?.className} action=${intent.action} data=${intent.data}")
                bringUp(intent)
                continue
            }
            // Needs more than one activity, so the host activity at the bottom is never popped.
            val finishing = activities.lastOrNull()?.takeIf { activities.size > 1 && it.get().isFinishing } ?: break
            println("[system] ${finishing.get().javaClass.simpleName} finished")
            activities.remove(finishing)
            // The finishing activity pauses first, then the one beneath resumes and takes the
            // front, and only then is the finisher hidden, stopped and destroyed.
            finishing.windowFocusChanged(false).pause()
            front(activities.last().start().resume())
            window(finishing, false).stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun bringUp(intent: Intent) {
        // An intent with no component, a missing class or a non-Activity class is ignored, so
        // links meant for outside apps start nothing.
        val cls = try {
            intent.component?.let { Class.forName(it.className) }
        } catch (e: ClassNotFoundException) {
            null
        }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) return
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        val below = activities.last()
        // The old front pauses before the new one is set up, and stops only after the new one is
        // in front.
        below.windowFocusChanged(false).pause()
        activities.add(front(controller.setup()))
        window(below, false).stop()
        println("[system] ${cls.simpleName} brought up")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * What the window manager does for the activity in front, which Robolectric leaves out: its
     * window is shown and gets the focus.
     */
    private fun <T : Activity> front(controller: ActivityController<T>) = window(controller, true).windowFocusChanged(true)

    private fun <T : Activity> window(controller: ActivityController<T>, shown: Boolean): ActivityController<T> {
        // viewRootImpl is null when the decor view has no window, and then only the looper is
        // idled.
        controller.get().window.decorView.viewRootImpl?.dispatchAppVisibility(shown)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun top(): Activity = activities.last().get()

    /**
     * Relies on HostActivity's content being a single FrameLayout.
     */
    private fun root(activity: Activity): ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), host.resources.displayMetrics).toInt()

    private fun buildContainer(): BellalinNativeAdContainer {
        // Cleared so click and showContainer see only this container's views.
        assetViews.clear()
        val built = BellalinNativeAdContainer(host)
        val column = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        for (asset in listOf("title", "description", "cta", "sponsored", "rating", "icon", "adChoices", "media")) {
            val view = when (asset) {
                "icon", "adChoices" -> BellalinImageView(host)
                "media" -> BellalinMediaView(host)
                else -> TextView(host)
            }
            view.id = View.generateViewId()
            // Media views are 180 dp tall and the rest 40 dp, all full width, stacked in one
            // column.
            column.addView(view, LinearLayout.LayoutParams(-1, dp(if (asset == "media") 180 else 40)))
            assetViews[asset] = view
        }
        built.addView(column)
        // Each id tells the container which child view shows that asset.
        built.titleViewId = assetViews["title"]!!.id
        built.descriptionViewId = assetViews["description"]!!.id
        built.ctaViewId = assetViews["cta"]!!.id
        built.sponsoredViewId = assetViews["sponsored"]!!.id
        built.ratingViewId = assetViews["rating"]!!.id
        built.iconViewId = assetViews["icon"]!!.id
        built.adChoicesViewId = assetViews["adChoices"]!!.id
        built.mediaViewId = assetViews["media"]!!.id
        return built
    }

    private fun showContainer() {
        for ((asset, view) in assetViews) {
            // TextView is tested before ViewGroup; text prints JSON-quoted, and a group lists each
            // child with its drawable's class and size, or "(no image)".
            val shows = when (view) {
                is TextView -> JSONObject.quote(view.text.toString())
                is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }.joinToString(prefix = "[", postfix = "]") {
                    val drawable = (it as? ImageView)?.drawable
                    it.javaClass.simpleName + if (drawable != null) " ${drawable.javaClass.simpleName} ${drawable.intrinsicWidth}x${drawable.intrinsicHeight}" else " (no image)"
                }
                else -> view.toString()
            }
            println("[view] $asset: $shows")
        }
    }

    /** A local server for the markup's images and trackers ({{server}} in the markup). */
    private fun startServer(): HttpServer {
        // A 64x64 all-black PNG is encoded once and served for every .png path.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system pick a free port, which load reads back from server.address.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                println("[server] ${exchange.requestMethod} ${exchange.requestURI}")
                val body = if (exchange.requestURI.path.endsWith(".png")) png else ByteArray(0)
                if (body.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "image/png")
                // Every request gets 200; -1 declares no body for paths that are not .png.
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /** Splits the actions at commas outside braces, so JSON arguments keep theirs. */
    private fun split(text: String): List<String> {
        // For attach,wait:500,expand:{"a":1,"b":2} the result is three actions; commas only split
        // at brace depth zero, and empty pieces are dropped, so an empty property gives no
        // actions.
        val parts = ArrayList<String>()
        var depth = 0
        var start = 0
        text.forEachIndexed { i, c ->
            if (c == '{') depth++
            if (c == '}') depth--
            if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i).trim())
                start = i + 1
            }
        }
        parts.add(text.substring(start).trim())
        return parts.filter { it.isNotEmpty() }
    }

    /**
     * Prints the class and message, such as AdapterAdRequestStatus("message").
     */
    private fun status(status: BellalinAdRequestStatus) = "${status.javaClass.simpleName}(\"${status.message}\")"

    /** The host's listener for banner, interstitial and rewarded adapters. */
    private inner class HostListener : BellalinBannerAdapterListener, BellalinRewardedAdapterListener {
        override fun onLoadSuccess() = println("[host] listener.onLoadSuccess()")
        override fun onLoadFailed(status: BellalinAdRequestStatus.AdapterAdRequestStatus) =
            println("[host] listener.onLoadFailed(${status(status)})")
        override fun onAdClicked() = println("[host] listener.onAdClicked()")
        override fun onAdImpression() = println("[host] listener.onAdImpression()")
        override fun onAdUserLeftApplication() = println("[host] listener.onAdUserLeftApplication()")
        override fun onAdExpanded() = println("[host] listener.onAdExpanded()")
        override fun onAdCollapsed() = println("[host] listener.onAdCollapsed()")
        override fun onAdDisplayed() = println("[host] listener.onAdDisplayed()")
        override fun onAdDisplayFailed() = println("[host] listener.onAdDisplayFailed()")
        override fun onAdDismissed() = println("[host] listener.onAdDismissed()")
        override fun onRewardsUnlocked(rewards: Map<Any, Any>?) = println("[host] listener.onRewardsUnlocked($rewards)")
    }

    /** What the host's native adapter hears from NativeAdAdapter. */
    private inner class NativeListener : AdListener<NativeAdAdapter>() {
        override fun onAdLoadSucceeded(ad: NativeAdAdapter) = println("[host] native.onAdLoadSucceeded()")
        override fun onAdLoadFailed(ad: NativeAdAdapter, status: String) = println("[host] native.onAdLoadFailed(\"$status\")")
        override fun onAdClicked(ad: NativeAdAdapter, params: Map<Any, Any>) = println("[host] native.onAdClicked($params)")
        override fun onAdImpressed(ad: NativeAdAdapter) = println("[host] native.onAdImpressed()")
        override fun onAdDisplayed(ad: NativeAdAdapter) = println("[host] native.onAdDisplayed()")
        override fun onAdDisplayFailed(ad: NativeAdAdapter) = println("[host] native.onAdDisplayFailed()")
        override fun onAdDismissed(ad: NativeAdAdapter) = println("[host] native.onAdDismissed()")
        override fun onAdExpanded(ad: NativeAdAdapter) = println("[host] native.onAdExpanded()")
        override fun onAdCollapsed(ad: NativeAdAdapter) = println("[host] native.onAdCollapsed()")
        override fun onUserLeftApplication(ad: NativeAdAdapter) = println("[host] native.onUserLeftApplication()")
        override fun onVideoQuartileCompleted(ad: NativeAdAdapter, q: VideoView.Quartile) = println("[host] native.onVideoQuartileCompleted($q)")
        override fun onUserRewarded(rewards: Map<Any, Any>?, ad: NativeAdAdapter) = println("[host] native.onUserRewarded($rewards)")
    }

    /**
     * Prints the video state changes passed to NativeAdAdapter at construction.
     */
    private inner class VideoListener : VideoStateListener {
        override fun onVideoStarted() = println("[host] video.onVideoStarted()")
        override fun onVideoPaused() = println("[host] video.onVideoPaused()")
        override fun onVideoResumed() = println("[host] video.onVideoResumed()")
        override fun onVideoCompleted() = println("[host] video.onVideoCompleted()")
    }
}
