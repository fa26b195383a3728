/*
 * Manages one binding to a browser's Custom Tabs service and launches tabs into that browser.
 * bindCustomTabs resolves the browser through IntentResolver and binds. The service connection
 * then stores the client, warms it up and opens a session whose navigation events go to
 * connectionCallback. serviceConnection marks a bind in progress or done, while client and session
 * mark a live connection; unbindCustomTabs clears all three so the next bind starts over.
 * launchCustomTab targets the resolved browser package.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Binds the browser's Custom Tabs service. Once it is connected, connectionCallback is told through
 * onConnected(), and the tab's navigation events reach its onNavigationEvent; a lost service is
 * reported through onDisconnected().
 */
internal class CustomTabsConnection {

    private val tag = CustomTabsConnection::class.java.simpleName

    var connectionCallback: CustomTabsConnectionCallback? = null

    /**
     * The session of the bound service; null until it is connected.
     */
    var session: CustomTabsSession? = null
        private set

    private var client: CustomTabsClient? = null
    /**
     * Non-null from the moment a bind is requested until unbind, even while the service is
     * disconnected.
     */
    private var serviceConnection: CustomTabsServiceConnection? = null
    private var packageName: String? = null

    /**
     * Returns false when no browser serves Custom Tabs or the service cannot be bound. While a
     * service is already bound, a connected one is reported at once and a pending one on connect.
     */
    fun bindCustomTabs(context: Context): Boolean {
        if (serviceConnection != null) {
            // A bind that is still pending reports nothing here; its onCustomTabsServiceConnected
            // calls onConnected later. After a disconnect, client is null, so nothing is reported
            // until the service connects again.
            if (client != null) connectionCallback?.onConnected()
            return true
        }
        val browserPackage = IntentResolver.resolvePackageName(context) ?: return false
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                Logger.iLog(tag, "Custom Tabs service connected")
                this@CustomTabsConnection.client = client
                // Warms up the browser with no flags before the session is opened.
                client.warmup(0L)
                session = client.newSession(object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        connectionCallback?.onNavigationEvent(navigationEvent, extras)
                    }
                })
                connectionCallback?.onConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Logger.iLog(tag, "Custom Tabs service disconnected")
                client = null
                session = null
                connectionCallback?.onDisconnected()
            }
        }
        packageName = browserPackage
        serviceConnection = connection
        val bound = CustomTabsClient.bindCustomTabsService(context, browserPackage, connection)
        // A failed bind clears serviceConnection so a later call tries again.
        if (!bound) serviceConnection = null
        return bound
    }

    fun unbindCustomTabs(context: Context) {
        serviceConnection?.let { context.unbindService(it) }
        serviceConnection = null
        client = null
        session = null
    }

    /**
     * Opens the uri in the bound browser; a launch that no activity takes throws
     * CustomTabsLaunchException.
     */
    fun launchCustomTab(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri) {
        // Pins the intent to the browser that was bound; without a resolved package the system
        // chooses.
        packageName?.let { customTabsIntent.intent.setPackage(it) }
        try {
            customTabsIntent.launchUrl(context, uri)
        } catch (e: ActivityNotFoundException) {
            throw CustomTabsLaunchException("No activity to open $uri in a Custom Tab", e)
        }
    }
}
