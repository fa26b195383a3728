package ai.bellalin.rendering

import android.view.View

/**
 * Mutable per-ad holder. metaInfo stays null and mediaType stays DISPLAY until set.
 */
open class RenderingState {

    public var obstructions: ArrayList<ObstructionView> = arrayListOf()

    public var verificationResources: ArrayList<MeasurementResource> = arrayListOf()

    public var metaInfo: VastProperties2? = null

    //ad view which needs to be rendered
    public var adView: View? = null

    //this variable keep a check on weather adview has been attached to display or not
    public var attached: Boolean = false

    //type of media for rendering: display/video
    public var mediaType : MediaType = MediaType.DISPLAY

    public enum class MediaType {
        DISPLAY, VIDEO
    }

}
