/*
 * Opens a URL in a Custom Tab for a listener, either by binding a connection first and launching
 * once it reports connected, or by launching at once. loadUrl stores the URL and binds, and the
 * callback built in init then launches the stored URL; TAB_HIDDEN and TAB_SHOWN events reach the
 * listener as onStop and onStart. If the launch throws CustomTabsLaunchException, the stored URL
 * goes to the listener's onUrlLoad instead. disconnect unbinds and then drops the callback,
 * listener and connection, so the helper cannot be reused. The helper also registers for activity
 * lifecycle callbacks and unregisters when the first activity is destroyed.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import java.lang.ref.WeakReference

class CustomTabsHelper(mContext : Context, mBrowserScreenListener : ViewActionListener) : Application.ActivityLifecycleCallbacks {

    private val tag = CustomTabsHelper::class.java.simpleName

    /**
     * Held weakly so the helper does not keep the context alive; each use checks get() and skips
     * its work once the context has been collected.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(mContext)
    private var connection: CustomTabsConnection? = CustomTabsConnection()
    private var callbacks : CustomTabsConnectionCallback? = null
    private var browserScreenListener : ViewActionListener? = mBrowserScreenListener
    /**
     * Last URL given to loadUrl or openUrl, read later by onConnected to launch and by the failure
     * path to hand the URL to the listener.
     */
    private var urlToLoad: String? = null

    init {
        callbacks = object : CustomTabsConnectionCallback {
            override fun onConnected(): Boolean {
                // The launch happens only here, after the bind started by loadUrl has connected,
                // using the URL that loadUrl saved; its result is returned to the connection.
                val result = launchCustomTab(Uri.parse(urlToLoad))
                Logger.iLog("CustomTabsHelper", "CustomTabsConnected")

                return result
            }

            override fun onDisconnected() {
                Logger.iLog("CustomTabsHelper", "CustomTabsDisconnected")
            }

            // Two separate checks map TAB_HIDDEN to onStop and TAB_SHOWN to onStart, and other
            // events are ignored; after release the listener is null, so events then do nothing.
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                when(navigationEvent){
                    CustomTabsCallback.TAB_HIDDEN -> browserScreenListener?.onStop()
                }
                when(navigationEvent){
                    CustomTabsCallback.TAB_SHOWN -> browserScreenListener?.onStart()
                }
            }
        }
        // Wiring the callback here lets a bind started later by loadUrl reach onConnected.
        connection?.connectionCallback = callbacks
        registerLifecycleCallbacks(mContext)
    }

    /**
     * Returns true only if the context is still alive and bindCustomTabs reports true; the tab
     * itself is opened afterwards by onConnected.
     */
    fun loadUrl(urlToLoad: String): Boolean {
        this.urlToLoad = urlToLoad
        var bindResult = false
        contextRef?.get()?.let {
            bindResult = connection?.bindCustomTabs(it) == true
        }
        return bindResult
    }

    /**
     * Unbinding has to come before release, because release sets the connection to null and the
     * unbind call would then be skipped.
     */
    fun disconnect() {
        contextRef?.get()?.let {
            connection?.unbindCustomTabs(it)
        }
        release()
    }

    /**
     * Launches without binding first, so the intent builder gets whatever session the connection
     * holds at that moment, and null once disconnect has run.
     */
    fun openUrl(urlToLoad: String): Boolean {
        this.urlToLoad = urlToLoad
        return launchCustomTab(Uri.parse(urlToLoad))
    }

    /**
     * Returns false if the context is gone or any exception is caught. A CustomTabsLaunchException
     * hands the stored URL to the listener's onUrlLoad, while any other exception is only logged.
     */
    private fun launchCustomTab(uri: Uri): Boolean {
        val intentBuilder = CustomTabsIntent.Builder(connection?.session).apply {
            enableUrlBarHiding()
        }
        try {
            val context = contextRef?.get() ?: return false
            connection?.launchCustomTab(context, intentBuilder.build(), uri)
            return true
        } catch (e : CustomTabsLaunchException) {
            if(urlToLoad != null && browserScreenListener != null) browserScreenListener!!.onUrlLoad(urlToLoad!!)
        } catch (e : Exception){
            Logger.iLog(tag, "Unknown exception while trying to open in cct")
        }
        return false
    }

    fun registerLifecycleCallbacks(context: Context) {
        AppContextHolder.registerLifecycleCallbacks(context, this)
    }

    /**
     * Clears the connection's reference to the callback before dropping the connection, so neither
     * one still reaches the listener.
     */
    private fun release() {
        callbacks = null
        browserScreenListener = null
        if(connection != null){
            connection!!.connectionCallback = null
        }
        connection = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Unregisters when any activity is destroyed, so after the first such event the helper gets no
     * more lifecycle callbacks.
     */
    override fun onActivityDestroyed(activity: Activity) {
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }
}
