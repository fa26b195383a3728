/*
 * Exposes MRAID calls made by ad JavaScript in a WebView to native code, and pushes native events
 * back to that script. Each JavaScript-facing method logs the call, checks its argument where
 * needed, and hands the work to the single MraidBridgeListener given at construction. Bad input
 * and listener exceptions go through reportError. reportError both sends a local broadcast intent
 * and runs an MRAID 'error' event script through the listener. The notify, setSupportedFeatures
 * and reportError methods build script strings that the listener runs via executeCallback.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AdSettings.OrientationMode
import ai.bellalin.core.LocalBroadcaster
import ai.bellalin.core.LocalBroadcaster.IntentActions
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import org.json.JSONObject

/**
 * Holds no state of its own beyond the listener. Every bridge method is open, so a subclass can
 * override single MRAID calls.
 */
open class MraidBridge(private val listener: MraidBridgeListener) {

    companion object {
        const val MRAID_BRIDGE_SCHEME = "mraidBridge://"
        val TAG = MraidBridge::class.simpleName!!
    }

    @JavascriptInterface
    open fun open(jsCallbackNamespace: String, url: String?) {
        Logger.iLog(tag = TAG, message = "open called. Url:$url")
        // URLUtil.isValidUrl returns false for null, so the non-null assertion in the else branch
        // is reached only with a non-null url.
        if (!URLUtil.isValidUrl(url)) {
            reportError(message = "open called with invalid url $url", action = "open")
        } else {
            listener.open(url!!)
        }
    }

    @JavascriptInterface
    open fun close(jsCallbackNamespace: String?) {
        Logger.iLog(tag = TAG, message = "close called")
        // Any exception from the listener is turned into an MRAID error event with the exception
        // text appended, so it never reaches the JavaScript caller.
        try {
            listener.close()
        } catch (e: Exception) {
            var message = "Failed to close ad; SDK encountered an unexpected error "
            message += e.message
            reportError(message = message, action = "close")
        }
    }

    @JavascriptInterface
    open fun expand(jsCallbackNamespace: String?, expandUrl: String?) {
        Logger.iLog(tag = TAG, message = "expand called. Url:$expandUrl")
        if (!expandUrl.isNullOrEmpty() && !(expandUrl.startsWith("http"))) {
            reportError(message = "Invalid URL", action = "expand")
        } else {
            listener.expand(expandUrl)
        }
    }

    @JavascriptInterface
    open fun playVideo(jsCallbackNamespace: String?, url: String?) {
        if (listener == null) {
            Logger.iLog(tag = TAG, message = "Found a null instance of render view!")
        } else {
            if (!url.isNullOrEmpty() && url.startsWith("http") && (url.endsWith("mp4") || url.endsWith(
                    "avi"
                ) || url.endsWith("m4v"))
            ) {
                // Listener failures are reported as a generic "UnExpectedError", without the
                // exception text.
                try {
                    // Invoke
                    listener.playVideo(url)
                } catch (e: Exception) {
                    reportError(message = "UnExpectedError", action = "playVideo")
                }
            } else {
                reportError(
                    message = "Null or empty or invalid media playback URL supplied",
                    action = "playVideo"
                )
            }
        }
    }

    @JavascriptInterface
    open fun resize(jsCallbackNamespace: String?) {
        Logger.iLog(tag = TAG, message = "resize called")
        try {
            listener.resize()
        } catch (e: Exception) {
            reportError(message = "UnExpectedError", action = "resize")
        }
    }

    @JavascriptInterface
    open fun setExpandProperties(jsCallbackNamespace: String?, expandPropertiesString: String?) {
        Logger.iLog(tag = TAG, message = "setExpandProperties called. Params:$expandPropertiesString")
        // Only null is rejected here. The JSON text is not parsed, so its content is left to the
        // listener.
        if (expandPropertiesString == null) {
            reportError(
                message = "All mandatory fields are not present",
                action = "setExpandProperties"
            )
        } else {
            listener.setExpandProperties(expandPropertiesString)
        }
    }

