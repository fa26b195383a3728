/*
 * Callbacks for a video's playback lifecycle: start, pause, resume and completion.
 */
package ai.bellalin.rendering

interface VideoStateListener {
    fun onVideoStarted()
    fun onVideoPaused()
    fun onVideoResumed()
    fun onVideoCompleted()
}
