package ai.bellalin.rendering

/**
 * Rendering view of a parsed VAST ad. mediaUrl stays null until selectOptimalMediaFile has picked
 * a file.
 */
interface VastAdData {
    val mediaFiles: MutableList<MediaFileEntity>?
    val trackers: ArrayList<Tracker>?
    val clickThroughUrl: String?
    suspend fun selectOptimalMediaFile()
    val mediaUrl: String?
    fun setMediaUrl(mediaUrlToPlay: String)
    val companions: MutableList<CompanionEntity>?
    val icons: MutableList<IconEntity>?
    var companionAd: CompanionEntity?
    val selectedMediaFile: MediaFileEntity?
    val vastExtension: VideoProgressTracker?
    val duration: Long
}
