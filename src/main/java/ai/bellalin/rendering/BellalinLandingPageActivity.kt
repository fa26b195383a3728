/*
 * Shows an ad container's viewable ad in its own window. The container is found through a static
 * registry, using the integer key passed in the launch intent. A caller registers the container
 * and puts the returned key in EXTRA_AD_CONTAINER_INDEX. onCreate then looks the container up,
 * applies its orientation settings and moves the ad view into a transparent RelativeLayout under
 * the content frame. The lifecycle hooks send onLandingPageOpened once per instance, and only a
 * close marked as the user's sends onLandingPageClosed and destroys the container.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * BellalinLandingPageActivity
 *
 * Shows the landing page web view of a registered ad container in full screen.
 */

internal class BellalinLandingPageActivity : Activity() {
    companion object {
        private val TAG: String = BellalinLandingPageActivity::class.java.simpleName
        const val EXTRA_AD_CONTAINER_INDEX: String =
            "ai.bellalin.rendering.BellalinLandingPageActivity.EXTRA_AD_CONTAINER_INDEX"
        const val EXTRA_AD_ACTIVITY_IS_FULL_SCREEN =
            "ai.bellalin.rendering.BellalinLandingPageActivity.EXTRA_AD_ACTIVITY_IS_FULL_SCREEN"

        /**
         * Keys are hash codes, so two containers with equal hash codes overwrite each other.
         * Nothing in this class removes an entry, so entries stay until unregister is called.
         */
        private val containers = SparseArray<AdContainer>()

        /**
         * The returned key is what the launch intent must carry. Registering the same container
         * again replaces its entry under the same key.
         */
        fun register(container: AdContainer): Int {
            val hashCode = container.hashCode()
            containers.put(hashCode, container)
            return hashCode
        }

        /**
         * Removal goes by hashCode alone, so any object whose hash equals a registered key removes
         * that entry.
         */
        fun unregister(container: Any) {
            containers.remove(container.hashCode())
        }
    }

