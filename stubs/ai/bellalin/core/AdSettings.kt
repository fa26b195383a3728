// Stand-in for the host ad SDK's device settings: screen density and size, the current and default
// orientation, read from the display metrics, configuration and display rotation.
package ai.bellalin.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

object AdSettings {
    private var contextRef: WeakReference<Context>? = null

    enum class OrientationMode(val value: Int) {
        DEFAULT(0),
        PORTRAIT(1),
        LANDSCAPE(2),
        REVERSE_PORTRAIT(3),
        REVERSE_LANDSCAPE(4)
    }

    /**
     * Reads the metrics from this context (an Activity) from now on.
     */
    fun update(context: Context) {
        contextRef = WeakReference(context)
    }

    fun density(): Float = resources().displayMetrics.density

    /**
     * The screen size in dp.
     */
    fun screenSize(): Size {
        val metrics = resources().displayMetrics
        return Size((metrics.widthPixels / metrics.density).roundToInt(), (metrics.heightPixels / metrics.density).roundToInt())
    }

    fun toPixels(dp: Int): Int = (dp * density()).roundToInt()

    /**
     * One of the OrientationMode values PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE.
     */
    fun currentOrientation(): Int {
        val rotation = rotation()
        val reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
        return if (resources().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (reversed) OrientationMode.REVERSE_LANDSCAPE.value else OrientationMode.LANDSCAPE.value
        } else {
            if (reversed) OrientationMode.REVERSE_PORTRAIT.value else OrientationMode.PORTRAIT.value
        }
    }

    /**
     * PORTRAIT or LANDSCAPE by the configuration; never DEFAULT.
     */
    fun defaultOrientation(): Int {
        return if (resources().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            OrientationMode.LANDSCAPE.value
        } else {
            OrientationMode.PORTRAIT.value
        }
    }

    private fun context(): Context? = contextRef?.get() ?: AppContextHolder.currentContext()

    private fun resources(): Resources = context()?.resources ?: Resources.getSystem()

    private fun rotation(): Int {
        val displayManager = context()?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
        return displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
    }
}