    @JavascriptInterface
    open fun setResizeProperties(jsCallbackNamespace: String?, resizePropertiesString: String?) {
        Logger.iLog(tag = TAG, message = "setResizeProperties called. Properties:$resizePropertiesString")
        // Same rule as setExpandProperties: null is an error, and any other string, even an empty
        // one, is forwarded.
        if (resizePropertiesString == null) {
            reportError(
                message = "All mandatory fields are not present",
                action = "setResizeProperties"
            )
        } else {
            listener.setResizeProperties(resizePropertiesString)
        }
    }


    /**
     * NOTE : This method is deprecated; it only logs the call.
     */
    @JavascriptInterface
    open fun onOrientationChange(jsCallbackNamespace: String?) {
        Logger.iLog(tag = TAG, message = ">>> onOrientationChange() >>> This API is deprecated!")
    }

    /**
     * This getter, like the other getters below, returns the listener's value to JavaScript
     * unchanged, with no checks.
     */
    @JavascriptInterface
    open fun getMaxSize(jsCallbackNamespace: String?): String? {
        return listener.getMaxSize()
    }

    /**
     * This is the only bridge method without a jsCallbackNamespace parameter.
     */
    @JavascriptInterface
    open fun onActionSuccess() {
        listener.onActionSuccess()
    }

    @JavascriptInterface
    open fun setOrientationProperties(
        jsCallbackNamespace: String?,
        orientationPropertiesString: String
    ) {
        Logger.iLog(tag = TAG, message = "setOrientationProperties called. Params:$orientationPropertiesString")
        // Unlike the two other property setters, there is no null check before forwarding.
        listener.setOrientationProperties(orientationPropertiesString)
    }

    @JavascriptInterface
    open fun getOrientationProperties(jsCallbackNamespace: String?): String? {
        Logger.iLog(tag = TAG, message = "getOrientationProperties called")
        return listener.getOrientationProperties()
    }

    @JavascriptInterface
    open fun useCustomClose(jsCallbackNamespace: String?, customClose: Boolean) {
        Logger.iLog(tag = TAG, message = "useCustomClose called:$customClose")
        // The flag is passed straight to the listener, which decides how the close control
        // behaves.
        listener.setCustomClose(customClose)
    }

    @JavascriptInterface
    open fun getCurrentPosition(jsCallbackNamespace: String?): String? {
        return listener.getCurrentPosition()
    }

    @JavascriptInterface
    open fun getDefaultPosition(jsCallbackNamespace: String?): String {
        return listener.getDefaultPosition()
    }

    @JavascriptInterface
    open fun getExpandProperties(jsCallbackNamespace: String?): String? {
        return listener.getExpandProperties()
    }

    @JavascriptInterface
    open fun getPlacementType(jsCallbackNamespace: String?): String? {
        return listener.getPlacementType()
    }

    @JavascriptInterface
    open fun getResizeProperties(jsCallbackNamespace: String?): String? {
        return listener.getResizeProperties()
    }

    @JavascriptInterface
    open fun getState(jsCallbackNamespace: String?): String? {
        return listener.getState()
    }

    @JavascriptInterface
    open fun getScreenSize(jsCallbackNamespace: String?): String? {
        return listener.getScreenSize()
    }

    @JavascriptInterface
    open fun getVersion(jsCallbackNamespace: String?): String? {
        return listener.getVersion()
    }

    @JavascriptInterface
    open fun isViewable(jsCallbackNamespace: String?): Boolean {
        return listener.isViewable()
    }

    @JavascriptInterface
    open fun onVideoEvent(jsCallbackNamespace: String?, eventName: String, arguments: String?) {
        // Event name and raw argument string go to the listener as received.
        listener.fireVideoEvent(eventName, arguments)
    }

    @JavascriptInterface
    open fun log(jsCallbackNamespace: String?, message: String) {
        Logger.iLog(tag = TAG, message = "Log called. Message:$message")
    }

