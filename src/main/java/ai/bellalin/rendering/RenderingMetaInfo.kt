package ai.bellalin.rendering

import org.json.JSONObject

/**
 * What the host's ad configuration says about one ad: the API frameworks it may use (7 = OMID), its
 * viewability JSON and its content type (1 display, 2 video). All null when nothing is known.
 */
class RenderingMetaInfo(
    val allowedTypes: List<Int>? = null,
    val viewabilityInfo: JSONObject? = null,
    val contentType: Short? = null
)
