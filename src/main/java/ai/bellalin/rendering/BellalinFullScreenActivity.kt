/*
 * Runs a full-screen activity that plays one of three roles, chosen by an intent extra: it shows a
 * registered ad container, relays a stored intent for a result, or asks for runtime permissions.
 * Callers first put state into the companion maps and then launch the activity with the matching
 * key. Containers are keyed by hash code, result listeners and intents by request code, and
 * permission callbacks by a counter. For an ad, the container's view is attached with a close
 * button, display is reported once on the first resume, and a user-driven finish reports dismissal
 * and tears the container down. Result and permission answers are taken out of their maps, handed
 * to the callback, and then end the activity.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.PermissionTracker
import ai.bellalin.prime.FeatureFlags
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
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

@SuppressLint("ClickableViewAccessibility")
class BellalinFullScreenActivity : Activity() {

    /**
     * Memoizes findViewById lookups by id. Only non-null results are stored, so an id that is not
     * in the hierarchy is searched for again on every call.
     */
    private val viewCache = LinkedHashMap<Int, View>()
    var adContainer: AdContainer? = null
    var closeButton: CloseButtonView? = null
    var activityType = 0
    var containerType = 0
    /**
     * Set when the user closes the ad through the close button or back press, or when a result
     * arrives. It skips resume handling and gates teardown in onDestroy, so the container is
     * released and destroyed only after a user-driven finish.
     */
    private var finishedByUser = false
    /**
     * Makes onAdScreenDisplayed fire once per activity instance even though onResume runs on every
     * return to the foreground. It is reset in onCreate.
     */
    private var displayEventFired = false
    /**
     * Set in onStop when the activity leaves view without a user finish, and cleared again on the
     * next onResume.
     */
    private var stoppedInBackground = false

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * After the first successful lookup, later calls return the cached View without searching. A
     * view later removed from the hierarchy therefore stays reachable until clearViewCache runs.
     */
    fun findCachedViewById(id: Int): View? {
        var cachedView = viewCache[id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            if (cachedView != null) viewCache[id] = cachedView
        }
        return cachedView
    }

    interface ActivityResultListener {
        fun onResult(resultCode: Int, data: Intent?)
    }

    interface PermissionsResultCallback {
        fun onPermissionsResult(
            requestCode: Int,
            permissions: Array<String?>?,
            grantResults: IntArray?
        )
    }

    /**
     * Runs after the dialog requested in onCreate. The activity finishes whether or not a callback
     * was registered for the code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionTracker.trackResult()
        // Removing rather than reading the callback means each registered callback fires at most
        // once.
        val permissionsResultCallback = permissionCallbacks.remove(requestCode)
        if (permissionsResultCallback != null) {
            permissionsResultCallback.onPermissionsResult(requestCode, permissions, grantResults)
        }
        this@BellalinFullScreenActivity.finish()
    }

    fun setFinishedByUser(finishedByUser: Boolean) {
        this.finishedByUser = finishedByUser
    }

    /**
     * Resolves the intent's key in the static container registry. If no container is registered
     * under the key, the activity finishes without notifying anyone, since there is no listener to
     * reach. A missing container type, or an HTML container type paired with non-HTML markup,
     * reports display failure and finishes.
     */
    fun loadAdContainerFromIntent() {
        if (intent.hasExtra(EXTRA_AD_CONTAINER_INDEX)) {
            val key = intent.getIntExtra(EXTRA_AD_CONTAINER_INDEX, -1)
            adContainer = adContainers[key]
            if (adContainer == null) {
                Logger.iLog(
                    TAG,
                    "Failed to find ad container with key:$key"
                )
                this@BellalinFullScreenActivity.finish()
                return
            }
            // Example: an intent with no container-type extra gets the default 0 (NONE), so the
            // listener hears onAdScreenDisplayFailed and the activity closes.
            containerType = intent.getIntExtra(EXTRA_AD_CONTAINER_TYPE, CONTAINER_TYPE_NONE)
            if (containerType == CONTAINER_TYPE_NONE) {
                adContainer!!.fullScreenEventsListener?.onAdScreenDisplayFailed()
                finish()
            } else {
                // requestWindowFeature has to run before any content is added. That holds here
                // because attachAdView runs only after this block.
                if (intent.getBooleanExtra(EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, false)) {
                    this@BellalinFullScreenActivity.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    this@BellalinFullScreenActivity.window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                if (CONTAINER_TYPE_HTML == containerType
                    && AdContainer.MarkupType.HTML != adContainer!!.getMarkupType()
                ) {

                    // Close activity if container type and content type does not match
                    adContainer!!.fullScreenEventsListener?.onAdScreenDisplayFailed()
                    finish()
                    return
                }
                // The activity is handed to the render view before attachAdView runs. If attaching
                // throws, the catch clears that context again before reporting failure.
                try {
                    (adContainer as BellalinRenderView).setFullScreenActivityContext(this)
                    attachAdView()
                } catch (ex: Exception) {
                    (adContainer as BellalinRenderView).setFullScreenActivityContext(null)
                    if (adContainer!!.fullScreenEventsListener != null) adContainer!!.fullScreenEventsListener!!.onAdScreenDisplayFailed()
                    finish()
                }
            }
        }
    }

    /**
     * Replaces everything under android.R.id.content with a new RelativeLayout. Only HTML markup
     * receives the ad view and the close button; any other markup leaves the layout empty.
     */
    fun attachAdView() {
        Logger.iLog(TAG, "Activity launched - setting up adView")
        val content = findViewById<FrameLayout>(android.R.id.content)
        val layout = RelativeLayout(applicationContext)
        layout.id = BellalinFullScreenActivity.LAYOUT_ID
        val density = AdSettings.density()
        if (AdContainer.MarkupType.HTML == adContainer!!.getMarkupType()) {
            layout.setBackgroundColor(Color.TRANSPARENT)
            val contentParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // MATCH_PARENT on both axes plus the top rule makes the ad view fill the layout.
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            // 50 dp is converted to pixels; for example, density 2.0 gives a 100 px square. The
            // button has a right rule and no vertical rule, so RelativeLayout pins it to the
            // top-right corner.
            val buttonSize = (50 * density).toInt()
            val buttonParams = RelativeLayout.LayoutParams(buttonSize, buttonSize)
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addCloseButton(density)
            val adView = adContainer?.getViewableAd() as View
            // A View can have only one parent, and addView throws IllegalStateException otherwise.
            // That is why the ad view is detached from any earlier parent first.
            val parent = adView.parent as ViewGroup?
            parent?.removeView(adView)
            layout.addView(adView, contentParams)
            // The button is added after the ad view so it draws above it. The render view's
            // custom-close setting is then applied, and a null useCustomClose counts as false.
            layout.addView(closeButton, buttonParams)
            (adContainer as BellalinRenderView?)?.updateCustomClose((adContainer as BellalinRenderView?)!!.mExpandProperties.useCustomClose == true)
        }
        // Clearing the content first means a repeated call replaces the layout instead of stacking
        // a second one.
        content.removeAllViews()
        content.addView(layout, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds the close button and binds its click to handleCloseClick. The button is not attached
     * here; attachAdView places it in the layout.
     */
    fun addCloseButton(deviceScreenDensity: Float) {
        closeButton = CloseButtonView(
            this,
            deviceScreenDensity,
            CloseButtonView.ButtonType.CLOSE_BUTTON
        )
        closeButton!!.id = CLOSE_BUTTON_ID
        closeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleCloseClick(this@BellalinFullScreenActivity, v)
            }
        })
    }

    /**
     * Unless the user already finished, every resume is forwarded to the container. The display
     * event is sent only once.
     */
    override fun onResume() {
        super.onResume()
        if (!finishedByUser) {
            val container = adContainer
            if (container != null) {
                container.onFullScreenResume()
                try {
                    if (!displayEventFired) {
                        // The flag is set before the listener call, so a listener that throws is
                        // not retried on later resumes. The empty catch keeps its exception out of
                        // the lifecycle callback.
                        displayEventFired = true
                        container.fullScreenEventsListener?.onAdScreenDisplayed(null)
                    }
                } catch (_: Exception) {
                }
            }
            stoppedInBackground = false
        }
    }

    override fun onStart() {
        super.onStart()
        val container: AdContainer? = adContainer
        if (finishedByUser || container == null) return
        if (AdContainer.PlacementType.PLACEMENT_TYPE_FULLSCREEN == container.placementType) {
        }
    }

    /**
     * The title feature and show-when-locked are set before super.onCreate. API 27 and above use
     * setShowWhenLocked; older versions use the window flag. The activity type then picks one of
     * three branches, and any other value matches none of them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        window.requestFeature(Window.FEATURE_NO_TITLE)
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        super.onCreate(savedInstanceState)
        displayEventFired = false
        if (sdkInt >= Build.VERSION_CODES.Q) {
            AdSettings.update(this)
        }
        activityType = intent.getIntExtra(EXTRA_AD_ACTIVITY_TYPE, ACTIVITY_TYPE_AD)
        if (activityType == ACTIVITY_TYPE_AD) {
            loadAdContainerFromIntent()
        } else if (activityType == ACTIVITY_TYPE_FOR_RESULT) {
            // A missing code arrives as -1 and is only logged. Otherwise the Intent stored under
            // the code is launched with that same code, so onActivityResult can find its listener.
            val requestCode = intent.getIntExtra(REQUEST_ID_EXTRA, -1)
            if (requestCode == -1) {
                Logger.iLog(TAG, "Invalid Request Code Supplied for ACTIVITY_TYPE_FOR_RESULT")
            } else {
                startActivityForResult(pendingIntents[requestCode] as Intent, requestCode)
            }
        } else if (activityType == ACTIVITY_TYPE_PERMISSIONS_DIALOG) {
            val requestCode = intent.getIntExtra(REQUEST_ID_EXTRA, -1)
            if (requestCode == -1) {
                Logger.iLog(TAG, "Invalid Request Code Supplied for ACTIVITY_TYPE_PERMISSIONS_DIALOG")
            } else {
                val permissions = intent.getStringArrayExtra(PERMISSIONS_EXTRA)
                // A dialog is requested only for a non-empty array on API 23 or later.
                // PermissionTracker.trackRequest runs just before the request is made.
                if (permissions != null && permissions.isNotEmpty() && sdkInt >= Build.VERSION_CODES.M) {
                    PermissionTracker.trackRequest()
                    requestPermissions(permissions, requestCode)
                }
            }
        }
    }

    /**
     * Marks a background stop only when the user has not finished the activity.
     */
    override fun onStop() {
        super.onStop()
        if (!finishedByUser) {
            stoppedInBackground = true
        }
    }

    /**
     * Teardown needs both a user-driven finish and a loaded container. The dismissal event is sent
     * only for the ad activity type with an HTML container type. The container is then released,
     * destroyed, and cleared before super.onDestroy.
     */
    override fun onDestroy() {
        val container: AdContainer? = adContainer
        if (finishedByUser && null != container) {
            if (activityType == BellalinFullScreenActivity.ACTIVITY_TYPE_AD) {
                if (container.fullScreenEventsListener != null) {
                    if (CONTAINER_TYPE_HTML == containerType) {
                        // A throwing dismissal listener is logged rather than rethrown, so release
                        // and destroy still run.
                        try {
                            // Send event only in the user initiated case
                            container.fullScreenEventsListener?.onAdScreenDismissed(null)
                        } catch (ex: Exception) {
                            Logger.iLog(
                                TAG,
                                "Encountered unexpected error in onAdScreenDismissed handler: " + ex.message
                            )
                            Logger.iLog(
                                TAG,
                                "SDK encountered unexpected error while finishing fullscreen view"
                            )
                        }
                    }
                }
            }

            container.release()
            container.destroy()
            adContainer = null
        }
        super.onDestroy()
    }

    /**
     * The listener and its pending intent are both removed, so each result is delivered at most
     * once. finishedByUser is set before finish so onDestroy runs teardown. A code with no
     * listener is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = activityResultListeners.remove(requestCode)
        if (listener != null) {
            pendingIntents.remove(requestCode)
            listener.onResult(resultCode, data)
            finishedByUser = true
            finish()
        }
    }

    /**
     * Only leaving multi-window mode is forwarded to the container; entering it does nothing here.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        val container = adContainer
        if (!isInMultiWindowMode && container != null) {
            container.onExitMultiWindow()
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        // The framework's two-argument callback forwards to the one-argument overload, which holds
        // the exit handling.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
    }

    /**
     * With no container, the method returns without calling super, so back does nothing. If the
     * container handles the press itself, it is consumed. Otherwise finishedByUser is set before
     * close so onDestroy tears the container down, and errors from close are logged.
     */
    override fun onBackPressed() {
        val container = adContainer ?: return
        if (container.handlesBackPress()) {
            return
        }
        val renderView = container as BellalinRenderView
        finishedByUser = true
        try {
            renderView.close()
        } catch (ex: Exception) {
            Logger.iLog(
                "[Bellalin]",
                "Encountered unexpected error in processing close request: " + ex.message
            )
            Logger.iLog(
                "[Bellalin]",
                "SDK encountered unexpected error in processing close request"
            )
        }
    }

    companion object {
        /**
         * A process-wide registry that lets an intent refer to a live container by an int key,
         * since the container itself cannot travel in the intent.
         */
        private val adContainers = SparseArray<AdContainer>()
        const val EXTRA_AD_ACTIVITY_TYPE =
            "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE"
        const val EXTRA_AD_CONTAINER_TYPE =
            "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE"
        const val EXTRA_AD_CONTAINER_INDEX =
            "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_CONTAINER_INDEX"
        const val EXTRA_AD_ACTIVITY_IS_FULL_SCREEN = "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_IS_FULL_SCREEN"

        const val IN_APP_BROWSER_URL_EXTRA =
            "ai.bellalin.rendering.BellalinAdActivity.IN_APP_BROWSER_URL"
        const val REQUEST_ID_EXTRA: String = "id"
        const val PERMISSIONS_EXTRA: String = "permissions"

        const val ACTIVITY_TYPE_AD = 102
        const val ACTIVITY_TYPE_FOR_RESULT = 103
        const val ACTIVITY_TYPE_PERMISSIONS_DIALOG = 104

        private const val CLOSE_BUTTON_ID = 65532
        private const val LAYOUT_ID = 65534

        private const val TAG = "BellalinFullScreenActivity"

        private const val CONTAINER_TYPE_NONE = 0
        const val CONTAINER_TYPE_HTML = 200

        private var lastRenderView: BellalinRenderView? = null

        /**
         * The key is the container's hashCode, and callers pass it in EXTRA_AD_CONTAINER_INDEX.
         * Registering two containers with equal hash codes keeps only the later one.
         */
        fun registerContainer(container: AdContainer): Int {
            val containerKey = container.hashCode()
            adContainers.put(containerKey, container)
            return containerKey
        }

        /**
         * Accepts Any because removal needs only the hashCode.
         */
        fun unregisterContainer(container: Any) {
            adContainers.remove(container.hashCode())
        }

        /**
         * Keyed by request code. onActivityResult removes an entry together with its pending
         * intent when the result arrives.
         */
        var activityResultListeners: MutableMap<Int, ActivityResultListener> = HashMap()
        var pendingIntents: MutableMap<Int, Intent> = HashMap()
        var requestCodeCounter = 0

        var permissionCallbacks: MutableMap<Int, PermissionsResultCallback> = HashMap()
        var permissionRequestCounter = 0
        /**
         * Pre-increments the counter, so codes start at 1 and never collide with the -1 that
         * onCreate treats as missing. Example: counter 0 gives request code 1.
         */
        private fun registerPermissionCallback(permissionsResultCallback: PermissionsResultCallback): Int {
            permissionRequestCounter += 1
            permissionCallbacks[permissionRequestCounter] = permissionsResultCallback
            return permissionRequestCounter
        }

        /**
         * The callback is registered before the intent is built, so its code is already in
         * permissionCallbacks when the activity reads REQUEST_ID_EXTRA.
         */
        private fun buildPermissionIntent(
            permissions: Array<String?>,
            callback: PermissionsResultCallback
        ): Intent {
            val requestCode: Int = registerPermissionCallback(callback)
            val result = Intent(AppContextHolder.currentContext(), BellalinFullScreenActivity::class.java)
            result.putExtra(EXTRA_AD_ACTIVITY_TYPE, ACTIVITY_TYPE_PERMISSIONS_DIALOG)
            result.putExtra(REQUEST_ID_EXTRA, requestCode)
            result.putExtra(PERMISSIONS_EXTRA, permissions)
            return result
        }

        /**
         * Returns silently when the feature flag is off or the array is null or empty. Any
         * exception, including a null current context hitting the non-null assertion, is caught
         * and logged.
         */
        fun requestPermissions(
            permissions: Array<String?>?,
            permissionsResultCallback: PermissionsResultCallback
        ) {
            try {
                if (!FeatureFlags.isEnabled() || permissions == null) return
                if (permissions.isEmpty()) return
                val intent = buildPermissionIntent(permissions, permissionsResultCallback)
                AppContextHolder.startActivity(AppContextHolder.currentContext()!!, intent)
            } catch (e: Exception) {
                Logger.iLog(
                    TAG,
                    "SDK encountered unexpected error while requesting permissions; " + e.message
                )
            }
        }

        /**
         * finishedByUser is set before close so the later onDestroy reports dismissal and tears
         * the container down. Errors from close are logged instead of propagated.
         */
        private fun handleCloseClick(activity: BellalinFullScreenActivity, v: View?) {
            activity.setFinishedByUser(true)
            try {
                activity.adContainer!!.close()
            } catch (ex: Exception) {
                Logger.iLog(
                    TAG,
                    "Encountered unexpected error in processing close request: " + ex.message
                )
                Logger.iLog(
                    TAG,
                    "SDK encountered unexpected error in processing close request"
                )
            }
        }
    }
}
