package ai.bellalin.rendering

/**
 * Lifecycle, expand and close callbacks for one rendering. Each method documents its own trigger.
 */
interface RenderEventListener {
    /**
     * This method will be called on render successful load
     */
    fun onRenderComplete()

    /**
     * This method will be called on render fail
     *
     * @param errorReason reason for failure
     */
    fun onRenderError(errorReason: String)

    /**
     * This method will be called when the rendered ad reports it is ready
     */
    fun onRenderReady()

    /***
     * This method will be called on start of render
     */
    fun onRenderStart()
    /**
     * This method will be called when the render process is gone
     */
    fun onRenderCrashed()
    /**
     * This method will be called when a click-through has opened the URL outside the app
     */
    fun onLeftApplication()
    /**
     * This method will be called for Closing webview expanding ad
     */
    fun onCloseRequested()
    /**
     * This method will be called when no open mode could open the URL
     */
    fun onOpenFailed(url : String)
    /**
     * This method will be called when the ad navigates to a URL that is handed on as a click
     */
    fun onAdClicked()
}
