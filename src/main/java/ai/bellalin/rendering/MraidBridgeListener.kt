/*
 * Declares the calls between an MRAID creative and its native host: state and size queries,
 * property getters and setters, and actions such as open, expand, resize, close and video
 * playback. Implementations decide what each string holds.
 */
package ai.bellalin.rendering

/**
 * These are the operations available to an MRAID creative. Most properties are read and written as
 * strings rather than typed objects.
 */
interface MraidBridgeListener {
    fun resize()
    fun fireAdReady()
    fun open(url: String)
    fun getState(): String
    fun setExpandProperties(expandProperties: String)
    fun getOrientationProperties(): String
    /**
     * fireError and fireVideoEvent accept null for the reason and the video arguments.
     */
    fun fireError(errorReason: String?)
    fun fireVideoEvent(eventName: String, videoArguments: String?)
    fun isViewable(): Boolean
    fun onActionSuccess()
    fun expand(url: String?)
    fun getExpandProperties(): String
    fun getResizeProperties(): String
    fun onRewardsUnlocked()
    fun getMaxSize(): String
    fun playVideo(url: String)
    fun getScreenSize(): String
    fun setCustomClose(customClose: Boolean)
    fun getPlacementType(): String
    fun getVersion(): String
    fun setResizeProperties(resizeProperties: String)
    fun getDefaultPosition(): String
    fun getNetworkType(): Int
    fun supports(feature: String?): Boolean
    fun setOrientationProperties(orientationProperties: String)
    fun getCurrentPosition(): String
    fun close()
    fun executeCallback(callback: String)
}
