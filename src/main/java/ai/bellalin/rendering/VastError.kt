/*
 * Lists the VAST error codes this SDK can report, each with its number and text. The hundreds
 * follow the IAB groups: 1xx for XML, 3xx for wrappers, 4xx for linear media, 6xx for companions
 * and 9xx for undefined.
 */
package ai.bellalin.rendering

/**
 * VAST error codes as defined by the IAB. The code fills the [ERRORCODE] macro of error trackers.
 */
enum class VastError(val code: Int, val message: String) {
    /**
     * Code 0 stands for no error rather than a VAST failure.
     */
    NO_ERROR(0, "No error"),
    XML_PARSING_ERROR(100, "XML parsing error"),
    SCHEMA_VALIDATION_ERROR(101, "VAST schema validation error"),
    GENERAL_WRAPPER_ERROR(300, "General Wrapper error"),
    VAST_URI_NETWORK_ERROR(301, "Timeout or failure of VAST URI provided in Wrapper element"),
    WRAPPER_MAX_LIMIT_EXCEEDED(302, "Wrapper limit reached"),
    WRAPPER_NO_AD(303, "No VAST response after one or more Wrappers"),
    LINEAR_MEDIA_FILE_NOT_FOUND(401, "File not found. Unable to find Linear/MediaFile from URI"),
    NO_SUPPORTED_MEDIA(403, "Couldn't find MediaFile that is supported by this video player"),
    MEDIA_PLAY_ERROR(405, "Problem displaying MediaFile"),
    GENERAL_COMPANION_ERROR(600, "General CompanionAds error"),
    NO_BEST_FIT_COMPANION(601, "Unable to display Companion because creative dimensions do not fit within Companion display area"),
    MISSING_SUPPORTED_TYPE_COMPANION(604, "Couldn't find Companion resource with supported type"),
    UNDEFINED_ERROR(900, "Undefined Error")
}
