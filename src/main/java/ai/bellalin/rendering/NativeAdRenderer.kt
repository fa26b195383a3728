/*
 * Turns a native ad JSON response into asset objects, loads the required ones, draws them into a
 * BellalinNativeAdContainer and reports load, impression, click and video events to an
 * AdEventCallback. The expected call order is bindNativeResponse (parse, register and load
 * assets), then renderAd (start OM SDK tracking, prepare the Custom Tabs launcher, hook into the
 * activity lifecycle, render views). recycleAd unbinds a container and destroyAd tears everything
 * down. Assets report back through one shared listener built in init, which flips entries in two
 * EnumMaps and fires one-shot load and impression callbacks once no required entry is false.
 * Clicks go either to an external intent launch or to a Custom Tab, with an external launch when
 * the tab cannot load the URL.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.Logger.Companion.iLog
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.VideoView.PlaybackEventListener.PlaybackEvent
import ai.bellalin.rendering.VideoView.Quartile
import ai.bellalin.rendering.models.NativeBaseAsset
import ai.bellalin.rendering.models.NativeBaseAsset.Listener
import ai.bellalin.rendering.models.NativeImageAsset
import ai.bellalin.rendering.models.NativeMediaAsset
import ai.bellalin.rendering.models.NativeOnClickModel
import ai.bellalin.rendering.models.NativeResponse
import ai.bellalin.rendering.models.NativeTextAsset
import ai.bellalin.rendering.models.NativeVideoAsset
import ai.bellalin.rendering.models.NativeVideoAsset.VideoAssetListener
import ai.bellalin.rendering.models.OMSDKInfo
import ai.bellalin.rendering.models.Viewability
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.EnumMap

/**
 * Holds the context only weakly, and every use of it null-checks and skips its work once the
 * context is gone. It registers itself for activity lifecycle callbacks only when that context is
 * an Activity.
 */
