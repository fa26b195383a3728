/*
 * Parses expand properties from a JSON string and stores them on the render view, but reports an
 * error instead when the ad is already expanded.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import org.json.JSONObject

internal class ExpandPropertiesParser(
    private val renderView: BellalinRenderView,
    private val json: String
) {
    operator fun invoke() {
        if (renderView.mStateMachine.current() === BellalinRenderView.AdState.EXPANDED) {
            renderView.jsBridge.reportError("setExpandProperties can't be called on an already expanded ad.",
                "setExpandProperties")
            return
        }
        val properties = ExpandProperties.getConvertor.convert(JSONObject(json),ExpandProperties::class.java)
        // A null or invalid result is ignored, so the previously stored properties stay in use.
        if (properties != null && properties.isValid()) {
            renderView.mExpandProperties = properties
        }
    }
}
