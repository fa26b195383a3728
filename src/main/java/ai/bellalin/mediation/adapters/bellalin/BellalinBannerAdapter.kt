/*
 * Loads and shows a banner ad by turning the ad markup from an AdapterAdConfiguration into an
 * InlineAdView and passing that view's events on to the mediation listener. The order is: load
 * checks the config, stores the listener and a weak context, then builds and renders the view.
 * Render callbacks report load success or failure, and later report clicks, impressions and expand
 * or collapse events. getBannerView exposes the view once it has been created. invalidate destroys
 * the view and clears every reference.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.common.utils.Logger
import ai.bellalin.rendering.AdListener
import ai.bellalin.rendering.InlineAdView
import ai.bellalin.rendering.RenderingMetaInfo
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

import android.app.Activity
import android.content.Context
import android.view.View

import java.lang.ref.WeakReference

class BellalinBannerAdapter : BellalinBaseBannerAdapter() {

    private var bannerAd: InlineAdView? = null
    private var adEventListener: AdListener<InlineAdView>? = null
    private val tag = BellalinBannerAdapter::class.java.simpleName
    private var contextRef : WeakReference<Context>? = null
    /**
     * Returns false; this adapter passes impression events to the listener itself, from
     * onAdImpressed below.
     */
    override fun shouldHandleImpressionByBellalin(): Boolean {
        return false
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        // A failed check has already been reported to the given listener, so the method returns
        // before storing that listener or creating any view.
        if (!validateConfig(adapterConfig = adapterConfig, listener)) return
        this.adapterListener = listener
        // Held weakly so the adapter does not keep the Activity alive; if it is collected before
        // loadBannerAd reads it, the else branch reports a Context failure.
        contextRef = WeakReference(adapterConfig.mContext)
        loadBannerAd(adapterConfig)
    }

    override fun invalidate() {
        // After this runs, getBannerView returns null and the destroyed view can no longer send
        // events through adEventListener.
        super.invalidate()
        contextRef = null
        bannerAd?.destroy()
        bannerAd = null
        adEventListener = null
    }

    /**
     * Null before a load has created the view and after invalidate.
     */
    override fun getBannerView(): View? {
        return bannerAd
    }

    private fun validateConfig(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener): Boolean {

        if (adapterConfig.mAdMarkup == null) {
            listener.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdMarkup(
                    "Ad mark up is empty"
                )
            )
            return false
        }

        // Rejects a missing size or any dimension that is zero or negative, so a size of 320x0
        // fails with a "Banner size" config error.
        if (adapterConfig.mAdSize == null || adapterConfig.mAdSize!!.width <= 0 || adapterConfig.mAdSize!!.height <= 0) {
            listener.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Banner size",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }

        // An Application or other non-Activity context is rejected before the view is built.
        if(adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Activity Context",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }

        return true

    }

    private fun loadBannerAd(adapterConfig: AdapterAdConfiguration) {
        val currentContext = contextRef?.get() ;
        if (currentContext != null) {
            bannerAd = InlineAdView(currentContext)
            // The load callbacks use !! because load sets adapterListener before render starts;
            // the other events use safe calls, so they are dropped when no listener is set.
            adEventListener = object : AdListener<InlineAdView>() {
                override fun onAdLoadSucceeded(ad: InlineAdView) {
                    adapterListener!!.onLoadSuccess()
                }

                override fun onAdLoadFailed(ad: InlineAdView, status: String) {
                    adapterListener!!.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
                }

                override fun onAdClicked(ad: InlineAdView, params: Map<Any, Any>) {
                    adapterListener?.onAdClicked()
                }

                override fun onAdImpressed(ad: InlineAdView) {
                    adapterListener?.onAdImpression()
                }

                override fun onUserLeftApplication(ad: InlineAdView) {
                    adapterListener?.onAdUserLeftApplication()
                }

                override fun onAdExpanded(ad: InlineAdView) {
                    adapterListener?.onAdExpanded()
                }

                override fun onAdCollapsed(ad: InlineAdView) {
                    adapterListener?.onAdCollapsed()
                }
            }
            // The listener is attached before render so that any callback raised while rendering
            // reaches it.
            bannerAd?.listener = adEventListener
            bannerAd?.render(
                adapterConfig.mAdMarkupType,
                adapterConfig.mAdMarkup!!,
                renderingMetaInfo = RenderingMetaInfo(
                    adapterConfig.apis,
                    adapterConfig.viewability,
                    adapterConfig.contentType
                )
            )
        } else {
            // Reached only when the weak context has been cleared between load and this read.
            Logger.log(1, tag, "Activity is not being passed correctly")
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Context",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
        }
    }
}
