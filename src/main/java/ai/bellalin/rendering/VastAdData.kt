/*
 * Read-only view of a parsed VAST ad for playback: media files, trackers, companions, icons,
 * click-through and duration, plus the media file that selectOptimalMediaFile picks.
 */
package ai.bellalin.rendering

interface VastAdData {
    val mediaFiles: MutableList<MediaFile>?
    val trackers: ArrayList<Tracker>?
    val clickThroughUrl: String?
    suspend fun selectOptimalMediaFile()
    val mediaUrl: String?
    fun setMediaUrl(mediaUrlToPlay: String)
    val companions: MutableList<CompanionAd>?
    val icons: MutableList<CompanionAd>?
    var companionAd: CompanionAd?
    val selectedMediaFile: MediaFile?
    val vastExtension: VideoProgressTracker?
    val duration: Long
}
