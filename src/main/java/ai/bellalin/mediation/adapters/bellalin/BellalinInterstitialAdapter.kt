/*
 * Loads a full-screen interstitial by rendering configured ad markup into a FullScreenAd, then
 * shows it on request and passes its events to the mediation listener. The expected order is load,
 * then wait for onLoadSuccess, check isReady, call show, and finally call invalidate. load checks
 * the markup and requires an Activity context, stores the listener and a weak Activity reference,
 * then builds and renders the ad. After load, display, display-failure and dismiss events arrive
 * through the same listener.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.common.utils.Logger
import ai.bellalin.rendering.AdListener
import ai.bellalin.rendering.FullScreenAd
import ai.bellalin.rendering.RenderingMetaInfo
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.app.Activity

import java.lang.ref.WeakReference

class BellalinInterstitialAdapter : BellalinBaseInterstitialAdapter() {

    private var interstitialAd: FullScreenAd? = null
    private var adEventListener: AdListener<FullScreenAd>? = null
    private val tag = BellalinInterstitialAdapter::class.java.simpleName

    private var activityRef : WeakReference<Activity>? =null
    /**
     * False before load, after invalidate, and until the FullScreenAd reports that it has a render
     * view.
     */
    override fun isReady(): Boolean {
        return (interstitialAd?.hasRenderView() ?: false)
    }

    /**
     * If no ad exists, the safe call does nothing and no callback is sent.
     */
    override fun show() {
        Logger.iLog(tag, "show called")
        interstitialAd?.launchActivity()
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) {
        if(!validateConfig(adapterConfig = adapterConfig, listener = listener)) return
        // The cast cannot fail here, because validateConfig has already rejected non-Activity
        // contexts.
        activityRef = WeakReference(adapterConfig.mContext  as Activity)
        this.adapterListener = listener
        loadInterstitialAd(adapterConfig)

    }

    private fun loadInterstitialAd(adapterConfig: AdapterAdConfiguration) {
        val currentActivity = activityRef?.get()
        if (currentActivity != null) {
            interstitialAd = FullScreenAd(currentActivity)
            // Load success or failure uses !! on adapterListener, which load sets before
            // rendering; the result of show comes back through onAdDisplayed, onAdDisplayFailed
            // and onAdDismissed.
            adEventListener= object : AdListener<FullScreenAd>(){
                override fun onAdLoadSucceeded(ad: FullScreenAd) {
                    adapterListener!!.onLoadSuccess()
                }

                override fun onAdLoadFailed(ad: FullScreenAd, status: String) {
                    adapterListener!!.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
                }

                override fun onAdClicked(ad: FullScreenAd, params: Map<Any, Any>) {
                    adapterListener?.onAdClicked()
                }

                override fun onAdImpressed(ad: FullScreenAd) {
                    adapterListener?.onAdImpression()
                }

                override fun onAdDisplayed(ad: FullScreenAd) {
                    adapterListener?.onAdDisplayed()
                }

                override fun onAdDisplayFailed(ad: FullScreenAd) {
                    adapterListener?.onAdDisplayFailed()
                }

                override fun onAdDismissed(ad: FullScreenAd) {
                    adapterListener?.onAdDismissed()
                }

                override fun onUserLeftApplication(ad: FullScreenAd) {
                    adapterListener?.onAdUserLeftApplication()
                }
            }
            // The !! holds because interstitialAd was assigned just above; the listener is set
            // before render so that render callbacks are not lost.
            interstitialAd!!.listener = adEventListener
            interstitialAd!!.render(
                adapterConfig.mAdMarkupType,
                adapterConfig.mAdMarkup!!,
                RenderingMetaInfo(
                    adapterConfig.apis,
                    adapterConfig.viewability,
                    adapterConfig.contentType
                )
            )
        } else {
            // Reached only when the weakly held Activity has been collected between load and this
            // read.
            Logger.log(1, tag, "Activity is not being passed correctly")
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Context",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
        }

    }

    /**
     * Destroying the ad and clearing the reference makes isReady return false and makes show do
     * nothing until the next load.
     */
    override fun invalidate() {
        super.invalidate()
        activityRef = null
        interstitialAd?.destroy()
        interstitialAd = null
        adEventListener = null
    }

    private fun validateConfig(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) : Boolean {

        // Unlike the banner adapter, this check takes no ad size; only the markup and the context
        // are checked.
        if (adapterConfig.mAdMarkup == null) {
            listener.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdMarkup(
                    "Ad mark up is empty"
                )
            )
            return false
        }
        // Needed because FullScreenAd is constructed with an Activity and load casts mContext to
        // Activity.
        if(adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Context",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }
        return true

    }
}
