/*
 * Opens an ad's call-to-action URL by trying the open modes from the render config in the order
 * listed there: custom tabs, an in-app full-screen web view, a deep link, or an external app. It
 * stops at the first mode that succeeds. configure must run before handleUrl, since it loads the
 * config and mode list and keeps a weak reference to the context. handleUrl records the mode it
 * tried and whether it worked, and onStart, onStop and onUrlLoad read those fields to react to
 * later lifecycle callbacks. When every mode fails, the listener is told and reset releases the
 * context, config, listener, web view and custom tabs helper.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.ServiceLocator
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

class CallToActionHandler(
    renderViewListener: RenderEventListener,
    val placementType: AdContainer.PlacementType,
) : ViewActionListener {

    /**
     * Nullable so reset can drop it. Once it is null, listener callbacks do nothing and the custom
     * browser mode is skipped.
     */
    private var renderViewListener: RenderEventListener? = renderViewListener
    private val tag = CallToActionHandler::class.java.simpleName
    private var renderConfig: RenderConfig? = null
    /**
     * configure may replace this with null when no config is found, so handleUrl reads it through
     * orEmpty.
     */
    private var openModes: ArrayList<Int>? = ArrayList()
    private var customBrowserConfig: RenderConfig.AdExperience.CustomBrowser? = null
    private var adViewRef: WeakReference<FullScreenWebView>? = null
    private var contextRef: WeakReference<Context>? = null
    private var customTabsHelper: CustomTabsHelper? = null
    /**
     * Int.MIN_VALUE matches no OpenMode value, so the lifecycle callbacks do nothing until
     * handleUrl picks a mode. The field is set before each attempt, so after a total failure it
     * holds the last mode tried.
     */
    private var openMode: Int = Int.MIN_VALUE
    private var opened: Boolean = false

    /**
     * Allowed values of the open mode for URLs
     */
    enum class OpenMode(val value: Int) {
        /**
         * Priority comes from the order of the config list, not from these numbers. Config values
         * that match no entry are ignored by handleUrl.
         */
        CCT(4),
        CUSTOM_BROWSER(3),
        DEEPLINK(2),
        EXTERNAL(1);
    }

    fun configure(context: Context) {
        val adExperienceType = PlacementTypeMapper.mapPlacementType(placementType)
        val rendererCoreConfig = ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig?
        renderConfig = rendererCoreConfig
        openModes = rendererCoreConfig?.getAdExperience(adExperienceType)?.openMode
        customBrowserConfig = renderConfig?.getAdExperience(adExperienceType)?.customBrowser
        contextRef = WeakReference(context)
    }

    fun handleUrl(url: String): Boolean {
        // A URL that matches any of these app-install patterns skips the custom browser mode only.
        val regexNatives = renderConfig?.campaignRegex?.appInstallRegEx ?: ArrayList()

        // If configure has not run, reset has cleared the context, or the context was collected,
        // this returns false without reporting a failure.
        val context = contextRef?.get() ?: return false

        Logger.iLog(tag, "Launching CTA...")

        var handled = false
        for (mode in openModes.orEmpty()) {
            when (mode) {
                OpenMode.CCT.value -> {
                    // Custom tabs are tried only when the config's mraid cctEnabled flag is true.
                    if (!handled && renderConfig?.mraid?.cctEnabled == true) {
                        openMode = mode
                        handled = tryRedirect(context, url)

                        if (handled) {
                            break
                        }
                    }
                }

                OpenMode.CUSTOM_BROWSER.value -> {
                    if (UrlClassifier.matchesAnyPattern(url, regexNatives)) {
                        continue
                    }

                    // The listener check is required because openCustomBrowser dereferences it
                    // with !!.
                    if (!handled && renderViewListener != null) {
                        openMode = mode
                        handled = openCustomBrowser(url)

                        if (handled) {
                            break
                        }
                    }
                }

                OpenMode.DEEPLINK.value -> {
                    if (!handled) {
                        openMode = mode
                        if (ExpandHelper.handleDeepLink(context, url)) {
                            handled = true
                            renderViewListener?.onLeftApplication()
                            break
                        }
                    }
                }

                OpenMode.EXTERNAL.value-> {
                    if (!handled) {
                        openMode = mode
                        if (ExpandHelper.openExternally(context, url)) {
                            handled = true
                            renderViewListener?.onLeftApplication()
                            break
                        }
                    }
                }
            }
        }

        // When no mode succeeds, the failed open is reported and the handler is reset. Later
        // calls return false until configure runs again.
        if (!handled) {
            renderViewListener?.onOpenFailed(url)
            reset()
        }  else {
            Logger.iLog(tag, "open Mode $openMode is processed successfully")
        }

        // onStart reads this so that leaving the app through custom tabs is reported only after a
        // successful open.
        opened = handled
        return handled
    }

    override fun onStart() {
        // For custom tabs, leaving the app is reported only when the tab actually started after
        // a successful open.
        if (openMode == OpenMode.CCT.value && opened) {
            renderViewListener?.onLeftApplication()
        }
    }

    override fun onStop() {
        // Only a custom-browser open owns a full-screen web view, so only then does stopping
        // destroy it.
        if (openMode == OpenMode.CUSTOM_BROWSER.value) {
            adViewRef?.get()?.destroy()
        }
    }

    override fun onUrlLoad(url: String) {
        if (openMode == OpenMode.CUSTOM_BROWSER.value) {
            adViewRef?.get()?.destroy()
        }
    }

    /**
     * openModes, openMode and opened keep their values, so lifecycle callbacks can still compare
     * against the last mode.
     */
    fun reset() {
        contextRef = null
        renderConfig = null
        renderViewListener = null
        customBrowserConfig = null
        adViewRef?.get()?.destroy()
        adViewRef = null
        customTabsHelper?.disconnect()
        customTabsHelper = null
    }

    // Try redirect with CCTs
    fun tryRedirect(context: Context, url: String): Boolean {
        // The helper is created once and reused on later calls until reset disconnects it and sets
        // it to null.
        if (customTabsHelper == null) {
            customTabsHelper = ExpandHelper.createCustomTabsHelper(context, this)
        }

        return customTabsHelper?.loadUrl(url) ?: false
    }

    // Open Custom browser
    fun openCustomBrowser(url: String): Boolean {
        // Always returns true once the activity start is requested. The view is held only weakly
        // here, so the registration made below is what keeps it reachable for the activity.
        val adView = FullScreenWebView()
        adViewRef = WeakReference(adView)

        adView.setup(this, renderViewListener!!, customBrowserConfig)
        adView.loadUrl(url)
        adView.clearHistoryAfterNextPage()

        // The index from register goes into the intent so the started activity can find this same
        // web view.
        val startActivityIndex = BellalinLandingPageActivity.register(adView)
        val intent = Intent(adView.getContainerContext(), BellalinLandingPageActivity::class.java)
        intent.putExtra(BellalinLandingPageActivity.EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, true)
        intent.putExtra(BellalinLandingPageActivity.EXTRA_AD_CONTAINER_INDEX, startActivityIndex)
        AppContextHolder.startActivity(adView.getContainerContext(), intent)

        return true
    }
}
