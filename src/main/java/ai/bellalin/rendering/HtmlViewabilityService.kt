package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger

class HtmlViewabilityService(
    omsdkViewability: OmsdkSession
) : ViewabilityServiceProvider() {

    /**
     * A failed session start is only logged, so it does not abort construction.
     */
    init {
        try {
            startViewability(omsdkViewability)
        } catch (e: Exception) {
            Logger.iLog(getTag(), e.message ?: "Error while creating ad session")
        }
    }

    override fun getTag(): String = HtmlViewabilityService::class.java.simpleName

    override fun startViewability(omsdkViewability: RenderingState) {
        // The session tracker has to be chosen before the base class starts the session.
        viewabilitySession = when (omsdkViewability.mediaType) {
            RenderingState.MediaType.DISPLAY -> DisplaySessionTracker()
            RenderingState.MediaType.VIDEO -> VideoSessionTracker()
        }
        super.startViewability(omsdkViewability)
    }
}
