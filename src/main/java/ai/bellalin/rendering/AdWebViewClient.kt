/*
 * Acts as the WebViewClient for ad render views. It turns navigations inside a BellalinRenderView
 * into ad clicks handed to the landing page controller, and injects a JavaScript MRAID bridge the
 * first time a qualifying page starts. It also reports render start, completion and renderer
 * crashes to a RenderEventListener. Both shouldOverrideUrlLoading overloads funnel into
 * handleUrlLoading, which applies the view's fraud-detection rule first and then consumes the URL
 * if the listener is still alive. Besides the one-shot injection flag, the weak listener reference
 * is the only state, so once the listener is collected, clicks fall back to ordinary WebView
 * navigation and lifecycle reports stop.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

/**
 * Routes BellalinRenderView navigations to the landing page controller and injects the MRAID bridge
 * script once per client instance.
 */
class AdWebViewClient(
    listener: RenderEventListener,
    private val landingPageController: CallToActionHandler
) : WebViewClient() {
    /**
     * Log tag taken from the class's simple name at runtime.
     */
    companion object {
        val TAG: String = AdWebViewClient::class.java.simpleName
    }

    /**
     * The listener is held weakly so this client does not keep it alive.
     */
    private val listenerRef = WeakReference(listener)

    /**
     * Whether the MRAID javascript has already been injected.
     */
    private var pageInjected: Boolean = false

    /**
     * This overload receives a WebResourceRequest and is the one the platform calls from API 24
     * on. NewApi is suppressed rather than guarded because older platforms call the String
     * overload instead.
     */
    @SuppressLint("NewApi")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Logger.iLog(TAG, "shouldOverrideUrlLoading - ${request?.url}")
        // Converting the Uri to a String lets one String-based handler serve both overloads.
        val url = request?.url?.toString()
        // Returning false lets the WebView load the URL itself. This happens for a null request or
        // URL, or a view that is not a BellalinRenderView.
        return if (request != null && url != null && view is BellalinRenderView) {
            // true means the client consumed the URL, either blocked by the fraud check or passed
            // to the landing page controller; false lets the WebView navigate itself.
            handleUrlLoading(view, url)
        } else
            false
    }

    /**
     * The platform calls this String overload below API 24. It applies the same null and view-type
     * checks as the request overload and shares handleUrlLoading, so both paths behave the same.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.iLog(TAG, "shouldOverrideUrlLoading - $url")
        return if (url != null && view is BellalinRenderView) {
            handleUrlLoading(view, url)
        } else false
    }

    /**
     * Only logs and defers to the default, which returns null, so the WebView fetches every
     * resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        Logger.iLog(TAG, "shouldInterceptRequest")
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Logging only; every resource the page loads passes through here.
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        Logger.iLog(TAG, "onLoadResource url - $url")
        super.onLoadResource(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (view is BellalinRenderView) {
            val currentUrl = view.url
            // The file: test reads the view's current URL; the url argument only has to be
            // non-null. Markup loaded by loadContent has the current URL about:blank and gets the
            // script. pageInjected never resets, so later pages in the same client never get
            // the script again.
            if (url != null && currentUrl != null &&
                !currentUrl.startsWith("file:") && !pageInjected
            ) {
                // Worked cases from the script: setResizeProperties({width:"320px",height:"50"})
                // stores 320 and 50 as numbers and forwards them as JSON. A height of "0" only
                // broadcasts "error" and keeps the previous resize properties.
                // setExpandProperties({lockOrientation:true,orientation:"portrait"}) also calls
                // setOrientationProperties with allowOrientationChange false and forceOrientation
                // "portrait". Orientation properties are merged field by field into the stored
                // defaults before being sent.
                pageInjected = true
                // The bridge functions read the global sdkController only when a creative calls
                // them, so the script can run before that object exists; if it is absent, the
                // failure shows up per call, mostly as a console log. supports returns true unless
                // the native side answers the string "false", and expand and open pass null when
                // called without an argument. getNetworkType falls back to -1. onVideoEvent
                // requires a string name plus object arguments, and forwards the second argument
                // as JSON only when exactly two are given.
                Logger.iLog(TAG, "Injecting MRAID javascript for two piece creatives by SDK")
                // In this Kotlin raw string, ${'$'} writes a literal dollar sign so the JavaScript
                // template literals survive. The script sets window.mraid and window.bellalinMraid.
                // Their calls go to sdkController under the namespace "mraidBridge" or
                // "bellalinMraidBridge", and most bridge exceptions are logged to the console instead
                // of reaching the creative. setResizeProperties rejects a non-numeric width or
                // height, or one below 1, with an "error" event. Calling resize before valid
                // resize properties are set also broadcasts "error".
                view.evaluateScript(
                    """var isObjValid=function(a){return"undefined"!=typeof a&&null!=a?!0:!1},isFunction=a=>"function"===typeof a,isString=a=>"string"===typeof a;
class MRAIDEventListener{constructor(a){this.event=a;this.listeners=[]}add(a){if(isFunction(a))this.listeners.push(a);else throw`Event listener ${'$'}{a} is not a function`;}remove(a){this.listeners=this.listeners.filter(b=>b!==a)}removeAll(){this.listeners=[]}broadcast(a){this.listeners.forEach(b=>{try{b.apply({},a)}catch(c){console.log("broadcast error: "+c)}})}toString(){var a=[this.event,":"];this.listeners.forEach(b=>{a.push("|",String(b),"|")});return a.join("")}}
class EventListenerBase{constructor(){this.listeners=[]}addEventListener(a,b){try{if("string"==typeof a)this.listeners[a]||(this.listeners[a]=new MRAIDEventListener),this.listeners[a].add(b);else throw`Event name ${'$'}{a} is invalid`;}catch(c){console.log(`addEventListener error: ${'$'}{c}`)}}removeEventListener(a,b){try{let c=this.listeners[a];isObjValid(b)?c.remove(b):c.removeAll()}catch(c){console.log(`removeEventListener error: ${'$'}{c}`)}}broadcastEvent(a){try{for(var b=Array(arguments.length),c=1;c<arguments.length;c++)b[c-
1]=arguments[c];this.listeners[a]?.broadcast(b)}catch(d){console.log(`broadcastEvent ${'$'}{a} error: ${'$'}{d}`)}}}class MRAIDBase extends EventListenerBase{constructor(){super()}getVersion(){return"2.0"}open(a){}createCalendarEvent(a){this.broadcastEvent("error","Method not supported","createCalendarEvent")}}const MRAIDBRIDGE_NAMESPACE="mraidBridge";
class MRAID extends MRAIDBase{constructor(){super();this.orientationProperties={allowOrientationChange:!0,forceOrientation:"none",direction:"right"};this.resizeProps=null}supports(a){console.log(MRAIDBRIDGE_NAMESPACE+" - bridge: supports (MRAID)");if("string"!=typeof a)this.broadcastEvent("error","Supports method expects string parameter","supports");else return"false"!=sdkController.supports(MRAIDBRIDGE_NAMESPACE,a)}useCustomClose(a){try{sdkController.useCustomClose(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+
" - use CustomClose: "+b)}}close(){try{sdkController.close(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - close: "+a)}}expand(a){try{"undefined"==typeof a&&(a=null),sdkController.expand(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - executeNativeExpand: "+b+", URL = "+a)}}setExpandProperties(a){try{a?this.props=a:a=null;if("undefined"!=typeof a.lockOrientation&&null!=a.lockOrientation&&"undefined"!=typeof a.orientation&&null!=a.orientation){var b={};
b.allowOrientationChange=!a.lockOrientation;b.forceOrientation=a.orientation;this.setOrientationProperties(b)}sdkController.setExpandProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+" - setExpandProperties: "+c+", props = "+a)}}getExpandProperties(){try{return eval("("+sdkController.getExpandProperties(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getExpandProperties: "+a)}}setOrientationProperties(a){try{a?("undefined"!=typeof a.allowOrientationChange&&
(this.orientationProperties.allowOrientationChange=a.allowOrientationChange),"undefined"!=typeof a.forceOrientation&&(this.orientationProperties.forceOrientation=a.forceOrientation)):a=null,sdkController.setOrientationProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(this.orientationProperties))}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - setOrientationProperties: "+b+", props = "+a)}}getOrientationProperties(){return{forceOrientation:this.orientationProperties.forceOrientation,allowOrientationChange:this.orientationProperties.allowOrientationChange}}setResizeProperties(a){try{var b=
parseInt(a.width);var c=parseInt(a.height);if(isNaN(b)||isNaN(c)||1>b||1>c)throw"Invalid";a.width=b;a.height=c;this.resizeProps=a;sdkController.setResizeProperties(MRAIDBRIDGE_NAMESPACE,this.stringify(a))}catch(d){this.broadcastEvent("error","Invalid properties.","setResizeProperties")}}getResizeProperties(){try{return eval("("+sdkController.getResizeProperties(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getResizeProperties: "+a)}}open(a){"undefined"==typeof a&&(a=null);
try{sdkController.open(MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(MRAIDBRIDGE_NAMESPACE+" - open: "+b)}}getScreenSize(){try{return eval("("+sdkController.getScreenSize(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getScreenSize: "+a)}}getMaxSize(){try{return eval("("+sdkController.getMaxSize(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getMaxSize: "+a)}}getCurrentPosition(){try{return eval("("+sdkController.getCurrentPosition(MRAIDBRIDGE_NAMESPACE)+
")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getCurrentPosition: "+a)}}getDefaultPosition(){try{return eval("("+sdkController.getDefaultPosition(MRAIDBRIDGE_NAMESPACE)+")")}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getDefaultPosition: "+a)}}getState(){try{return String(sdkController.getState(MRAIDBRIDGE_NAMESPACE))}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - getState: "+a)}}isViewable(){try{return sdkController.isViewable(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+
" - isViewable: "+a)}}getPlacementType(){return sdkController.getPlacementType(MRAIDBRIDGE_NAMESPACE)}playVideo(a){var b="";null!=a&&(b=a);try{sdkController.playVideo(MRAIDBRIDGE_NAMESPACE,b)}catch(c){console.log(MRAIDBRIDGE_NAMESPACE+" - playVideo: "+c)}}stringify(a){if("undefined"===typeof JSON){var b="",c;if("undefined"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=","),b+=this.stringifyArg(a[c]);return b+"]"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;
var d="";if("number"===c||"boolean"===c)d+=args;else if(a instanceof Array)d=d+"["+a+"]";else if(a instanceof Object){c=!0;d+="{";for(b in a)null!==a[b]&&(c||(d+=","),d=d+'"'+b+'":',c=typeof a[b],d="number"===c||"boolean"===c?d+a[b]:"function"===typeof a[b]?d+'""':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'"'+a[b]+'"',c=!1);d+="}"}else a=a.replace(/\\/g,"\\\\"),a=a.replace(/"/g,'\\"'),d=d+'"'+a+'"';console.log(MRAIDBRIDGE_NAMESPACE+" - json:"+d);return d}resize(){if(null==this.resizeProps)this.broadcastEvent("error",
"Valid resize dimensions must be provided before calling resize","resize");else try{sdkController.resize(MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(MRAIDBRIDGE_NAMESPACE+" - resize called in bridge")}}}var mraid=window.mraid=new MRAID;
class BellalinMraidBase extends EventListenerBase{constructor(){super()}onVideoEvent(){if(1<=arguments.length){if("string"!=typeof arguments[0])throw`Event name ${'$'}{arguments[0]} is invalid`;for(var a=1;a<arguments.length;a++)if("object"!=typeof arguments[a])throw`Event argument ${'$'}{arguments[a]} is invalid`;}else throw"Invalid number of arguments supplied.";}}const CUSTOM_MRAIDBRIDGE_NAMESPACE="bellalinMraidBridge";
class BellalinMraid extends BellalinMraidBase{constructor(){super()}getNetworkType(){try{return sdkController.getNetworkType(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){return console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - getNetworkType: "+a),-1}}fireAdReady(){try{sdkController.fireAdReady(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - fireAdReady: "+a)}}fireAdFailed(a){try{sdkController.fireAdFailed(CUSTOM_MRAIDBRIDGE_NAMESPACE,a)}catch(b){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+
" - fireAdFailed: "+b)}}onVideoEvent(){try{super.onVideoEvent.apply({},arguments)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - onVideoEvent: "+c);return}var a=arguments[0],b=arguments[1];try{if(2==arguments.length)sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,this.stringify(b));else sdkController.onVideoEvent(CUSTOM_MRAIDBRIDGE_NAMESPACE,a,null)}catch(c){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - onVideoEvent: "+c)}}onRewardsUnlocked(){try{sdkController.onRewardsUnlocked(CUSTOM_MRAIDBRIDGE_NAMESPACE)}catch(a){console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+
" - onRewardsUnlocked: "+a)}}stringify(a){if("undefined"===typeof JSON){var b="",c;if("undefined"==typeof a.length)return this.stringifyArg(a);for(c=0;c<a.length;c++)0<c&&(b+=","),b+=this.stringifyArg(a[c]);return b+"]"}return JSON.stringify(a)}stringifyArg(a){var b;var c=typeof a;var d="";if("number"===c||"boolean"===c)d+=args;else if(a instanceof Array)d=d+"["+a+"]";else if(a instanceof Object){c=!0;d+="{";for(b in a)null!==a[b]&&(c||(d+=","),d=d+'"'+b+'":',c=typeof a[b],d="number"===c||"boolean"===
c?d+a[b]:"function"===typeof a[b]?d+'""':a[b]instanceof Object?d+this.stringify(args[i][b]):d+'"'+a[b]+'"',c=!1);d+="}"}else a=a.replace(/\\/g,"\\\\"),a=a.replace(/"/g,'\\"'),d=d+'"'+a+'"';console.log(CUSTOM_MRAIDBRIDGE_NAMESPACE+" - json:"+d);return d}}var bellalinMraid=window.bellalinMraid=new BellalinMraid;"""
                )
            }
        }
        // Runs on every page start, whether or not the script was injected and whatever the view
        // type; if the listener has been collected, the start is not reported.
        Logger.iLog(TAG, "onPageStarted")
        listenerRef.get()?.onRenderStart()
    }

    /**
     * Reported for every finished page, including about:blank and any later navigation in the same
     * view, and skipped once the listener is gone.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.iLog(TAG, "onPageFinished")
        listenerRef.get()?.onRenderComplete()
    }

    /**
     * Returning true tells the platform the renderer's death was handled so the app process
     * survives; returning false lets the system kill the app.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // The callback only arrives from API 26. The check also limits recovery to
        // BellalinRenderView, so any other WebView returns false and its crash takes down the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && view is BellalinRenderView) {
            Logger.iLog(TAG, "onRenderProcessGone")
            listenerRef.get()?.onRenderCrashed()
            // A view whose renderer is gone cannot be reused. It is destroyed only after
            // onRenderCrashed, so the listener is notified before destruction.
            view.destroy()
            return true
        }
        return false
    }

    /**
     * Centralized handler for URL loading logic (shouldOverrideUrlLoading).
     * Handles fraud detection, touch reset, and landing page logic.
     *
     * @param view The BellalinRenderView where the navigation is occurring.
     * @param url The URL requested for loading.
     * @return true if the navigation should be blocked or handled specially, false otherwise.
     */
    internal fun handleUrlLoading(view: BellalinRenderView, url: String): Boolean {
        // "about:blank" loads skip the fraud check.
        if (!view.isWithinTouchReset() && "about:blank" != url) {
            // Block the URL if fraud-detection rules say so
            if (view.mRenderConfig.getFraudDetection(view.adFormat)
                    .shouldBlockAction
            ) {
                // A blocked navigation is swallowed entirely: no click is reported and the landing
                // page is not opened. For example, with isWithinTouchReset false and
                // shouldBlockAction true, any URL other than about:blank stops here.
                Logger.iLog(TAG, "Fraud detected - url: $url")
                return true
            }
        }
        // This point is reached for about:blank, when isWithinTouchReset is true, or when the
        // fraud rule allows the action. In each case a live listener counts the navigation as a
        // click, about:blank included.
        Logger.iLog(TAG, "Placement type: ${view.placementType} url:${url}")
        // onAdClicked fires before the controller receives the URL. The true result then stops the
        // WebView from loading the URL itself, so the landing page opens only through the
        // controller.
        listenerRef.get()?.let { listener ->
            listener.onAdClicked()
            // Hand the URL over to the landing page controller
            landingPageController.handleUrl(url)
            // let is inline, so this is a non-local return from handleUrlLoading itself; the
            // fallback below runs only when the listener has been collected.
            return true
        }
        // Default fallback: allow navigation if no listener is available
        return false
    }

}
