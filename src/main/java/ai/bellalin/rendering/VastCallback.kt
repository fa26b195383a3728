/*
 * Receives one VAST result on the UI thread: success, response or error text.
 */
package ai.bellalin.rendering

import androidx.annotation.UiThread

internal interface VastCallback {
    @UiThread
    fun onVastResult(success: Boolean, vastResponse: VastResponse?, vastError: String?)
}
