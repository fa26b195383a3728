/*
 * Models one companion creative as a fixed width and height, an optional click-through URL and
 * label, and ordered lists of creative resources, trackers and fallback images. Callers fill it
 * with addResource and addTracker. They read it back through getResourcesByType and
 * getTrackersByType, which copy the matches into a new list. Each CreativeResource tags its
 * content with one Byte code from the CreativeType constants and serializes itself to JSON in
 * toString.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * This is a companion creative of a fixed size. Resources, trackers and fallback images keep their
 * insertion order.
 */
class CompanionAd(
    val width: Int,
    val height: Int,
    var clickThroughUrl: String?
) {
    /**
     * Public and mutable, so callers may also change it directly; addResource only appends.
     */
    val resources = mutableListOf<CreativeResource>()
    /**
     * Private, so trackers are reached only through addTracker and getTrackersByType.
     */
    private val trackers = mutableListOf<Tracker>()
    var label: String? = null
    /**
     * Starts empty and may be replaced as a whole, since it is a var.
     */
    var fallbackImages: MutableList<IconFallbackImage> = emptyList<IconFallbackImage>().toMutableList()

    companion object CompanionAdCompanion {
        private val tag = CompanionAd::class.simpleName!!
    }

    class CreativeResource(var type: Byte, var content: String) {
        override fun toString(): String {
            var result = ""
            // If serialization fails, the error is logged and an empty string is returned.
            try {
                val json = JSONObject()
                // For type HTML (2) and content "a.png" the JSON holds type "html" and content
                // "a.png".
                json.put("type", getTypeName(type))
                json.put("content", content)
                result = json.toString()
            } catch (e: JSONException) {
                Logger.iLog(tag, "Error serializing resource: ${e.message}")
            }
            return result
        }

        fun getTypeName(type: Byte): String {
            // Any value outside the CreativeType constants, including UNKNOWN, is named "unknown".
            return when (type) {
                CreativeType.STATIC -> "static"
                CreativeType.HTML -> "html"
                CreativeType.IFRAME -> "iframe"
                else -> "unknown"
            }
        }

        /**
         * This is a source-only holder for the Byte codes used in CreativeResource.type.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class CreativeType {
            companion object {
                const val UNKNOWN: Byte = 0
                const val STATIC: Byte = 1
                const val HTML: Byte = 2
                const val IFRAME: Byte = 3
            }
        }
    }

    /**
     * Returns a new list, so changing it leaves resources untouched. The list is empty when
     * nothing matches.
     */
    fun getResourcesByType(creativeType: Byte): List<CreativeResource> {
        val filteredResource = mutableListOf<CreativeResource>()
        for (resource in resources) {
            // Compares Byte codes: with resources STATIC, HTML, STATIC, asking for STATIC returns
            // the first and third, in that order.
            if (resource.type == creativeType) {
                filteredResource.add(resource)
            }
        }
        return filteredResource
    }

    fun addResource(resource: CreativeResource) {
        resources.add(resource)
    }

    fun getTrackersByType(trackerEventType: Tracker.EventType?): List<Tracker> {
        val result = mutableListOf<Tracker>()
        for (tracker in trackers) {
            val eventType = tracker.eventType
            // A tracker with no event type never matches, even when null is requested.
            if (eventType != null && eventType == trackerEventType) {
                result.add(tracker)
            }
        }
        return result
    }

    fun addTracker(tracker: Tracker) {
        trackers.add(tracker)
    }

}
