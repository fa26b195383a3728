/*
 * A RelativeLayout that the constructor fills with a full-size video view, a hidden centred
 * progress bar and a bottom-aligned video controller. findCachedView memoizes findViewById results
 * by id so that repeated lookups skip the view-tree search, and clearViewCache empties that map.
 */
package ai.bellalin.rendering

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

class VideoContainerView : RelativeLayout {
    private val TAG = VideoContainerView::class.java.simpleName

    /**
     * Only non-null results are stored, so an id that is not found is searched for again on every
     * call.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    private lateinit var mVideoView: VideoView
    private lateinit var mProgressBar: ProgressBar

    val videoView: VideoView
        get() = mVideoView

    fun clearViewCache() {
        viewCache.clear()
    }

    fun findCachedView(id: Int): View? {
        return viewCache[id]
            ?: findViewById<View?>(id)?.also {
                viewCache[id] = it
            }
    }

    constructor(context: Context) : super(context) {
        setupViews()
    }

    /**
     * initVideoView must come first, because initMediaController attaches the controller to
     * mVideoView and a lateinit field read before assignment throws.
     */
    fun setupViews() {
        initVideoView()
        initProgressBar()
        initMediaController()
    }

    private fun initProgressBar() {
        mProgressBar = ProgressBar(context)
        // The progress bar starts hidden, and this class never changes its visibility.
        mProgressBar.visibility = GONE
        val progressBarLayoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        progressBarLayoutParams.addRule(CENTER_IN_PARENT)
        addView(mProgressBar, progressBarLayoutParams)
    }

    private fun initMediaController() {
        val mediaController = VideoController(context)
        val layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE)
        mVideoView.mediaController = mediaController
        addView(mediaController, layoutParams)
    }

    private fun initVideoView() {
        mVideoView = VideoView(context)
        val videoLayoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        videoLayoutParams.addRule(CENTER_IN_PARENT)
        addView(mVideoView, videoLayoutParams)
    }
}