    @JavascriptInterface
    open fun getOrientation(jsCallbackNamespace: String?): String? {
        Logger.iLog(tag = TAG, message = "getOrientation called")
        val mode = AdSettings.currentOrientation()
        // Maps the current orientation mode to degrees. PORTRAIT gives "0", LANDSCAPE "90",
        // REVERSE_PORTRAIT "180" and REVERSE_LANDSCAPE "270".
        if (mode == OrientationMode.PORTRAIT.value) return "0" else if (mode == OrientationMode.LANDSCAPE.value) return "90" else if (mode == OrientationMode.REVERSE_PORTRAIT.value) return "180" else if (mode == OrientationMode.REVERSE_LANDSCAPE.value) return "270"
        // Any mode that matches none of the four returns "-1".
        return "-1"
    }

    @JavascriptInterface
    open fun fireAdReady(jsCallbackNamespace: String?) {
        listener.fireAdReady()
    }

    @JavascriptInterface
    open fun fireAdFailed(jsCallbackNamespace: String?, errorReason: String?) {
        // The ad's own failure reason is forwarded as-is and may be null.
        listener.fireError(errorReason)
    }

    @JavascriptInterface
    open fun getNetworkType(jsCallbackNamespace: String?): Int {
        Logger.iLog(tag = TAG, message = "getNetworkType called")
        return listener.getNetworkType()
    }

    @JavascriptInterface
    open fun supports(jsCallbackNamespace: String?, feature: String?): String {
        Logger.iLog(tag = TAG, message = "supports called. Feature:$feature")
        // The listener's answer is turned into text, so a true result reaches JavaScript as
        // "true".
        return listener.supports(feature).toString()
    }

    @JavascriptInterface
    open fun onRewardsUnlocked(jsCallbackNamespace: String?) {
        Logger.iLog(tag = TAG, message = "Rewards Unlocked")
        listener.onRewardsUnlocked()
    }

    /*
    *
    * ---------- event notification methods  ----------
    *
    */
    fun notifySizeChange(width: Int, height: Int) {
        // The numbers are joined into the script text. For width 320 and height 50 this gives
        // "window.mraid.broadcastEvent('sizeChange', 320, 50);".
        listener.executeCallback("window.mraid.broadcastEvent('sizeChange', " + width + ", " + height + ");")
    }

    fun notifyViewableChange(isViewable: Boolean) {
        // The Boolean becomes the bare literal true or false in the script.
        listener.executeCallback("window.mraid.broadcastEvent('viewableChange'," + isViewable + ");")
    }

    fun reportError(message: String, action: String) {
        Logger.iLog(tag = TAG, message = "$message, action: $action")
        // The native broadcast is sent before the JavaScript event, so native receivers get the
        // error even if the script fails to run.
        broadcastEvent(
            LocalBroadcaster.Event.ERROR,
            JSONObject(
                mapOf(
                    "message" to message,
                    "action" to action
                )
            ),
        )
        // Quoted as JS string literals so the values cannot break out of the script
        listener.executeCallback("window.mraid.broadcastEvent('error', ${JSONObject.quote(message)}, ${JSONObject.quote(action)})")
    }

    fun notifyImpression() {
        Logger.iLog(tag = TAG, message = "Impression event fired")

        // This event goes to the window.bellalinMraid object, not window.mraid like the other
        // notifications.
        listener.executeCallback("window.bellalinMraid.broadcastEvent('onImpression');")
    }

    fun setSupportedFeatures(features: Array<String>) {
        val script = StringBuilder("window.mraidview.supportedFeatures = [")
        for ((index, feature) in features.withIndex()) {
            // A comma is added before every item except the first. ["sms","tel"] gives
            // supportedFeatures = ["sms","tel"], and an empty array gives [].
            if (index > 0) script.append(",")
            script.append("\"" + feature + "\"")
        }
        script.append("]")
        listener.executeCallback(script.toString())
    }

    fun broadcastEvent(action: LocalBroadcaster.Event, values: Any) {
        Logger.iLog(
            tag = TAG,
            message = "Event Broadcast with action:  $action and values : $values"
        )
        // Every event shares one intent action, and receivers tell events apart by the type extra.
        val intent = Intent(IntentActions.RENDERING_ACTION.toString())
        intent.putExtra("rendering_getter_setter_type", action.code)
        // The value is sent as its toString text. For a JSONObject that is its JSON form, such as
        // {"message":"...","action":"close"}.
        intent.putExtra("rendering_getter_setter_value", values.toString())
        LocalBroadcaster.send(intent)
    }
}
