/*
 * Applies MRAID resize to a BellalinRenderView. start converts the resize properties from dp to
 * pixels with the display density, sets the view's layout size and shifts it by translation from
 * its default place. It then adds a close button; reset undoes all of this. The default size and
 * translation are recorded on the first start only, so start may run repeatedly and reset still
 * returns to the pre-resize state.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import android.view.ViewGroup
import android.widget.AbsoluteLayout

/**
 * Carries out MRAID resize on the render view: the view takes the size and offset of the resize
 * properties (dp) inside its parent, and a close control is shown at customClosePosition. reset()
 * puts the size and place from before the first resize back.
 */
internal class ResizeController(private val view: BellalinRenderView) {

    companion object {
        private val TAG = ResizeController::class.java.simpleName

        /** Size of the close control in dp, as on the full-screen activity. */
        private const val CLOSE_SIZE_DP = 50
    }

    /**
     * These hold the layout params' width and height as found, which may be MATCH_PARENT or
     * WRAP_CONTENT, and are restored unchanged.
     */
    private var defaultWidth = 0
    private var defaultHeight = 0
    private var defaultTranslationX = 0f
    private var defaultTranslationY = 0f
    private var resized = false
    private var closeButton: CloseButtonView? = null

    fun start(properties: ResizeProperties) {
        val density = view.resources.displayMetrics.density
        val params = view.layoutParams
        // Only the first resize records the default size and place; a resize of a resized view
        // keeps them.
        if (!resized) {
            defaultWidth = params.width
            defaultHeight = params.height
            defaultTranslationX = view.translationX
            defaultTranslationY = view.translationY
            resized = true
        }
        // A missing width or height becomes 0; with density 2.0, a width of 300 dp becomes 600 px.
        val width = ((properties.width ?: 0) * density).toInt()
        val height = ((properties.height ?: 0) * density).toInt()
        params.width = width
        params.height = height
        view.layoutParams = params
        // Offsets are relative to the default position in the parent.
        view.translationX = defaultTranslationX + (properties.offsetX ?: 0) * density
        view.translationY = defaultTranslationY + (properties.offsetY ?: 0) * density
        Logger.iLog(TAG, "Resized to ${width}x$height px at offset (${view.translationX}, ${view.translationY})")
        showCloseButton(properties.customClosePosition, width, height, density)
    }

    fun reset() {
        // Reset clears resized, so the next start records the defaults again.
        if (!resized) return
        removeCloseButton()
        val params = view.layoutParams
        params.width = defaultWidth
        params.height = defaultHeight
        view.layoutParams = params
        view.translationX = defaultTranslationX
        view.translationY = defaultTranslationY
        resized = false
    }

    /**
     * The position names are those of MRAID: top-left, top-center, top-right, center, bottom-left,
     * bottom-center and bottom-right.
     */
    @Suppress("DEPRECATION")
    private fun showCloseButton(position: String?, width: Int, height: Int, density: Float) {
        // Removing first keeps a single close button across repeated resizes.
        removeCloseButton()
        val size = (CLOSE_SIZE_DP * density).toInt()
        val closePosition = position ?: "top-right"
        // With a 600 px wide view and density 2.0 the button is 100 px: right gives x 500, left
        // gives 0, and anything else, such as center, gives 250; an unknown name lands in the
        // centre on both axes.
        val x = when {
            closePosition.endsWith("left") -> 0
            closePosition.endsWith("right") -> width - size
            else -> (width - size) / 2
        }
        val y = when {
            closePosition.startsWith("top") -> 0
            closePosition.startsWith("bottom") -> height - size
            else -> (height - size) / 2
        }
        val button = CloseButtonView(view.context, density, CloseButtonView.ButtonType.CLOSE_BUTTON)
        button.id = BellalinRenderView.CUSTOM_CLOSE_BUTTON_ID
        // Tapping it closes the render view through view.close().
        button.setOnClickListener { view.close() }
        view.addView(button, AbsoluteLayout.LayoutParams(size, size, x, y))
        closeButton = button
    }

    private fun removeCloseButton() {
        closeButton?.let { (it.parent as ViewGroup?)?.removeView(it) }
        closeButton = null
    }
}
