/*
 * Checks how OmidUtils loads, stores and ages the OM script. It uses a static in-memory cache and
 * values in the OMID_INFO shared preferences, with timestamps compared against
 * SystemClock.elapsedRealtime. setUp clears the static cache and moves the clock an hour ahead, so
 * saved timestamps are well above zero.
 */
package ai.bellalin.rendering

import android.content.Context
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OmidUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // cachedOmidJs is static, so without this reset one test's script would carry into the
        // next.
        OmidUtils.cachedOmidJs = null
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    @Test
    fun theScriptComesFromTheCacheElseTheStoredOneElseTheBundledAsset() {
        OmidUtils(context).loadOmidJs()
        // With no cache and nothing stored, the bundled asset is loaded.
        assertEquals(context.assets.open("omsdk-v1.js").bufferedReader().use { it.readText() }, OmidUtils.cachedOmidJs)

        OmidUtils(context).saveOmidJs("stored script")
        OmidUtils.cachedOmidJs = null
        OmidUtils(context).loadOmidJs()
        assertEquals("stored script", OmidUtils.cachedOmidJs)

        // Once cached, the store is not read again.
        context.getSharedPreferences("OMID_INFO", Context.MODE_PRIVATE).edit().putString("OMID_JS", "newer").commit()
        OmidUtils(context).loadOmidJs()
        assertEquals("stored script", OmidUtils.cachedOmidJs)
    }

    @Test
    fun theScriptExpiresWhenOlderThanTheExpiryTime() {
        val utils = OmidUtils(context)
        utils.saveOmidJs("script")
        // Saving the script also stamps the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime(), utils.getLastUpdatedTs())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        // Exactly 1000 ms old is not expired but 1001 ms is, so the limit itself still counts as
        // fresh.
        assertFalse(utils.isExpired(1000))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertTrue(utils.isExpired(1000))

        // A time ahead of the clock was stored before a reboot: it counts as 0.
        utils.saveLastUpdatedTs(SystemClock.elapsedRealtime() + 5000)
        // A stamp 5 s in the future is read as 0, so the script expires; with 0 the age equals the
        // clock, so a limit equal to the clock is not exceeded.
        assertTrue(utils.isExpired(1000))
        assertEquals(0L, utils.getLastUpdatedTs())
        assertFalse(utils.isExpired(SystemClock.elapsedRealtime()))
    }

    @Test
    fun aRetryIsBlockedForMaxRetriesMinutesAfterTheLastAttempt() {
        val utils = OmidUtils(context)
        assertFalse(utils.isRetryBlocked())

        utils.saveLastAttemptedTs(SystemClock.elapsedRealtime())
        assertTrue(utils.isRetryBlocked())
        // The default maxRetries is 3: blocked for 3 minutes, inclusive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        assertTrue(utils.isRetryBlocked())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // One millisecond past 3 minutes, retries are allowed again.
        assertFalse(utils.isRetryBlocked())

        utils.saveLastAttemptedTs(SystemClock.elapsedRealtime() + 5000)
        // A future attempt stamp also reads as 0, so nothing is blocked.
        assertFalse(utils.isRetryBlocked())
        assertEquals(0L, utils.getLastAttemptedTs())
    }
}
