/*
 * Polls tracked views on the main thread and reports which meet their minimum visible percentage.
 * trackView keeps each view in a weak map with its threshold, token and an insertion stamp, and
 * starts polling with the first view; schedule posts VisibilityCheckRunnable after getPollDelay
 * milliseconds, which checks every view, reports visible and invisible lists to the listener and
 * calls onVisibilityCheck. Removing the last view stops polling.
 */
package ai.bellalin.rendering

import android.os.Handler
import android.os.Looper
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

abstract class VisibilityTracker {

    companion object TrackerCompanion {
        private val LOG_TAG = VisibilityTracker::class.java.simpleName
        /**
         * Every 50th new view triggers a trim of views stamped more than 50 positions earlier.
         */
        private const val TRIM_INTERVAL = 50

        internal class VisibilityCheckRunnable(visibilityTracker: VisibilityTracker): Runnable {

            private val visibleViews = ArrayList<View>()

            private val invisibleViews = ArrayList<View>()

            /**
             * Held weakly so a pending post does not keep the tracker alive; if it has been
             * collected, run only clears the lists.
             */
            private val trackerRef: WeakReference<VisibilityTracker> = WeakReference(visibilityTracker)

            override fun run() {
                val visibilityTracker = trackerRef.get()
                val trackedViews = visibilityTracker?.trackedViews

                if (visibilityTracker != null && trackedViews != null) {
                    // Cleared before the checks so onVisibilityCheck, or any later call, can post
                    // the next poll.
                    visibilityTracker.scheduled = false

                    trackedViews.entries.forEach { entry ->
                        val view = entry.key
                        val trackedView = entry.value

                        val visibilityChecker = visibilityTracker.visibilityChecker

                        // A view counts as visible only when both checker tests pass with its own
                        // threshold; with no checker every view is reported invisible.
                        if (visibilityChecker != null && visibilityChecker.isViewVisible(view, trackedView.visiblePercent, trackedView.token) &&
                            visibilityChecker.isVisibleInRoot(view.rootView, view, trackedView.visiblePercent)) {
                            visibleViews.add(view)
                        } else
                            invisibleViews.add(view)
                    }
                }

                // The lists are reused and cleared right after this call, so a listener that keeps
                // them must copy them.
                visibilityTracker?.visibilityListener?.onVisibilityChanged(
                    visibleViews,
                    invisibleViews
                )

                visibleViews.clear()
                invisibleViews.clear()

                // run never reposts itself; polling continues only if this hook or another caller
                // schedules again.
                visibilityTracker?.onVisibilityCheck()
            }

        }

        internal class TrackedView {
            public var visiblePercent: Int = 0
            public var lastSeenPosition: Long = 0
            public var token: Any? = null
        }

    }

    /**
     * Uses a weak map so views no longer referenced elsewhere drop out, and a main-looper handler
     * so checks run on the UI thread.
     */
    public constructor(checker: VisibilityChecker?, type: Byte) :
            this(WeakHashMap(10),
                checker,
                Handler(Looper.getMainLooper()),
                type
            )

    private constructor(
        trackedViews: WeakHashMap<View, TrackedView>,
        visibilityChecker: VisibilityChecker?,
        visibilityHandler: Handler,
        impressionType: Byte
    ) {
        this.trackedViews = trackedViews
        this.visibilityChecker = visibilityChecker
        handler = visibilityHandler
        checkRunnable = VisibilityCheckRunnable(this@VisibilityTracker)
        removalQueue = ArrayList(TRIM_INTERVAL)
        this.impressionType = impressionType
    }

    public interface VisibilityChecker {

        public fun isViewVisible(view: View?, minPercentageViewed: Int, token: Any?): Boolean

        public fun isVisibleInRoot(rootView: View, adView: View, minPercentageViewed: Int): Boolean

    }

    public interface VisibilityListener {

        public fun onVisibilityChanged(visibleViews: List<View>, invisibleViews: List<View>)

    }

    @Retention(AnnotationRetention.SOURCE)
    public annotation class ImpressionType {
        companion object ImpressionTypes {
            public const val NATIVE_DISPLAY: Byte = 0
            public const val HTML: Byte = 1
            public const val NATIVE_VIDEO: Byte = 2
        }
    }