    private var adContainer: AdContainer? = null
    /**
     * Guards onLandingPageOpened so that a second onResume on the same instance does not send it
     * again.
     */
    private var fullScreenEventSent = false
    /**
     * Decides whether onDestroy tears the container down, and it stops onResume and onStop from
     * acting after the user has closed the page.
     */
    private var finishedByUser = false
    private var wasStopped = false
    /**
     * Holds views found by findViewCached until clearViewCache is called, even if a view later
     * leaves the hierarchy.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onResume() {
        super.onResume()
        if (finishedByUser) {
            return
        }
        // Runs once per activity instance, so returning from the background does not repeat
        // onLandingPageOpened.
        if (!fullScreenEventSent && adContainer != null) {
            // Send the fullscreen event only once
            fullScreenEventSent = true
            adContainer?.fullScreenEventsListener?.onLandingPageOpened(null)
        }
        wasStopped = false
    }

    override fun onDestroy() {
        // A destroy that the user did not start leaves the container undestroyed and still in the
        // registry.
        if (finishedByUser) {
            adContainer?.let {
                it.fullScreenEventsListener?.onLandingPageClosed(null)
                it.destroy()
                adContainer = null
            }
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The container gets the first chance to handle back, then the ad's own history. Only
        // after both decline is the page closed, and the default back handling is never invoked
        // here.
        val backPressHandled = adContainer?.handlesBackPress() == true
        if (backPressHandled) {
            return
        }
        val viewableAd = adContainer?.getViewableAd()
        if (viewableAd != null && viewableAd.canGoBack()) {
            adContainer?.getViewableAd()?.goBack()
        } else {
            // Set before dismiss, so the onStop and onDestroy that may follow see this as a user
            // close.
            finishedByUser = true
            adContainer?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, which is why this
        // precedes super.onCreate and setupContent.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Lets the page appear over the lock screen: API 27 and later use the activity method,
            // and older versions use the window flag.
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        super.onCreate(savedInstanceState)

        setupFromIntent()
    }

    override fun onStop() {
        super.onStop()
        // Remember the stop unless the user closed the activity
        if (!finishedByUser) {
            wasStopped = true
        }
    }

    /**
     * Lets outside code mark a close as user-driven, so onDestroy will send onLandingPageClosed
     * and destroy the container.
     */
    fun setFinishedByUser(finishedByUser: Boolean) {
        this.finishedByUser = finishedByUser
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        // Null results are not cached, so an id that is missing is searched for again on every
        // call.
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private fun setupFromIntent() {
        if (intent.hasExtra(EXTRA_AD_CONTAINER_INDEX)) {
            // If the key is not in the registry, the activity finishes without telling any
            // listener.
            val key = intent.getIntExtra(EXTRA_AD_CONTAINER_INDEX, -1)
            adContainer = containers[key]
            if (adContainer == null) {
                Logger.iLog(TAG, "Failed to find ad container with key:$key")
                finish()
                return
            }

            val isFullscreenActivity =
                intent.getBooleanExtra(EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, false)

            if (isFullscreenActivity) {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }

            // A ClassCastException, or a null or non-View viewableAd in createAdViewPair, lands in
            // the catch and is reported as onAdScreenDisplayFailed.
            try {
                (adContainer as FullScreenWebView).setFullScreenActivityContext(this)
                applyOrientation()
                setupContent()
            } catch (e: Exception) {
                // Detach from the activity and report the failure to the listener
                (adContainer as? FullScreenWebView)?.setFullScreenActivityContext(null)
                adContainer?.fullScreenEventsListener?.onAdScreenDisplayFailed()
                return
            }
        }
    }

    private fun applyOrientation() {
        val view = adContainer as FullScreenWebView
        // The forced orientation is set first and then replaced by UNSPECIFIED when
        // mAllowOrientation is true, so allowing rotation overrides any forced mode.
        requestedOrientation = mapOrientation(view.mForceOrientation)
        if (view.mAllowOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private fun mapOrientation(orientation: Int): Int {
        // DEFAULT resolves through AdSettings.defaultOrientation() and maps that result. For
        // example, the LANDSCAPE value gives SCREEN_ORIENTATION_LANDSCAPE, and any value outside
        // the five modes gives portrait.
        if (orientation == AdSettings.OrientationMode.DEFAULT.value) {
            return mapOrientation(AdSettings.defaultOrientation())
        } else if (orientation == AdSettings.OrientationMode.PORTRAIT.value) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (orientation == AdSettings.OrientationMode.LANDSCAPE.value) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (orientation == AdSettings.OrientationMode.REVERSE_PORTRAIT.value) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        } else if (orientation == AdSettings.OrientationMode.REVERSE_LANDSCAPE.value) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun setupContent() {
        Logger.iLog(TAG, "Activity launched - setting up content")

        // android.R.id.content is the frame that holds the activity's content, so the ad replaces
        // everything shown there.
        val parentViewGroup = findViewById<FrameLayout>(android.R.id.content)

        val relativePair = createContainerPair()
        val relativeLayout = relativePair.first
        val relativeLayoutParams = relativePair.second

        val adViewPair = createAdViewPair()
        val adView = adViewPair.first
        val adViewLayoutParams = adViewPair.second

        // Detach the adView from its current parent if any
        (adView.parent as ViewGroup?)?.removeView(adView)

        // Add the adView to the relativeLayout
        relativeLayout.addView(adView, adViewLayoutParams)

        // Clearing the frame first means a repeated setup does not stack one wrapper layout on
        // another.
        parentViewGroup.removeAllViews()
        parentViewGroup.addView(relativeLayout, relativeLayoutParams)
    }

    private fun createAdViewPair(): Pair<View, RelativeLayout.LayoutParams> {
        val adViewParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        // The cast throws when getViewableAd returns null or a non-View; setupFromIntent catches
        // this and reports it as a display failure.
        val adView = adContainer?.getViewableAd() as View

        return Pair(adView, adViewParams)
    }

    private fun createContainerPair(): Pair<RelativeLayout, RelativeLayout.LayoutParams> {

        val relativeLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val relativeLayout = RelativeLayout(applicationContext)
        relativeLayout.setBackgroundColor(Color.TRANSPARENT)

        return Pair(relativeLayout, relativeLayoutParams)
    }
}
