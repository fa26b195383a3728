package ai.bellalin.rendering

import android.os.Bundle

/**
 * Callbacks from a CustomTabsConnection to its host. The extras of a navigation event may be null.
 */
internal interface CustomTabsConnectionCallback {
    /**
     * Called when the Custom Tabs service has been lost
     */
    fun onDisconnected()

    /**
     * Called when the Custom Tabs service is connected, or at once if it already was
     */
    fun onConnected(): Boolean

    /**
     * Receives a navigation event together with its extras
     *
     * @param navigationEvent navigation event code
     */
    fun onNavigationEvent(navigationEvent: Int, extras: Bundle?)
}