    private var trackedViews:WeakHashMap<View, TrackedView>? = null

    private var visibilityChecker:VisibilityChecker? = null

    private var visibilityListener: VisibilityListener? = null

    private var checkRunnable:VisibilityCheckRunnable? = null

    private var handler:Handler? = null

    private var scheduled:Boolean = false

    /**
     * Incremented for each newly tracked view and decremented on each removal; its current value
     * is the stamp written into lastSeenPosition.
     */
    private var trackedCount:Long = 0L

    protected var removalQueue: ArrayList<View>? = null

    public var impressionType: Byte = 0

    private var idle: Boolean = true

    public abstract fun onVisibilityCheck()

    public abstract fun getPollDelay():Int

    public open fun setVisibilityTrackerListener(visibilityTrackerListener: VisibilityListener?) {
        visibilityListener = visibilityTrackerListener
    }

    public open fun isIdle(): Boolean {
        return idle
    }

    public open fun schedule() {
        if (!scheduled && !idle) {
            scheduled = true
            checkRunnable?.let { runnable ->
                handler?.postDelayed(runnable, getPollDelay().toLong())
            }
        }
    }

    public open fun start() {
        idle = false
        schedule()
    }

    public open fun stop() {
        // Runs one last check synchronously so the listener gets a final result, then removes
        // callbacks, which also cancels any poll the hook posted during that run.
        checkRunnable?.run()
        handler?.removeCallbacksAndMessages(null)
        scheduled = false
        idle = true
    }

    public open fun trackView(view: View, token: Any?, minPercentageViewed: Int) {
        trackedViews ?: return
        var trackedView = trackedViews?.get(view)
        // Re-tracking an already tracked view updates its threshold, token and stamp without
        // incrementing the count.
        if(trackedView == null) {
            trackedView = TrackedView()
            trackedViews?.put(view, trackedView)
            trackedCount++
        }
        trackedView.visiblePercent = minPercentageViewed
        trackedView.lastSeenPosition = trackedCount
        trackedView.token = token

        // E.g. when the count reaches 100, views stamped below 50 are untracked; at 50 the
        // threshold is 0, so nothing is removed.
        if (trackedCount % TRIM_INTERVAL.toLong() == 0L) {
            trimTrackedViews(trackedCount - TRIM_INTERVAL.toLong())
        }

        if(trackedViews?.size == 1)
            start()
    }

    public open fun trimTrackedViews(trimThresholdPosition: Long) {
        trackedViews?.let { trackedViews ->
            trackedViews.entries.forEach { entry ->
                if (entry.value.lastSeenPosition < trimThresholdPosition) {
                    // Views are collected first and removed afterwards, since untrackView changes
                    // the map being iterated.
                    removalQueue?.add(
                        entry.key
                    )
                }
            }
        }

        removalQueue?.let { removalQueue ->
            removalQueue.forEach { view ->
                untrackView(view)
            }
            removalQueue.clear()
        }
    }

    public open fun untrackView(view: View) {
        val removed =
            trackedViews?.remove(view)
        // Unknown views leave the count unchanged; removing the last one stops polling.
        if (removed != null) {
            trackedCount--
            if(trackedViews?.isEmpty() == true) {
                stop()
            }
        }
    }

    public open fun clearTrackedViews() {
        // Unlike untrackView, this leaves trackedCount and idle as they were.
        trackedViews?.clear()
        handler?.removeMessages(0)
        scheduled = false
    }

    public open fun untrackByToken(token: Any?) {
        if (token == null) return
        // only the first view registered with this token is untracked
        val toRemove: View? = trackedViews?.entries?.firstOrNull { entry ->
            entry.value.token == token
        }?.key
        toRemove?.let { untrackView(it) }
    }

    public open fun hasTrackedViews(): Boolean {
        return trackedViews?.isNotEmpty() ?: false
    }

    public open fun clear() {
        // Also drops the listener and marks the tracker idle, so no poll is posted until start is
        // called again.
        clearTrackedViews()
        visibilityListener = null
        idle = true
    }
}
