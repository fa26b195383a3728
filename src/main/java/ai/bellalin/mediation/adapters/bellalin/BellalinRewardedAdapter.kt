/*
 * Adapts a FullScreenAd renderer to the mediation SDK's rewarded-ad adapter contract. load first
 * validates the configuration. It then keeps the Activity only through a weak reference and stores
 * the listener. Finally startLoad builds a FullScreenAd, attaches an AdListener that forwards each
 * render event to the adapter listener, and renders the ad markup. isReady and show act only on
 * the ad created by an earlier load; before that they return false and do nothing. invalidate
 * destroys the ad and drops the render listener.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.S2SRenderError
import ai.bellalin.common.utils.Logger
import ai.bellalin.rendering.AdListener
import ai.bellalin.rendering.FullScreenAd
import ai.bellalin.rendering.RenderingMetaInfo
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener

import android.app.Activity

import java.lang.ref.WeakReference

class BellalinRewardedAdapter: BellalinBaseRewardedAdapter() {

    private val tag = "BellalinRewardedAdapter"

    /**
     * Stays null until startLoad obtains the Activity, and invalidate sets it back to null.
     * isReady and show use safe calls, so both do nothing while it is null.
     */
    private var ad: FullScreenAd? = null
    private var renderListener: AdListener<FullScreenAd>? = null
    private var adapterListener: BellalinRewardedAdapterListener? = null
    /**
     * A weak reference, so the adapter does not keep the Activity alive. startLoad must resolve it
     * again and fails the load if it has been collected.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun getAdapterListener(): BellalinRewardedAdapterListener? {
        return adapterListener
    }

    override fun setAdapterListener(AdapterListener: BellalinRewardedAdapterListener?) {
        adapterListener = AdapterListener
    }

    override fun isReady(): Boolean {
        // True only once the rendered ad reports a render view; a null ad gives false.
        return ad?.hasRenderView() ?: false
    }

    override fun show() {
        Logger.iLog(tag, "show called")
        ad?.launchActivity()
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ) {
        // validateConfig has already reported the failure to the listener, so this branch only
        // returns.
        if(!validateConfig(adapterConfig, listener)){
            return
        }
        // This cast cannot fail, because validateConfig returns false for any context that is not
        // an Activity.
        activityRef = WeakReference(adapterConfig.getMContext() as Activity)
        // The listener must be stored before startLoad, since the render callbacks look it up
        // through getAdapterListener instead of capturing the parameter.
        setAdapterListener(listener)
        startLoad(adapterConfig)
    }

    override fun invalidate() {
        // super.invalidate runs before the ad is destroyed; adapterListener is not cleared here.
        super.invalidate()
        ad?.destroy()
        renderListener = null
        ad = null
    }

    /**
     * This overload casts the listener, so any listener that is not a BellalinRewardedAdapterListener
     * throws ClassCastException.
     */
    override fun load(configuration: AdapterAdConfiguration, listener: BellalinBaseAdapterListener) {
        load(configuration, listener as BellalinRewardedAdapterListener)
    }

    private fun validateConfig(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ): Boolean {
        // Markup is checked before the context, so a config missing both reports only
        // InvalidAdMarkup.
        if (adapterConfig.getMAdMarkup() == null) {
            listener.onLoadFailed(InvalidAdMarkup("Ad mark up is empty"))
            return false
        }
        (adapterConfig.getMContext() as? Activity) ?: run { listener.onLoadFailed(
            InvalidAdapterConfig("Context", KEYNAMESTATUS.INVALID_KEY)); return false
        }


        // Reaching here means the markup is non-null and the context is an Activity, which load
        // and startLoad rely on.
        return true
    }

    private fun startLoad(adapterConfig: AdapterAdConfiguration) {
        // The reference can be empty if the Activity was collected after load stored it; the else
        // branch reports this as an invalid Context.
        val activity = activityRef?.get()
        if (activity != null) {
            ad = FullScreenAd(activity)
            // Each callback looks up the adapter listener when it fires, so a listener replaced
            // through setAdapterListener after load receives the later events.
            renderListener = object : AdListener<FullScreenAd>() {
                override fun onAdLoadSucceeded(ad: FullScreenAd) {
                    getAdapterListener()!!.onLoadSuccess()
                }

                override fun onAdLoadFailed(ad: FullScreenAd, status: String) {
                    // Render failures are wrapped as S2SRenderError carrying the renderer's status
                    // string.
                    getAdapterListener()!!.onLoadFailed(S2SRenderError(status))
                }


                override fun onAdClicked(ad: FullScreenAd, params: Map<Any, Any>) {
                    getAdapterListener()?.onAdClicked()
                }

                override fun onAdImpressed(ad: FullScreenAd) {
                    getAdapterListener()?.onAdImpression()
                }
                override fun onAdDisplayed(ad: FullScreenAd) {
                    getAdapterListener()?.onAdDisplayed()
                }

                override fun onAdDisplayFailed(ad: FullScreenAd) {
                    getAdapterListener()?.onAdDisplayFailed()
                }

                override fun onAdDismissed(ad: FullScreenAd) {
                    getAdapterListener()?.onAdDismissed()
                }

                override fun onUserLeftApplication(ad: FullScreenAd) {
                    getAdapterListener()?.onAdUserLeftApplication()
                }

                override fun onUserRewarded(rewards: Map<Any, Any>?, ad: FullScreenAd) {
                    // The rewards map may be null and is passed on unchanged.
                    getAdapterListener()?.onRewardsUnlocked(rewards)
                }
            }
            // The listener is attached before render is called, so callbacks arising from render
            // reach it.
            ad?.listener = renderListener

            ad?.render(
                adapterConfig.getMAdMarkupType(),
                adapterConfig.getMAdMarkup()!!, RenderingMetaInfo(
                    adapterConfig.getApis(),
                    adapterConfig.getViewability(),
                    adapterConfig.getContentType()
                )
            )
        } else {
            Logger.log(
                1,
                tag,
                "Activity is not being passed correctly"
            )
            // This uses the same status as a non-Activity context in validateConfig, so listeners
            // receive the same failure for both cases.
            getAdapterListener()?.onLoadFailed(InvalidAdapterConfig("Context", KEYNAMESTATUS.INVALID_KEY))
        }
    }
}
