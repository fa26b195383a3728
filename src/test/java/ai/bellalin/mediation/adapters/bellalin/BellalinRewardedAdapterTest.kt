/*
 * Runs the rewarded adapter through load, show, reward and close, and checks its rejected configs.
 * onRewardsUnlocked arrives through the bellalin namespace, while close uses the standard MRAID
 * one. The listener log shows the reward landing between displayed and dismissed. Rewards are
 * written with string templating, so a call without rewards appears as rewarded:null.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.BellalinFullScreenActivity
import ai.bellalin.rendering.RenderingConstants
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import ai.bellalin.testutil.bridge
import ai.bellalin.testutil.fullScreenRenderView
import ai.bellalin.testutil.playPageLoad
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BellalinRewardedAdapterTest {

    /**
     * All callbacks share this list, so the final assertion checks their relative order.
     */
    private val events = mutableListOf<String>()
    private val listener = object : BellalinRewardedAdapterListener {
        override fun onLoadSuccess() { events += "loaded" }
        override fun onLoadFailed(status: AdapterAdRequestStatus) { events += "${status.javaClass.simpleName}:${status.message}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onRewardsUnlocked(rewards: Map<Any, Any>?) { events += "rewarded:$rewards" }
    }

    @Test
    fun loadShowRewardMraidCloseDismiss() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(host)
        val adapter = BellalinRewardedAdapter()
        adapter.load(AdapterAdConfiguration(host, "<div>ad</div>", RenderingConstants.MARKUP_TYPE_HTML, null, null, null, null), listener)
        val view = fullScreenRenderView(adapter, "ad")
        playPageLoad(view)
        assertTrue(adapter.isReady())

        adapter.show()
        val controller = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        bridge(view).onRewardsUnlocked("bellalinMraidBridge")
        // Idling the main looper before close lets any queued reward work run, so rewarded is
        // logged before dismissed.
        shadowOf(Looper.getMainLooper()).idle()
        bridge(view).close("mraidBridge")
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()

        assertEquals(listOf("loaded", "displayed", "rewarded:null", "dismissed"), events)
        assertTrue(view.isDestroyed())
        // After dismissal, invalidate leaves the adapter not ready.
        adapter.invalidate()
        assertFalse(adapter.isReady())
    }

    @Test
    fun rejectedConfigsAndShowBeforeLoad() {
        val adapter = BellalinRewardedAdapter()
        // show before any load does nothing and leaves the adapter not ready.
        adapter.show()
        assertFalse(adapter.isReady())
        // Both loads use the application context. Because null markup is the error reported for
        // the first load, the markup check must come before the context check.
        adapter.load(AdapterAdConfiguration(RuntimeEnvironment.getApplication(), null, RenderingConstants.MARKUP_TYPE_HTML, null, null, null, null), listener)
        adapter.load(AdapterAdConfiguration(RuntimeEnvironment.getApplication(), "<div/>", RenderingConstants.MARKUP_TYPE_HTML, null, null, null, null), listener)
        assertEquals(listOf("InvalidAdMarkup:Ad mark up is empty", "InvalidAdapterConfig:Context: INVALID_KEY"), events)
    }
}
