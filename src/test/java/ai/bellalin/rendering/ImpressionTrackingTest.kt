/*
 * Robolectric tests that a banner's render view reports an impression only when enough of it is
 * visible for long enough. Each test loads a banner with banner(), places its view in a fixed slot
 * with show(), and moves the main looper's clock with idle(). The listener appends each callback
 * to events, so an assertion on that list shows both which callbacks fired and their order. The
 * slot's top margin sets how much of the view falls inside the screen, and idle() supplies the
 * time it stays there.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.mediation.adapters.bellalin.BellalinBannerAdapter
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.testutil.ScriptRecordingWebViewShadow
import ai.bellalin.testutil.loadBanner
import ai.bellalin.testutil.renderView
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Impressions of web ads (a banner's render view) through ContextImpressionTracker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebViewShadow::class])
class ImpressionTrackingTest {

    private lateinit var activity: Activity
    private lateinit var slot: FrameLayout
    /**
     * Shared by every banner in a test; banner() clears it, so each later assertion sees only the
     * newest ad's callbacks.
     */
    private val events = ArrayList<String>()

    private val listener = object : BellalinBannerAdapterListener {
        override fun onLoadSuccess() { events.add("loaded") }
        override fun onAdImpression() { events.add("impression") }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(activity)
        slot = FrameLayout(activity)
        activity.setContentView(slot)
        idle(0)
    }

    /**
     * Every delay in these tests comes from this: it runs each main-looper task whose time falls
     * within ms, including delayed visibility checks.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun banner(): BellalinBannerAdapter {
        events.clear()
        // The load must report success synchronously, before any view is attached, or the later
        // event checks would start from the wrong list.
        return loadBanner(activity, listener).also { assertEquals(listOf("loaded"), events) }
    }

    private fun show(adapter: BellalinBannerAdapter, height: Int = 50, top: Int = 0) {
        // The top margin moves the view down in the slot: with height 100 and top = slot.height -
        // 40, only 40 px lie inside it.
        slot.addView(adapter.getBannerView(), FrameLayout.LayoutParams(320, height).apply { topMargin = top })
        idle(0)
    }

    @Test
    fun onlyTheMinimumVisibleShareForTheMinimumTimeCounts() {
        // 40 of its 100 px on screen: never counts.
        val adapter = banner()
        show(adapter, height = 100, top = slot.height - 40)
        idle(3000)
        assertEquals(listOf("loaded"), events)

        // 50 px, the minimum share: it counts once seen for the minimum time (1 s), not before.
        val banner = adapter.getBannerView()!!
        banner.layoutParams = (banner.layoutParams as FrameLayout.LayoutParams).apply { topMargin = slot.height - 50 }
        idle(900)
        assertEquals(listOf("loaded"), events)
        // 900 + 600 = 1500 ms in total, past the 1 s minimum with room for a polling interval.
        idle(600)
        assertEquals(listOf("loaded", "impression"), events)

        // Made on the application context (no activity in front), it is polled by an
        // ImpressionViewabilityTracker instead: 60 of 100 px count after the minimum time.
        AppContextHolder.setCurrentActivity(null)
        val second = banner()
        assertTrue(second.renderView().context !is Activity)
        show(second, height = 100, top = slot.height - 60)
        // 500 ms is under the minimum, so the polled tracker has not counted yet; at 1500 ms it
        // has.
        idle(500)
        assertEquals(listOf("loaded"), events)
        idle(1000)
        assertEquals(listOf("loaded", "impression"), events)
    }

    @Test
    fun detachingStopsTheCountAndReattachingStartsItAgain() {
        val adapter = banner()
        show(adapter)
        idle(700)
        // Removed after 700 ms, which is short of the minimum, so no impression may fire even
        // after 3 s more.
        slot.removeView(adapter.getBannerView())
        idle(3000)
        assertEquals(listOf("loaded"), events)

        // The time seen before the detach does not carry over.
        show(adapter)
        idle(700)
        assertEquals(listOf("loaded"), events)
        // 700 + 800 = 1500 ms measured from the reattach; the earlier 700 ms alone would not reach
        // it.
        idle(800)
        assertEquals(listOf("loaded", "impression"), events)
    }
}
