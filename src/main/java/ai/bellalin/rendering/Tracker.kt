/*
 * Pairs a tracking URL with the event that fires it. Only url and eventType are kept as
 * properties; trackerType, eventId and extras are taken by the constructor and not stored. The
 * secondary constructor fixes the type to URL ping.
 */
package ai.bellalin.rendering

/**
 * A tracking URL collected from an ad, with the event it is fired on. Only url and eventType are
 * read back.
 */
open class Tracker(
    trackerType: TrackerType?,
    val url: String?,
    eventId: Int,
    val eventType: EventType?,
    extras: Map<String, String>?
) {
    /**
     * A URL ping tracker.
     */
    constructor(url: String?, eventId: Int, eventType: EventType?, extras: Map<String, String>?) :
        this(TrackerType.TRACKER_TYPE_URL_PING, url, eventId, eventType, extras)

    /**
     * URL ping is the only tracker type.
     */
    enum class TrackerType {
        TRACKER_TYPE_URL_PING
    }

    /**
     * CompanionAd.getTrackersByType filters trackers by equality on these values.
     */
    enum class EventType {
        TRACKER_EVENT_TYPE_RENDER,
        TRACKER_EVENT_TYPE_ERROR,
        TRACKER_EVENT_TYPE_CLICK,
        TRACKER_EVENT_TYPE_COMPANION_CLICK,
        TRACKER_EVENT_TYPE_LOADED,
        TRACKER_EVENT_TYPE_CREATIVE_VIEW,
        TRACKER_EVENT_TYPE_PLAY,
        TRACKER_EVENT_TYPE_Q1,
        TRACKER_EVENT_TYPE_Q2,
        TRACKER_EVENT_TYPE_Q3,
        TRACKER_EVENT_TYPE_Q4,
        TRACKER_EVENT_TYPE_MUTE,
        TRACKER_EVENT_TYPE_UNMUTE,
        TRACKER_EVENT_TYPE_PAUSE,
        TRACKER_EVENT_TYPE_RESUME,
        TRACKER_EVENT_TYPE_OMID,
        TRACKER_EVENT_TYPE_MOAT,
        TRACKER_EVENT_VIEWABLE,
        TRACKER_EVENT_NOT_VIEWABLE,
        TRACKER_EVENT_VIEW_UNDETERMINED,
        TRACKER_EVENT_OMID_VERIFICATION_NOT_EXECUTED
    }
}