class NativeAdRenderer(
    context: Context,
    adResponse: JSONObject,
    listener: AdEventCallback,
    nativeVideoPlaybackListener: VideoStateListener?,
    private val renderingMetaInfo: RenderingMetaInfo
) : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Log tag for every message in this class, also returned by getTag.
         */
        private val simpleClassName = NativeAdRenderer::class.java.simpleName
        /**
         * Value looked for in renderingMetaInfo.allowedTypes; its presence turns omidEnabled on in
         * resolveOmSdkInfo.
         */
        private const val OMID_FEATURE_CODE = 7
        private const val MAX_VALUE_FLAG = Int.MAX_VALUE
        fun getTag() = simpleClassName
    }

    /**
     * Every asset present in the response, in setUpAssets order (title, rating, description, CTA,
     * sponsored, icon, AdChoices, media). Lifecycle forwarding, recycle and destroy walk this
     * list, and loadRequiredAssets filters it down to the required ones.
     */
    private val assets: ArrayList<NativeBaseAsset> = ArrayList()
    /**
     * Set by bindNativeResponse and nulled by destroyAd. Every reader uses a safe call, so before
     * binding or after destroying, rendering and tracking find nothing to act on.
     */
    private var nativeResponse: NativeResponse? = null
    private val contextWeakReference: WeakReference<Context> = WeakReference(context)
    /**
     * Keys exist for required asset types, seeded false by the setUp methods and set true by
     * onAssetImpression. An impression reported for any other type adds a true entry, which never
     * blocks areAllRequiredViewed.
     */
    private var requiredAssetsViewed: EnumMap<RenderingConstants.AssetType, Boolean> = EnumMap(RenderingConstants.AssetType::class.java)
    /**
     * Counterpart of requiredAssetsViewed for loads, flipped by onAssetLoaded and checked by
     * areAllRequiredLoaded.
     */
    private var requiredAssetsLoaded: EnumMap<RenderingConstants.AssetType, Boolean> = EnumMap(RenderingConstants.AssetType::class.java)
    /**
     * True only after renderAd has drawn the media asset; it gates lifecycle forwarding and is
     * cleared by recycleAd.
     */
    private var rendered = false
    /**
     * One-shot guards: once true they stay true for the renderer's lifetime, as no method resets
     * them.
     */
    private var impressionTracked = false
    private var loadReported = false
    /**
     * Created on each render by initBrowserLauncher and used by handleClick for any openMode other
     * than 1.
     */
    private var customTabLauncher: CustomTabsHelper? = null
    private val adResponse: JSONObject
    private var listener: AdEventCallback?
    private var videoPlaybackListener: VideoStateListener?
    private var videoEventListener: VideoAssetListener?
    private var assetListener: Listener?
    private var browserListener: ViewActionListener?
    private var omsdkSession: NativeViewabilityService? = null
    /**
     * Result of resolveOmSdkInfo, refreshed on each startOmsdkTracking call. The viewability init
     * methods read its vendors with !!, which holds because they run only when omidEnabled was
     * true on this non-null value.
     */
    private var omSdkInfo: OMSDKInfo? = null


    /**
     * Builds the three listeners that assets and the Custom Tabs helper call back into. They
     * capture this renderer, and destroyAd nulls them so later callbacks reach nothing.
     */
    init {
        this.adResponse = adResponse
        this.listener = listener
        this.videoPlaybackListener = nativeVideoPlaybackListener

        videoEventListener = object : VideoAssetListener {
            override fun onQuartileCompleted(q: Quartile) {
                // Every quartile goes to the ad listener, while notifyVideoQuartile forwards only
                // Q1 to Q3 to OM SDK.
                this@NativeAdRenderer.listener?.onAdEventReceived(q)
                notifyVideoQuartile(q)
            }

            override fun onPlaybackEvent(event: PlaybackEvent) {
                try {
                    // Media is taken as a NativeVideoAsset only when the response flags video as
                    // available. Otherwise it is null, so START still notifies the listener but
                    // skips the OM SDK start.
                    val media = if (nativeResponse?.media != null && ((nativeResponse?.media)?.isVideoAvailable == true)) {
                        nativeResponse?.media?.nativeMediaBaseAsset as NativeVideoAsset
                    } else null

                    when (event){
                        PlaybackEvent.PLAYBACK_EVENT_START -> {
                            videoPlaybackListener?.onVideoStarted()
                            media?.let {
                                // The duration is divided by 1000, so 15000 is passed as 15.0,
                                // together with the asset's current volume.
                                omsdkSession?.startPlaying(it.getDuration() / 1000f, it.getMediaVolume())
                            }
                        }

                        PlaybackEvent.PLAYBACK_EVENT_PAUSE -> {
                            videoPlaybackListener?.onVideoPaused()
                            omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.PAUSE)
                        }

                        PlaybackEvent.PLAYBACK_EVENT_RESUME -> {
                            videoPlaybackListener?.onVideoResumed()
                            omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.RESUME)
                        }

                        PlaybackEvent.PLAYBACK_EVENT_COMPLETED -> {
                            videoPlaybackListener?.onVideoCompleted()
                            omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.COMPLETED)
                        }
                        else -> {}
                    }
                } catch (e: Exception) {
                    // Any exception thrown while handling the event is logged and the event is
                    // dropped rather than propagated to the caller.
                    iLog(simpleClassName, "SDK encountered unexpected error in handling ($event) event; ${e.message}")
                }
            }

            override fun onVolumeChanged(volume: Float) {
                omsdkSession?.recordVolumeChange(volume)
            }
        }

        assetListener = object : Listener {
            override fun onNativeClick(onClickModel: NativeOnClickModel) {
                val url = onClickModel.url
                // A click model without a URL is ignored entirely: no click callback, no
                // navigation and no OM SDK interaction.
                if (url != null) {
                    this@NativeAdRenderer.listener?.onAdClicked()
                    // onAdClicked fires before navigation starts, so it is reported even if no app
                    // or tab can open the URL.
                    handleClick(url, onClickModel.openMode)
                    omsdkSession?.recordAdInteraction()
                }
            }

            override fun onAssetLoaded(assetName: RenderingConstants.AssetType) {
                requiredAssetsLoaded[assetName] = true
                // One-shot: onAdLoadSucceeded fires at most once per renderer, even if assets keep
                // reporting loads.
                if (areAllRequiredLoaded() && !loadReported) {
                    this@NativeAdRenderer.listener?.onAdLoadSucceeded()
                    loadReported = true
                }
            }

            override fun onAssetImpression(assetName: RenderingConstants.AssetType) {
                requiredAssetsViewed[assetName] = true
                iLog(simpleClassName, "Impression: $assetName")
                // The first time every required asset has been seen, the impression fires once. OM
                // SDK records load and then impression together at that moment.
                if (areAllRequiredViewed() && !impressionTracked) {
                    this@NativeAdRenderer.listener?.onAdImpression()
                    omsdkSession?.recordLoad();
                    omsdkSession?.recordImpression()
                    impressionTracked = true
                }
            }

            override fun onDropReason(dropReason: String) {

                // Shares the loadReported flag with onAssetLoaded. Once either a drop reason or the
                // required-load callback has fired, the other is suppressed.
                if (!loadReported) {
                    this@NativeAdRenderer.listener?.onAdLoadFailed(dropReason)
                    loadReported = true
                }
            }
        }

        // Callbacks from CustomTabsHelper. onStart and onStop only log; onUrlLoad is the path
        // taken when a tab cannot open the URL.
        browserListener = object : ViewActionListener {
            override fun onStart() {
                iLog(
                    simpleClassName,
                    "OnBrowserScreenDisplayed"
                )
            }

            override fun onStop() {
                iLog(
                    simpleClassName,
                    "onBrowserScreenDismissed"
                )
            }

            override fun onUrlLoad(url: String) {
                iLog(
                    simpleClassName,
                    "onScreenDisplayAttemptFailed"
                )
                try {
                    val context = contextWeakReference.get()
                    if (context != null) {
                        // Opens the URL externally, following any intent fallback.
                        // onUserLeftApplication fires only when launchUrl returns non-null,
                        // meaning an activity was started.
                        val targetUrl = launchUrl(context, url, "")
                        if (targetUrl != null) {
                            this@NativeAdRenderer.listener?.onUserLeftApplication()
                        }
                        iLog(
                            simpleClassName,
                            "ChromeCustomTab fallback to Embedded"
                        )
                    }
                } catch (e: Exception) {
                    iLog(
                        simpleClassName,
                        "Exception occurred while opening External "
                    )
                }
            }
        }
    }

    /**
     * Lifecycle hooks apply only when the held context is an Activity. With any other context,
     * assets never receive lifecycle events.
     */
    private fun attachLifecycleCallbacks() {
        (contextWeakReference.get() as? Activity)?.let {
            AppContextHolder.registerLifecycleCallbacks(it, this)
        }
    }

    /**
     * Unregisters from the Activity's Application; with a cleared or non-Activity context nothing
     * is unregistered.
     */
    private fun detachLifecycleCallbacks() {
        (contextWeakReference.get() as? Activity)?.run { application.unregisterActivityLifecycleCallbacks(this@NativeAdRenderer) }
    }

    /**
     * Converts renderingMetaInfo.viewabilityInfo into Viewability and takes its OMSDKInfo; a null
     * JSON or a null conversion result yields null.
     */
    private fun resolveOmSdkInfo(): OMSDKInfo? {
        val omsdkInfo = renderingMetaInfo.viewabilityInfo?.let { json ->
            Viewability.converter.convert(json, Viewability::class.java)?.omSdkInfo
        }
        // The OMID code in allowedTypes can only switch on an OMSDKInfo parsed from viewability
        // JSON. With no JSON the result stays null and tracking is disabled.
        if (renderingMetaInfo.allowedTypes?.contains(OMID_FEATURE_CODE) == true) {
            omsdkInfo?.omidEnabled = true
        }
        return omsdkInfo
    }

    /**
     * This order fixes the order of the assets list, and therefore of lifecycle forwarding,
     * recycling and destruction; media is always last.
     */
    private fun setUpAssets() {
        setUpTitle()
        setUpRating()
        setUpDescription()
        setUpCtaText()
        setUpSponsored()
        setUpIcon()
        setUpAdChoices()
        setUpMedia()
    }

    /**
     * Wires the title to the shared listener, names it for the required maps and seeds both maps
     * when it is required. It also gives the title the response-level onClick as its
     * assetOnClickFallback. The next six methods repeat this for their asset types.
     */
    private fun setUpTitle() {
        val r = nativeResponse ?: return
        r.title?.listener = assetListener
        r.title?.assetName = RenderingConstants.AssetType.ASSET_TITLE
        if (r.title?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_TITLE
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.title?.let { assets.add(it) }
        r.title?.assetOnClickFallback = r.onClick
    }

    private fun setUpRating() {
        val r = nativeResponse ?: return
        r.rating?.listener = assetListener
        r.rating?.assetName = RenderingConstants.AssetType.ASSET_RATING
        if (r.rating?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_RATING
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.rating?.let { assets.add(it) }
        r.rating?.assetOnClickFallback = r.onClick
    }

    private fun setUpDescription() {
        val r = nativeResponse ?: return
        r.description?.listener = assetListener
        r.description?.assetName = RenderingConstants.AssetType.ASSET_DESCRIPTION
        if (r.description?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_DESCRIPTION
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.description?.let { assets.add(it) }
        r.description?.assetOnClickFallback = r.onClick
    }

    private fun setUpCtaText() {
        val r = nativeResponse ?: return
        r.ctaText?.listener = assetListener
        r.ctaText?.assetName = RenderingConstants.AssetType.ASSET_CTA
        if (r.ctaText?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_CTA
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.ctaText?.let { assets.add(it) }
        r.ctaText?.assetOnClickFallback = r.onClick
    }

    private fun setUpSponsored() {
        val r = nativeResponse ?: return
        r.sponsored?.listener = assetListener
        r.sponsored?.assetName = RenderingConstants.AssetType.ASSET_SPONSORED
        if (r.sponsored?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_SPONSORED
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.sponsored?.let { assets.add(it) }
        r.sponsored?.assetOnClickFallback = r.onClick
    }

    private fun setUpIcon() {
        val r = nativeResponse ?: return
        r.icon?.listener = assetListener
        r.icon?.assetName = RenderingConstants.AssetType.ASSET_ICON
        if (r.icon?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_ICON
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.icon?.let { assets.add(it) }
        r.icon?.assetOnClickFallback = r.onClick
    }

    private fun setUpAdChoices() {
        val r = nativeResponse ?: return
        r.adChoices?.listener = assetListener
        r.adChoices?.assetName = RenderingConstants.AssetType.ASSET_AD_CHOICE
        if (r.adChoices?.required == true) {
            val assetType = RenderingConstants.AssetType.ASSET_AD_CHOICE
            requiredAssetsViewed[assetType] = false
            requiredAssetsLoaded[assetType] = false
        }
        r.adChoices?.let { assets.add(it) }
        r.adChoices?.assetOnClickFallback = r.onClick
    }

    private fun setUpMedia() {
        val r = nativeResponse ?: return
        val assetType = RenderingConstants.AssetType.ASSET_MEDIA
        // ASSET_MEDIA is seeded as neither viewed nor loaded even when the response has no media;
        // bindNativeResponse then reports the load as failed.
        requiredAssetsViewed[assetType] = false
        requiredAssetsLoaded[assetType] = false
        r.media?.let { assets.add(it) }
        r.media?.assetOnClickFallback = r.onClick
        // Media is forced to required after being added, so loadRequiredAssets always loads it and
        // isContainerComplete always demands a media view id when media exists.
        r.media?.required = true
    }

    /**
     * Runs only when hasVideoMedia is true, so the cast holds. The state gets the VAST measurement
     * resources with one resource per configured vendor appended, the video media type and the
     * asset's autoplay flag in its meta info.
     */
    private fun initVideoViewability(omsdkViewability: NativeRenderingState) {
        val mediaBase = nativeResponse?.media?.nativeMediaBaseAsset as NativeVideoAsset
        omsdkViewability.metaInfo = VastProperties2(mediaBase.shouldAutoPlay)
        val resources = mediaBase.getOMSDKMeasurementResourcesFromVast()
        resources.addAll(buildVerificationResources(omSdkInfo!!.vendors))
        omsdkViewability.verificationResources = resources
        omsdkViewability.mediaType = RenderingState.MediaType.VIDEO
        omsdkViewability.omidJs = omidJs()
    }

    /**
     * Display ads use only the vendor resources, since there is no VAST to read them from.
     */
    private fun initDisplayViewability(omsdkViewability: NativeRenderingState) {
        val vendors = buildVerificationResources(omSdkInfo!!.vendors)
        omsdkViewability.verificationResources = vendors
        omsdkViewability.mediaType = RenderingState.MediaType.DISPLAY
        omsdkViewability.omidJs = omidJs()
    }

    /**
     * recordStart is the first OM SDK call of a session; the impression, video, interaction and
     * finish calls made later all go to this session.
     */
    private fun startOmsdkSession(omsdkViewability: NativeRenderingState) {
        omsdkSession = NativeViewabilityService(omsdkViewability)
        omsdkSession?.recordStart()
    }

    private fun hasVideoMedia(): Boolean {
        return (nativeResponse?.media?.isVideoAvailable == true)
    }

    private fun omidJs(): String? {
        // Uses the shared cache first. Otherwise it loads the script with the current context and
        // reads the cache again, giving null if the context is gone or the load left the cache
        // empty.
        return OmidUtils.cachedOmidJs ?: contextWeakReference.get()?.let { OmidUtils(it).loadOmidJs(); OmidUtils.cachedOmidJs }
    }

    /**
     * One MeasurementResource per vendor, in vendor order; an empty vendor list gives an empty
     * list.
     */
    private fun buildVerificationResources(vendors: List<OMSDKInfo.Vendor>): ArrayList<MeasurementResource> {
        val list = ArrayList<MeasurementResource>()
        for (vendor in vendors) {
            list.add(
                MeasurementResource(
                    vendor.verificationScriptUrl,
                    vendor.vendorKey, vendor.verificationParameters
                )
            )
        }
        return list
    }

    /**
     * Q1, Q2 and Q3 map to OM SDK first quartile, midpoint and third quartile. Any other quartile
     * is not sent from here; completion is recorded from the playback COMPLETED event instead.
     */
    private fun notifyVideoQuartile(quartile: Quartile) {
        when (quartile) {
            Quartile.Q1 ->
                omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.Q1)

            Quartile.Q2 ->
                omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.MIDPOINT)
            Quartile.Q3 ->
                omsdkSession?.recordVideoPlay(MediaEventsTracker.VideoState.Q3)

            else -> {}
        }
    }

    /**
     * Starts loading only the assets marked required, each of which reports back through
     * assetListener and so drives onAdLoadSucceeded. Image and media loads need the context and
     * are skipped without notice when it has been cleared, leaving their loaded entries false.
     */
    private fun loadRequiredAssets() {
        val iterator: Iterator<NativeBaseAsset> = assets.iterator()
        while (iterator.hasNext()) {
            val asset = iterator.next()
            if (asset.required == true) {
                if (asset is NativeTextAsset) {
                    asset.load(assetListener)
                } else if (asset is NativeImageAsset) {
                    contextWeakReference.get()?.let {
                        asset.load(
                            it,
                            assetListener
                        )
                    }
                } else if (asset is NativeMediaAsset) {
                    contextWeakReference.get()?.let {
                        // Media also receives videoEventListener, so playback, quartile and volume
                        // events reach this renderer.
                        asset.load(
                            it,
                            videoEventListener,
                            assetListener
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the URL that was actually launched, or null when nothing could be started. It tries
     * url first. On ActivityNotFoundException it tries fallbackUrl when that is non-empty;
     * otherwise, for an intent: URL, it tries the URL-decoded browser_fallback_url extra. Each
     * retry passes no explicit fallback.
     */
    private fun launchUrl(context: Context?, url: String, fallbackUrl: String? = null): String? {
        if (context == null) return null
        try {
            val intent = Intent.parseUri(url, 0)
            // BROWSABLE is added and component and selector are cleared, so the intent resolves by
            // its data and categories rather than by any explicit target parsed from the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            try {
                // NEW_TASK lets startActivity work from a context that is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                return url
            } catch (e: ActivityNotFoundException) {
                iLog(simpleClassName, "No app can handle the:$url, trying with fallback URL if any")
                // An explicit fallback takes precedence; when one is given, the intent-scheme
                // fallback below is not consulted.
                if(!TextUtils.isEmpty(fallbackUrl)) return launchUrl(context, fallbackUrl!!, null)
                val scheme: String? = Uri.parse(url).scheme
                if ("intent" == scheme) {
                    val fallbackUrlFromIntent: String? = getFallbackUrl(url)
                    if (!TextUtils.isEmpty(fallbackUrlFromIntent)) {
                        val fallbackUrlDecoded =
                            URLDecoder.decode(fallbackUrlFromIntent, "UTF-8")
                        return launchUrl(context, fallbackUrlDecoded, null)
                    }
                }
            }
        } catch (ex: Exception) {
            // Parse failures and any other exception end here and give null.
            iLog(simpleClassName, "No app can handle the url:$url, Log : ${ex.message}")
        }
        return null
    }

    /**
     * Get the Fallback Url from Intent
     *
     * @param url : url to be parsed
     * @return : fallback url as string
     */
    private fun getFallbackUrl(url: String): String? {
        var fallBackUrl: String? = null
        try {
            // Parsed with URI_INTENT_SCHEME so that extras embedded in an intent: URI are read. A
            // malformed URI is logged and gives null, as does a URI without the extra.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            fallBackUrl = intent.getStringExtra("browser_fallback_url")
        } catch (exception: URISyntaxException) {
            iLog(
                simpleClassName,
                "Exception while getting Fallback Url :" + exception.message
            )
        }
        return fallBackUrl
    }

    private fun initBrowserLauncher(){
        val ctx = contextWeakReference.get()
        if (ctx != null) {
            // browserListener is non-null until destroyAd. A context that is already cleared
            // leaves customTabLauncher null. A launcher from an earlier render is let go first.
            customTabLauncher?.disconnect()
            customTabLauncher = CustomTabsHelper(ctx, browserListener!!)
        }
    }

    fun getRenderingMetaInfo(): RenderingMetaInfo = renderingMetaInfo

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Lifecycle callbacks are forwarded to every asset only after a complete render; before
     * renderAd or after recycleAd they are ignored.
     */
    override fun onActivityStarted(activity: Activity) {
        if(rendered){
            assets.forEach {
                it.onActivityStarted(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if(rendered){
            assets.forEach {
                it.onActivityResumed(activity)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if(rendered){
            assets.forEach {
                it.onActivityPaused(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if(rendered){
            assets.forEach {
                it.onActivityStopped(activity)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Every destroyed callback received here ends in destroyAd, which also unregisters this
     * renderer, whether or not the ad was rendered.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if(rendered){
            assets.forEach {
                it.onActivityDestroyed(activity)
            }
        }
        destroyAd()
    }

    /**
     * Must run before renderAd: it builds nativeResponse, fills the asset list and required maps,
     * and starts the required loads.
     */
    fun bindNativeResponse(){
        nativeResponse = NativeResponse.converter.convert(
            adResponse,
            NativeResponse::class.java
        )
        // No parsed response, or one without media (always required), fails the load.
        if (nativeResponse?.media == null) assetListener?.onDropReason("Ad Failed to Parse")

        // In that case the drop has already set loadReported, so later asset loads cannot report
        // success.
        setUpAssets()
        loadRequiredAssets()
    }

    /**
     * Resolves OMSDKInfo again on every call. When enabled, it builds video or display state bound
     * to the given view and starts a new session; otherwise omsdkSession is left as it was.
     */
    fun startOmsdkTracking(nativeAdContainer: View){
        omSdkInfo = resolveOmSdkInfo()
        if (omSdkInfo?.omidEnabled == true) {
            val omsdkViewability = NativeRenderingState()
            if (hasVideoMedia()) {
                initVideoViewability(omsdkViewability)
            } else {
                initDisplayViewability(omsdkViewability)
            }

            omsdkViewability.adView = nativeAdContainer

            startOmsdkSession(omsdkViewability)
        } else {
            iLog(simpleClassName, "OMSDK is disabled.")
        }
    }

    /**
     * True when no tracked entry is false, including for an empty map. For example,
     * {ASSET_TITLE=true, ASSET_MEDIA=false} gives false until media reports.
     */
    fun areAllRequiredViewed(): Boolean {
        return requiredAssetsViewed.filter {
            !it.value
        }.isEmpty()
    }

    fun areAllRequiredLoaded(): Boolean {
        return requiredAssetsLoaded.filter {
            !it.value
        }.isEmpty()
    }

    fun handleClick(url: String, openMode: Int) {
        val context = contextWeakReference.get()
        if (context != null) {
            // openMode 1 launches externally. Any other value goes to customTabLauncher, which is
            // null until renderAd has run, so such clicks do nothing before that; when no Custom
            // Tabs service binds, the URL is launched externally.
            if(openMode == 1){
                try {
                    iLog(
                        simpleClassName,
                        "ChromeCustomTab fallback to Embedded"
                    )
                    // On success it reports onUserLeftApplication and returns; a null result means
                    // nothing opened and no callback fires.
                    launchUrl(context, url)?.let { listener?.onUserLeftApplication() }
                    return
                } catch (e: Exception) {
                    iLog(
                        simpleClassName,
                        "Fallback to External while opening cct",
                        e
                    )
                }
            } else {
                try {
                    // A false loadUrl result falls back to an external launch through
                    // browserListener. After destroyAd that listener is null and the fallback is
                    // skipped.
                    if (customTabLauncher?.loadUrl(url) == false) browserListener?.onUrlLoad(url)
                } catch (exception: Exception) {
                    iLog(
                        simpleClassName,
                        "Fallback to External while opening cct",
                        exception
                    )
                }
            }
        }
    }

    /**
     * The OM SDK session and the Custom Tabs launcher are set up, and lifecycle hooks attached,
     * before any view is drawn. Any exception stops rendering where it occurred and is only
     * logged, leaving the assets drawn before it in place.
     */
    fun renderAd(nativeAdContainer: BellalinNativeAdContainer){
        try {

            startOmsdkTracking(nativeAdContainer)

            initBrowserLauncher()

            attachLifecycleCallbacks()

            nativeResponse?.let {
                it.title?.render(nativeAdContainer.titleViewId, nativeAdContainer)
                it.rating?.render(nativeAdContainer.ratingViewId, nativeAdContainer)
                it.description?.render(nativeAdContainer.descriptionViewId, nativeAdContainer)
                it.ctaText?.render(nativeAdContainer.ctaViewId, nativeAdContainer)
                it.sponsored?.render(nativeAdContainer.sponsoredViewId, nativeAdContainer)
                it.icon?.render(nativeAdContainer.iconViewId, nativeAdContainer)
                it.adChoices?.render(nativeAdContainer.adChoicesViewId, nativeAdContainer)
                // Non-media assets are drawn regardless. Media is drawn, and rendered set, only
                // when the container has a view id for each required asset; otherwise lifecycle
                // forwarding stays off.
                if (isContainerComplete(nativeAdContainer)) {
                    it.media?.render(nativeAdContainer.mediaViewId, nativeAdContainer)
                    rendered = true
                }
            }
        } catch (e: Exception) {
            iLog(simpleClassName, "Error while rendering: " + e.message)
        }
    }

    /**
     * Unbinds the ad from one container but keeps nativeResponse and the asset list, so renderAd
     * can run again. The OM SDK session is finished here, and a new one starts on the next
     * startOmsdkTracking.
     */
    fun recycleAd(nativeAdContainer: BellalinNativeAdContainer){
        detachLifecycleCallbacks()
        omsdkSession?.recordFinish()
        omsdkSession = null
        assets.forEach {
            it.recycle(nativeAdContainer)
        }
        val mediaViewId = nativeAdContainer.mediaViewId
        mediaViewId?.let {
            val mediaView = nativeAdContainer.findViewById<View>(
                it
            )
            // Only Bellalin containers are emptied here. Other view types at these ids are left as
            // they are.
            if (mediaView is BellalinMediaView) {
                mediaView.removeAllViews()
            }
        }

        val iconViewId = nativeAdContainer.iconViewId
        iconViewId?.let {
            val iconView = nativeAdContainer.findViewById<View>(
                it
            )
            if (iconView is BellalinImageView) {
                iconView.removeAllViews()
            }
        }

        val adChoicesViewId = nativeAdContainer.adChoicesViewId
        adChoicesViewId?.let {
            val adChoiceView = nativeAdContainer.findViewById<View>(
                it
            )
            if (adChoiceView is BellalinImageView) {
                adChoiceView.removeAllViews()
            }
        }

        rendered = false
    }

    /**
     * Listeners are nulled before assets are destroyed, so any asset callback from then on finds
     * no listener. Then the Custom Tabs connection and lifecycle hook are released and the asset
     * list is emptied.
     */
    fun destroyAd(){
        omsdkSession?.recordFinish()
        omsdkSession = null
        videoPlaybackListener = null
        assetListener = null
        browserListener = null
        videoEventListener = null
        listener = null
        nativeResponse = null
        customTabLauncher?.disconnect()
        detachLifecycleCallbacks()
        assets.forEach {
            it.destroy()
        }
        assets.clear()
    }

    /**
     * A required asset with no matching view id on the container makes the render incomplete. For
     * example, a required title with titleViewId null returns false, and a null nativeResponse
     * also returns false.
     */
    private fun isContainerComplete(nativeAdContainer: BellalinNativeAdContainer): Boolean {
        val nativeComponents = nativeResponse ?: return false
        if (nativeComponents.title?.required == true
            && nativeAdContainer.titleViewId == null
        ) {
            return false
        }
        if (nativeComponents.ctaText?.required == true && nativeAdContainer.ctaViewId == null) {
            return false
        }
        if (nativeComponents.sponsored?.required == true
            && nativeAdContainer.sponsoredViewId == null
        ) {
            return false
        }
        if (nativeComponents.rating?.required == true && nativeAdContainer.ratingViewId == null) {
            return false
        }
        if (nativeComponents.description?.required == true
            && nativeAdContainer.descriptionViewId == null
        ) {
            return false
        }
        if (nativeComponents.icon?.required == true && nativeAdContainer.iconViewId == null) {
            return false
        }
        if (nativeComponents.adChoices?.required == true
            && nativeAdContainer.adChoicesViewId == null
        ) {
            return false
        }
        if (nativeComponents.media?.required == true && nativeAdContainer.mediaViewId == null) {
            return false
        }
        return true
    }
}
