/*
 * Downloads an ad image from url with Picasso, keeps the decoded bitmap as a drawable, and reports
 * either success or a drop reason to the listener. load must run first: it stores a weak context
 * and the listener, checks the url, and starts the download into a target. render then puts a new
 * ImageView inside a matching container view, using the cached drawable or loading the url again.
 * For required assets it starts an impression tracker while the image is attached to a window and
 * stops it on detach. destroy clears the drawable and the target.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.rendering.ActivityTracker
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.RenderingConstants.AssetType
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference

@KeepFieldsAndConstructors
class NativeImageAsset : NativeBaseAsset() {

    var url: String? = null
    @IgnoreField
    var drawable: Drawable? = null
    @IgnoreField
    private var mContextRef: WeakReference<Context>? = null
    @IgnoreField
    private var target: Target? = null
    @IgnoreField
    override var impressionFired: Boolean = false
    @IgnoreField
    override var impressionTrackerRunning: Boolean = false

    /**
     * Only a required asset fails here: a required asset with a null or empty url is dropped,
     * while an optional one passes and Picasso is then asked to load it anyway.
     */
    private fun isValid(): Boolean {
        if (required == true && (url === null || url?.isEmpty() == true)) {
            listener?.onDropReason("MES-101,InvalidAssetUrl-${assetName?.getValue()}")
            return false
        }
        return true
    }

    private fun getTarget(): Target {
        target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                // If the context has been cleared by the time the bitmap arrives, nothing runs and
                // the listener gets neither a load nor a drop call.
                mContextRef?.get()?.let { mContext: Context ->
                    if (bitmap != null) {
                        Logger.iLog("NativeImage","Load Success")
                        drawable = BitmapDrawable(mContext.resources, bitmap)
                        listener?.onAssetLoaded(assetName ?: AssetType.ASSET_UNKNOWN)
                    } else {
                        Logger.iLog("ImageAsset","Load Failed because of null bitmap")
                        drawable = null
                        listener?.onDropReason("MES-103,FailToDownloadImage-${assetName?.getValue()}")
                    }
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                Logger.iLog("ImageAsset","Load Failed: ${(e?.message ?: "")}")
                drawable = null
                listener?.onDropReason("MES-103,FailToDownloadImage-${assetName?.getValue()}")
            }
        }
        return target!!
    }

    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
            v?.let(::startNativeTracker)
        }

        override fun onViewDetachedFromWindow(v: View?) {
            stopNativeTracker()
        }
    }

    private fun startNativeTracker(view: View) {
        // The two flags stop a second tracker from being created on a repeated attach, or after
        // the impression has fired.
        if (!impressionFired && !impressionTrackerRunning) {
            impressionTrackerRunning = true
            mContextRef?.get()?.let { context ->
                nativeAdTracker = ActivityTracker(ActivityTracker.Type.NON_VIDEO)
                nativeAdTracker!!.startTracking(context, view, this)
            }
        }
    }

    fun load(context: Context, nativeAssetListener: Listener?) {
        mContextRef = WeakReference(context)
        listener = nativeAssetListener
        if (!(isValid())) return
        getTarget().let {
            Picasso.get()?.load(url)?.into(it)
        }
    }

    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        if (null != viewId) {
            val view: View? = nativeAdContainer.findViewById(viewId)
            // Only these two container types take the image; a view of any other type, or a
            // missing one, is logged and nothing is drawn.
            if (view is BellalinImageView || view is BellalinMediaView) {
                val imageView = ImageView(nativeAdContainer.context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                if (null != drawable) {
                    imageView.setImageDrawable(drawable)
                } else {
                    Picasso.get()?.load(url)?.into(imageView)
                }
                imageView.setOnClickListener {
                    onClick()
                }
                when (view) {
                    is BellalinImageView -> {
                        view.addView(imageView)
                    }
                    is BellalinMediaView -> {
                        view.addView(imageView)
                    }
                }
                if (required == true) {
                    // An attach listener added to a view that is already attached does not fire
                    // for that attach, so tracking is started directly here; the listener handles
                    // later attaches and stops tracking on detach.
                    if (imageView.isAttachedToWindow) {
                        startNativeTracker(imageView)
                    }
                    imageView.addOnAttachStateChangeListener(onAttachStateChangeListener)
                }
            } else {
                Logger.log(
                    2,
                    NativeAdRenderer.getTag(),
                    "Invalid View for $assetName"
                )
            }
        }
    }

    override fun stopNativeTracker() {
        // The flag is cleared before the context check, so a later attach can start tracking again
        // even when no tracker was stopped.
        impressionTrackerRunning = false
        mContextRef?.get()?.let { context ->
            nativeAdTracker?.let {
                it.stopTracking(context, this)
            }
        }
    }

    override fun destroy() {
        drawable = null
        target = null
        super.destroy()
    }
}
