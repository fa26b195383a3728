/*
 * Holds one media file's attributes; sizeInMiB starts at 0.0 and is mutable.
 */
package ai.bellalin.rendering

class MediaFile(
    val width: Int,
    val url: String?,
    val delivery: String?,
    val type: String?,
    val bitrate: Int
) {
    var sizeInMiB = 0.0
}
