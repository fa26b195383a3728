package ai.bellalin.rendering

import ai.bellalin.core.AdSettings
import androidx.annotation.VisibleForTesting
import java.util.concurrent.TimeUnit

/**
 * Parsed VAST ad data. It starts with errorCode NO_ERROR, and hasError reports any other value.
 */
class VastResponse : VastAdData {
    companion object {
        val TAG: String = VastResponse::class.simpleName!!
    }

    var adTitle: String? = null
    var adId: String? = null
    var adSystem: String? = null
    var sequence = 0
    var bitrate = 0
    var description: String? = null
    var advertiser: String? = null
    override var clickThroughUrl : String? = null
    var universalAdId: String? = null
    override val trackers: ArrayList<Tracker> = ArrayList()
    override val mediaFiles: MutableList<MediaFile> = ArrayList()
    override val companions: MutableList<CompanionAd> = ArrayList()
    override val icons: MutableList<CompanionAd> = ArrayList()
    var vastDuration : String? = null
    override var companionAd: CompanionAd? = null
    var extension: VideoProgressTracker? = null
    var errorCode: VastError = VastError.NO_ERROR

    override val vastExtension: VideoProgressTracker? get() {
        return extension
    }

    override val duration : Long get() {
        return getVideoDuration()
    }

    private var optimalMediaFile: MediaFile? = null
    /**
     * Throws until setSelectedMediaFile has run. selectOptimalMediaFile only sets it when
     * mediaFiles is non-empty.
     */
    override val selectedMediaFile: MediaFile get() {
        return optimalMediaFile!!
    }

    private var currentMediaUrl: String? = null
    override val mediaUrl: String? get() {
        return currentMediaUrl
    }

    /**
     * Sets the file and its URL together. setMediaUrl can later replace only the URL.
     */
    fun setSelectedMediaFile(optimalVideoFile: MediaFile) {
        optimalMediaFile = optimalVideoFile
        currentMediaUrl = optimalVideoFile.url
    }

    /**
     * Converts "HH:MM:SS" or "HH:MM:SS.fff" to milliseconds, e.g. "00:01:30.500" gives 90,000 +
     * 500 = 90,500. A null vastDuration or missing fields give 0. Non-numeric parts throw, because
     * only missing indexes are caught.
     */
    fun getVideoDuration(): Long {
        var duration: Long = 0
        val durationText = vastDuration
        if (durationText != null) {
            var hour: Long
            var min: Long
            var sec: Long
            // The dot decides which format is parsed. The digits after it are added as a raw
            // millisecond count.
            if (durationText.contains('.')) {
                val split = durationText.split(":").toTypedArray()
                try {
                    val secondsAndMillis = split[2].split(".").toTypedArray()
                    hour = TimeUnit.HOURS.toMillis(split[0].toLong())
                    min = TimeUnit.MINUTES.toMillis(split[1].toLong())
                    sec = TimeUnit.SECONDS.toMillis(secondsAndMillis[0].toLong())
                    duration = (hour + min + sec) + secondsAndMillis[1].toLong()
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // If the vast response is broken and the delimiter isn't matching then we return 0
                    return 0
                }
            } else {
                val split = durationText.split(":").toTypedArray()
                try {
                    hour = TimeUnit.HOURS.toMillis(split[0].toLong())
                    min = TimeUnit.MINUTES.toMillis(split[1].toLong())
                    sec = TimeUnit.SECONDS.toMillis(split[2].toLong())
                    duration = hour + min + sec
                } catch (e: ArrayIndexOutOfBoundsException) {
                    return 0
                }
            }
        }
        return duration
    }

    fun hasError() : Boolean {
        return VastError.NO_ERROR != errorCode
    }

    fun addMediaFile(vastMediaFile: MediaFile) {
        mediaFiles.add(vastMediaFile)
    }

    fun addTracker(tracker: Tracker) {
        trackers.add(tracker)
    }

    fun addCompanion(companion: CompanionAd) {
        companions.add(companion)
    }

    /**
     * Keeps the narrowest file wider than the screen and the widest file narrower than it. With a
     * 1080 screen and widths 720, 1280 and 1920, those are 1280 and 720. The orientation branch
     * decides which one wins.
     */
    override suspend fun selectOptimalMediaFile() {
        // Media file widths are pixels, and screenSize() is in dp.
        val screenW: Int = AdSettings.toPixels(AdSettings.screenSize().width)
        val orientation = AdSettings.currentOrientation()
        var belowTargetVal = 0
        var aboveTargetVal = Int.MAX_VALUE
        var belowTarget = -1
        var aboveTarget = -1

        // With no media files nothing is selected, so selectedMediaFile still throws and mediaUrl
        // stays null.
        if (mediaFiles.isNotEmpty()) {
            val len = mediaFiles.size
            for (i in 0 until len) {
                val videoFile = mediaFiles[i]
                val curWidth = videoFile.width
                val diff = screenW - curWidth
                // A width equal to the screen gives diff 0 and joins neither group, so it is only
                // chosen through the index-0 fallback.
                if (diff < 0) {
                    // Video width greater than device screen width, will need to scale down
                    if (aboveTargetVal > curWidth) {
                        aboveTarget = i
                        aboveTargetVal = curWidth
                    }
                } else if (diff > 0) {
                    // At least a single video smaller than device width, try to get the largest video width of those
                    if (belowTargetVal < curWidth) {
                        belowTargetVal = curWidth
                        belowTarget = i
                    }
                }
            }
            if (orientation == AdSettings.OrientationMode.PORTRAIT.value) {
                // in-portrait
                if (aboveTarget >= 0) {
                    // We have a video bigger than device width select it right away
                    setSelectedMediaFile(mediaFiles[aboveTarget])
                } else if (belowTarget >= 0) {
                    // All videos are smaller than device, get largest of those
                    setSelectedMediaFile(mediaFiles[belowTarget])
                } else {
                    // We did not find any matching video file, pick the first one
                    setSelectedMediaFile(mediaFiles[0])
                }
            } else {
                // in landscape
                if (belowTarget >= 0) {
                    // Choose the largest video file from smaller than device width category
                    setSelectedMediaFile(mediaFiles[belowTarget])
                } else if (aboveTarget >= 0) {
                    // Choose the smallest video file from bigger than device width category
                    setSelectedMediaFile(mediaFiles[aboveTarget])
                } else {
                    // We did not find any matching video file, pick the first one
                    setSelectedMediaFile(mediaFiles[0])
                }
            }
        }
    }

    fun addIcon(iconEntity: CompanionAd) {
        icons.add(iconEntity)
    }

    /**
     * Compares list sizes and a few fields only, not the list contents.
     */
    @VisibleForTesting
    fun isSameAs(vastResponse: VastResponse): Boolean {
        return (mediaFiles.size == vastResponse.mediaFiles.size
                && trackers.size == vastResponse.trackers.size && companions.size == vastResponse.companions.size
                && clickThroughUrl == vastResponse.clickThroughUrl
                && vastDuration == vastResponse.vastDuration && errorCode == vastResponse.errorCode)
    }

    /**
     * Ignored until a media file has been selected, so the URL cannot be set before selection.
     */
    override fun setMediaUrl(mediaUrlToPlay: String) {
        if (currentMediaUrl != null) {
            currentMediaUrl = mediaUrlToPlay
        }
    }
}
