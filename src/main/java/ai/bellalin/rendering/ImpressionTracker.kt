/*
 * Tracks views until each one has stayed visible long enough to count as an impression, then
 * reports it once and stops tracking it. trackView stores per-view thresholds in trackedViews and
 * registers the view with the VisibilityTracker. That tracker calls back with visible and
 * invisible views, and visible tracked views enter pollingViews with a start time. PollTask runs
 * on the handler every pollingInterval while pollingViews is non-empty, fires the
 * ImpressionListener for views whose minimum time has passed, and untracks them. Nothing polls
 * until refresh or a visibility callback schedules the first poll.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ImpressionTracker (
    private var trackedViews: MutableMap<View, TrackedViewState>,
    private var pollingViews: MutableMap<View, TrackedViewState>,
    visibilityTracker: VisibilityTracker,
    private var handler: Handler,
    impressionListener: ImpressionListener
) {
    interface ImpressionListener {
        fun onImpression(view: View?, token: Any?)
    }

    private var visibilityTracker: VisibilityTracker? = visibilityTracker
    private var visibilityListener: VisibilityTracker.VisibilityListener?
    private var impressionListener: ImpressionListener?
    private var pollingInterval =
        (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).getImpressionViewabilityConfig(
            AdFormat.DISPLAY
        ).displayConfig.pollingInterval
    /**
     * One task instance is reused for every poll of this tracker.
     */
    private var pollTask = ImpressionPoller.PollTask(this)

    class TrackedViewState(
        var token: Any,
        var minPercentageViewed: Int,
        var minTimeViewed: Int
    ) {
        // Stays at Long.MAX_VALUE until markStart, so isMinTimeViewed gets a negative duration and
        // returns false for a view that has never become visible.
        var startTimeMillis = Long.MAX_VALUE
        fun markStart() {
            startTimeMillis = SystemClock.uptimeMillis()
        }
    }

    companion object ImpressionPoller {
        private val tag = ImpressionTracker::class.simpleName!!

        class PollTask(impressionTracker: ImpressionTracker?) :
            Runnable {
            private val impressedViews: MutableList<View> = ArrayList()
            /**
             * Holds the tracker weakly, so a queued task does not keep it reachable; run does
             * nothing once it is gone.
             */
            private val trackerRef: WeakReference<ImpressionTracker?>
            override fun run() {
                val impressionTracker = trackerRef.get()
                if (impressionTracker != null) {
                    for ((view, trackedViewState) in impressionTracker.pollingViews) {
                        if (ImpressionPoller.isMinTimeViewed(
                                trackedViewState.startTimeMillis,
                                trackedViewState.minTimeViewed
                            ) && trackerRef.get() != null
                        ) {
                            impressionTracker.impressionListener?.onImpression(
                                view,
                                trackedViewState.token
                            )
                            impressedViews.add(view)
                        }
                    }
                    // Views are untracked after the loop, because untrackView removes them from
                    // pollingViews, and changing the map while iterating over it would throw
                    // ConcurrentModificationException.
                    for (view in impressedViews) {
                        impressionTracker.untrackView(view)
                    }
                    impressedViews.clear()
                    // The poll reschedules itself only while some view is still visible but not
                    // yet impressed.
                    if (!impressionTracker.pollingViews.isEmpty()) {
                        impressionTracker.schedulePoll()
                    }
                }
            }

            init {
                trackerRef =
                    WeakReference(impressionTracker)
            }
        }

        /**
         * Example: start at 5000 ms, now 6200 ms, and minTimeViewed 1000 give 1200 >= 1000, so the
         * result is true; a minTimeViewed of 0 passes on the first poll after markStart.
         */
        fun isMinTimeViewed(startTimeStampMillis: Long, minTimeViewed: Int): Boolean {
            val durationViewed = SystemClock.uptimeMillis() - startTimeStampMillis
            return durationViewed >= minTimeViewed
        }

        fun getTag(): String = ImpressionTracker.tag
    }

    constructor(
        visibilityTracker: VisibilityTracker,
        impressionListener: ImpressionListener
    ) : this(
        WeakHashMap(),
        WeakHashMap(),
        visibilityTracker,
        Handler(Looper.getMainLooper()),
        impressionListener
    )

    /**
     * A repeat call for the same view with an equal token keeps the existing state and its timer,
     * while a different token replaces it.
     */
    fun trackView(
        view: View,
        token: Any,
        impressionMinPercentageViewed: Int,
        impressionMinTimeViewed: Int
    ) {
        val trackedViewState: TrackedViewState? = trackedViews[view]
        // skip re-tracking if this is a duplicate request
        if (trackedViewState != null && trackedViewState.token == token) {
            return
        }
        // Clears any old state for the view, including a running timer, before the new token is
        // stored.
        untrackView(view)
        val currentTrackingState =
            TrackedViewState(token, impressionMinPercentageViewed, impressionMinTimeViewed)
        trackedViews[view] = currentTrackingState

        // Only the percentage goes to the visibility tracker; minTimeViewed is checked by the
        // poll.
        visibilityTracker?.trackView(view, token, currentTrackingState.minPercentageViewed)
    }

    fun untrackView(view: View) {
        trackedViews.remove(view)
        pollingViews.remove(view)
        visibilityTracker?.untrackView(view)
    }

    /**
     * Removes only the first view found whose token equals the given one.
     */
    fun untrackToken(token: Any) {
        var viewToRemove: View? = null
        for ((key, value) in trackedViews) {
            if (value.token == token) {
                viewToRemove = key
                break
            }
        }
        if (viewToRemove != null) {
            untrackView(viewToRemove)
        }
    }

    /**
     * Keeps trackedViews so refresh can re-register them later, and removes all handler callbacks,
     * including a queued poll.
     */
    fun stopTracking() {
        visibilityTracker?.clearTrackedViews()
        handler.removeCallbacksAndMessages(null)
        pollingViews.clear()
    }

    /**
     * Needed to resume after stopTracking, since stopTracking drops the visibility registrations.
     */
    fun refresh() {
        for ((view, value) in trackedViews) {
            visibilityTracker?.trackView(view, value.token, value.minPercentageViewed)
        }
        schedulePoll()
        visibilityTracker?.start()
    }

    /**
     * Drops tracked views, polling views and visibility registrations; unlike stopTracking, it
     * keeps nothing for refresh.
     */
    fun clearAll() {
        trackedViews.clear()
        pollingViews.clear()
        visibilityTracker?.clearTrackedViews()
        handler.removeMessages(0)
    }

    fun isTracking(): Boolean {
        return trackedViews.isNotEmpty()
    }

    /**
     * Clears everything as clearAll does, then clears the visibility tracker itself and drops the
     * visibility listener.
     */
    fun destroy() {
        clearAll()
        visibilityTracker?.clear()
        visibilityListener = null
    }

    /**
     * Skips posting when the handler already holds a message with what 0; otherwise pollTask runs
     * after pollingInterval milliseconds.
     */
    private fun schedulePoll() {
        if (handler.hasMessages(0)) {
            return
        }
        handler.postDelayed(pollTask, pollingInterval)
    }

    /**
     * Runs after the property initializers above, so the maps and pollTask exist before the
     * visibility tracker gets this listener.
     */
    init {
        visibilityListener = object : VisibilityTracker.VisibilityListener {
            override fun onVisibilityChanged(
                visibleViews: List<View>,
                invisibleViews: List<View>
            ) {
                // apply changes to visible views
                for (visibleView in visibleViews) {
                    val trackedViewState: TrackedViewState? = trackedViews[visibleView]
                    if (trackedViewState == null) {
                        // A visible view with no tracked state is also removed from polling and
                        // from the visibility tracker.
                        untrackView(visibleView)
                        continue
                    }
                    val pollingViewState: TrackedViewState? = pollingViews[visibleView]
                    // if the token has changed, reset polling state
                    if (pollingViewState != null && trackedViewState.token == pollingViewState.token) {
                        // A view already polling with the same token keeps its original start
                        // time, so its viewed time keeps accumulating.
                        continue
                    }
                    // A newly visible view, or one whose token changed, restarts its timer.
                    trackedViewState.markStart()
                    pollingViews[visibleView] = trackedViewState
                }
                // drop non-visible views from polling
                for (nonVisibleView in invisibleViews) {
                    // A view that leaves the screen loses its timer and must again stay visible
                    // for the full minTimeViewed.
                    pollingViews.remove(
                        nonVisibleView
                    )
                }
                // begin polling if necessary
                schedulePoll()
            }

        }
        this.visibilityListener?.let { this.visibilityTracker?.setVisibilityTrackerListener(it) }
        this.impressionListener = impressionListener
    }
}
