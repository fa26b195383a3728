/*
 * Callbacks a video player makes for completion, pause, errors, and size and volume changes.
 */
package ai.bellalin.rendering

interface VideoPlayerListener {
    fun onVideoCompleted()
    fun onVideoPaused()
    fun onVideoError(errorCode: Int, message: String)
    fun onSizeChanged(width: Int, height: Int)
    fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int)
    fun onVolumeChanged(volume: Float)
}
