/*
 * Callbacks that report render and load completion or failure codes.
 */
package ai.bellalin.rendering

interface ViewabilityListener {
    fun onRendered()
    fun onLoadFinished()
    fun onRenderError(errorCode: Int)
    fun onLoadError(errorCode: Int)
}
