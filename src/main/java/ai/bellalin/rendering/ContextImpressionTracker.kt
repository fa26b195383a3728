/*
 * Keeps one ImpressionTracker per Context in a WeakHashMap and routes per-context start, refresh,
 * stop and removal requests to it. A tracker is created lazily on the first
 * startImpressionTracking or getOrCreateTracker call. An Activity gets a PreDrawVisibilityTracker
 * built with that Activity, and any other Context gets an ImpressionViewabilityTracker. Every
 * tracker shares the one ViewabilityChecker and TokenImpressionListener, so a view only counts
 * when its token is a BellalinRenderView, and an impression is passed to that token's
 * trackImpression. Tracking normally begins with startImpressionTracking and then
 * checkImpressions, which refreshes the tracker and starts polling.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import java.util.WeakHashMap

class ContextImpressionTracker {

    /**
     * Weak keys let a Context that is otherwise unreachable drop out of the map along with its
     * tracker; removeTracker and destroyTracker remove entries explicitly and also destroy the
     * tracker.
     */
    private val impressionTrackers = WeakHashMap<Context, ImpressionTracker>()
    private val impressionListener: ImpressionTracker.ImpressionListener = TokenImpressionListener()
    private val viewabilityChecker = ViewabilityChecker()
    private var hasActivityTracker = false

    companion object ContextImpressionTrackerCompanion {
        val tag: String = ContextImpressionTracker::class.java.simpleName
    }

    fun startImpressionTracking(context: Context, view: View, adFormat: AdFormat) {
        val tracker = getOrCreateTracker(context)
        // Thresholds come from the render config's display settings for this ad format: the
        // minimum visible percentage and the minimum time viewed.
        val impressionViewabilityConfig =
            (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).getImpressionViewabilityConfig(
                adFormat
            )
        val config = impressionViewabilityConfig.displayConfig
        // The view is also passed as its own token. removeToken later finds it by that same
        // object, and the checker only counts tokens that are BellalinRenderView.
        tracker.trackView(view, view, config.minPercentageViewed, config.minTimeViewed.toInt())
    }

    /**
     * Untracks the first view whose token equals the given one; once the context's tracker has no
     * tracked views left, it is removed and destroyed. A context without a tracker is ignored.
     */
    internal fun removeToken(context: Context, token: BellalinRenderView) {
        val tracker = impressionTrackers[context]
        tracker?.let {
            it.untrackToken(token)
            if (!it.isTracking()) {
                removeTracker(context)
            }
        }
    }

    /**
     * Re-registers every tracked view with the visibility tracker, schedules a poll and starts the
     * visibility tracker; a context without a tracker is ignored.
     */
    fun checkImpressions(context: Context) {
        val tracker = impressionTrackers[context]
        tracker?.refresh()
    }

    /**
     * Pauses the tracker by clearing its visibility registrations, pending handler work and
     * polling state, but keeps its tracked views, so a later checkImpressions can resume them.
     */
    fun stopTracking(context: Context) {
        val tracker = impressionTrackers[context]
        tracker?.stopTracking()
    }

    fun destroyTracker(context: Context) {
        removeTracker(context)
    }

    /**
     * Returns the existing tracker for the context or builds one; repeated calls with the same
     * Context return the same instance until it is removed.
     */
    fun getOrCreateTracker(context: Context): ImpressionTracker {
        var impressionTracker = impressionTrackers[context]
        if (impressionTracker == null) {
            if (context is Activity) {
                val visibilityTracker =
                    PreDrawVisibilityTracker(viewabilityChecker, context, VisibilityTracker.ImpressionType.HTML)
                impressionTracker = ImpressionTracker(
                    visibilityTracker,
                    impressionListener
                )
                hasActivityTracker = true
            } else {
                impressionTracker = ImpressionTracker(
                    ImpressionViewabilityTracker(viewabilityChecker, VisibilityTracker.ImpressionType.HTML),
                    impressionListener
                )
            }
            impressionTrackers[context] = impressionTracker
        }
        return impressionTracker
    }

    fun removeTracker(context: Context) {
        val tracker = impressionTrackers.remove(context)
        tracker?.destroy()
        // The flag is cleared only when an Activity's tracker was removed and no tracker for any
        // context is left.
        if (context is Activity && impressionTrackers.isEmpty() && hasActivityTracker) {
            hasActivityTracker = false
        }
    }

    /**
     * Decides per view whether enough of it is on screen; a single Rect is reused by every call to
     * receive the visible bounds.
     */
    class ViewabilityChecker : VisibilityTracker.VisibilityChecker {

        private val visibleRect = Rect()

        override fun isVisibleInRoot(
            rootView: View,
            adView: View,
            minPercentageViewed: Int
        ): Boolean {
            // Returns true for any arguments.
            return true
        }

        override fun isViewVisible(
            view: View?,
            minPercentageViewed: Int,
            token: Any?
        ): Boolean {
            // A view fails if it is detached, hidden or wholly off-screen, or if its token is not
            // a BellalinRenderView.
            if (token is BellalinRenderView && view != null && view.parent != null && view.isShown && view.getGlobalVisibleRect(
                    visibleRect
                )
            ) {
                // Areas are computed as Long so that large pixel products cannot overflow Int.
                val visibleViewArea: Long = visibleRect.height().toLong() * visibleRect.width()
                val totalViewArea: Long = view.width.toLong() * view.height
                // Example: a 200x100 view with a 200x60 visible rect and minPercentageViewed 50
                // gives 100*12000 = 1,200,000 >= 50*20000 = 1,000,000, so it counts; a zero-size
                // view never counts.
                if (totalViewArea > 0L && 100 * visibleViewArea >= minPercentageViewed * totalViewArea) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Passes an impression to the token; a non-null token of any other type fails the cast with
     * ClassCastException.
     */
    class TokenImpressionListener : ImpressionTracker.ImpressionListener {
        override fun onImpression(view: View?, token: Any?) {
            // Tokens are expected to be BellalinRenderView. A null token throws instead of being
            // skipped.
            if (token != null) {
                (token as BellalinRenderView).trackImpression(view)
            } else {
                throw NullPointerException("null cannot be cast to non-null type ai.bellalin.rendering.ads.containers.BellalinRenderView")
            }
        }

    }
}
