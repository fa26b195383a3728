package ai.bellalin.rendering

/**
 * These are the operations available to an MRAID creative. Most properties are read and written as
 * strings rather than typed objects.
 */
interface MraidBridge2 {
    fun show()
    fun hide()
    fun open(url: String)
    fun getState(): String
    fun expand(expandProperties: String)
    fun getSupports(): String
    fun fireError(errorReason: String?)
    fun fireVideoEvent(eventName: String, videoArguments: String?)
    fun isViewable(): Boolean
    fun notifyReady()
    fun playVideo(url: String?)
    fun getDefaultSize(): String
    fun getMaxSize(): String
    fun notifyLoaded()
    fun getScreenSize(): String
    fun storePicture(url: String)
    fun getResizeProperties(): String
    fun setCustomClose(customClose: Boolean)
    fun getPlacementType(): String
    fun getOrientationProperties(): String
    fun resize(resizeProperties: String)
    fun getDefaultPosition(): String
    fun getOrientation(): Int
    fun supports(feature: String?): Boolean
    fun setOrientationProperties(orientationProperties: String)
    fun getCurrentPosition(): String
    fun close()
    fun executeCallback(callback: String)
}
