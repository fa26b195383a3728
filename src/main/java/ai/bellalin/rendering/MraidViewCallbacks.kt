package ai.bellalin.rendering

import android.os.Bundle

/**
 * Callbacks from the MRAID view to its host. The extras of a navigation event may be null.
 */
internal interface MraidViewCallbacks {
    /**
     * Called when the view is ready
     */
    fun onReady()

    /**
     * Whether the view is visible on the screen
     */
    fun isViewable(): Boolean

    /**
     * Receives a navigation event together with its extras
     *
     * @param navigationEvent navigation event code
     */
    fun onNavigationEvent(navigationEvent: Int, extras: Bundle?)
}
