/*
 * Starts a viewability session for native rendering as soon as it is built, picking a display or
 * video session from the media type before the base class starts it. Any exception during
 * construction is logged and not rethrown.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger

class NativeViewabilityService(omsdkViewability: NativeRenderingState) : ViewabilityServiceProvider() {
    init {
        try {
            startViewability(omsdkViewability)
        } catch (e: Exception) {
            Logger.iLog(tag, "Error while creating instance ${e.message}")
        }
    }

    override val tag: String get() = NativeViewabilityService::class.java.simpleName

    override fun startViewability(omsdkViewability: RenderingState) {
        viewabilitySession = when (omsdkViewability.mediaType) {
            RenderingState.MediaType.DISPLAY -> {
                NativeDisplayViewability()
            }
            RenderingState.MediaType.VIDEO -> {
                VideoViewability()
            }
        }
        super.startViewability(omsdkViewability)
    }
}
