// Stand-in for the host ad SDK's local broadcaster: sends the module's rendering and tracking
// events as broadcasts limited to the app's own package.
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.content.Intent

object LocalBroadcaster {
    private const val TAG = "LocalBroadcaster"

    /** Broadcast actions; the action string is the name. */
    enum class IntentActions {
        RENDERING_ACTION,
        TRACKING
    }

    /** Tracking events; the extra key is the name. */
    enum class TrackingEvent {
        LOAD,
        IMPRESSION,
        MEDIA_EVENT
    }

    /** Rendering events, sent by code. */
    enum class Event(val code: Int) {
        ERROR(1)
    }

    fun send(intent: Intent) {
        val context = AppContextHolder.currentContext()?.applicationContext
        if (context == null) {
            Logger.iLog(TAG, "No context to send ${intent.action}")
            return
        }
        context.sendBroadcast(intent.setPackage(context.packageName))
    }
}
