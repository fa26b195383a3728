/*
 * Checks that initOnAdLoad activates the Open Measurement SDK, and that the adapter reports itself
 * as integrated and answers both version queries.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import org.robolectric.RuntimeEnvironment
import com.iab.omid.library.mesonai.Omid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BellalinSDKAdapterTest {

    @Test
    fun initOnAdLoadActivatesTheOmSdkAndTheVersionsAnswer() {
        // Omid.reset clears any activation left by earlier tests, so isActive afterwards shows
        // that this call did the activation.
        Omid.reset()
        val adapter = BellalinSDKAdapter()

        assertNull(adapter.initOnAdLoad(AdapterSdkConfiguration(RuntimeEnvironment.getApplication())))

        assertTrue(Omid.isActive())
        assertTrue(adapter.isNetworkSDKIntegrated())
        // The adapter version is a fixed string; the network SDK version only needs to be
        // non-empty.
        assertEquals("1.0.0-beta33", adapter.getAdapterVersion())
        assertTrue(adapter.getNetworkSDKVersion().isNotEmpty())
    }
}
