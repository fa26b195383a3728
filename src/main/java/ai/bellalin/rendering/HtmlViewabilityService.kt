/*
 * Starts a viewability session as soon as the service is built, choosing the session type from the
 * rendering state's media type.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger

class HtmlViewabilityService(
    omsdkViewability: RenderingState
) : ViewabilityServiceProvider() {

    init {
        try {
            // Any exception from starting is logged under this class's tag rather than thrown, so
            // construction still succeeds.
            startViewability(omsdkViewability)
        } catch (e: Exception) {
            Logger.iLog(tag, e.message ?: "Error while creating ad session")
        }
    }

    override val tag: String get() = HtmlViewabilityService::class.java.simpleName

    override fun startViewability(omsdkViewability: RenderingState) {
        viewabilitySession = when (omsdkViewability.mediaType) {
            RenderingState.MediaType.DISPLAY -> AdSessionStarter()
            RenderingState.MediaType.VIDEO -> VideoSessionTracker()
        }
        super.startViewability(omsdkViewability)
    }
}
