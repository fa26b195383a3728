/*
 * Gives the full-screen and landing-page activities one contract for a rendered ad. Four hooks
 * have defaults: resume and multi-window exit do nothing, back is not consumed, and dismiss
 * closes.
 */
package ai.bellalin.rendering

import android.app.Activity
import android.webkit.WebView

/**
 * One rendered ad as the full-screen and landing-page activities see it: the web view that shows it,
 * what it is, and the calls that close or release it.
 */
interface AdContainer {

    val placementType: PlacementType

    val fullScreenEventsListener: FullScreenEventsListener?

    fun getViewableAd(): WebView

    fun getMarkupType(): MarkupType

    fun isDestroyed(): Boolean

    fun destroy()

    fun close()

    fun release()

    fun setFullScreenActivityContext(context: Activity?)

    fun onFullScreenResume() {}

    /** True when the container consumed the back key itself. */
    fun handlesBackPress(): Boolean = false

    fun onExitMultiWindow() {}

    fun dismiss() = close()

    enum class MarkupType { HTML }

    /**
     * value is the string reported for each type; the full-screen type reports "interstitial".
     */
    enum class PlacementType(val value: String) {
        PLACEMENT_TYPE_INLINE("inline"),
        PLACEMENT_TYPE_FULLSCREEN("interstitial")
    }

    /**
     * Events of the activity that shows a container full screen; each has an empty default, so an
     * implementer overrides only those it needs.
     */
    interface FullScreenEventsListener {
        /**
         * extra is untyped; each implementer decides what it carries.
         */
        fun onAdScreenDisplayed(extra: Any?) {}

        fun onAdScreenDismissed(extra: Any?) {}

        fun onAdScreenDisplayFailed() {}

        fun onLandingPageOpened(layoutHolder: Any?) {}

        fun onLandingPageClosed(layoutHolder: Any?) {}
    }
}
