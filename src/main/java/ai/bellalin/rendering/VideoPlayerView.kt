/*
 * Plays one progressive video URL through ExoPlayer inside a StyledPlayerView and prefetches it
 * into a disk cache that all instances share. The init block builds the shared SimpleCache once,
 * then an HTTP upstream, a writable CacheDataSource for prefetching, a read-only cache factory for
 * playback, and finally the player. Callers set the URL with setDataSource, then either call
 * cacheVideo to prefetch, which reports readiness through onCacheProgress, or call attachPlayer
 * followed by prepare and play. Player events go to the VideoPlayerListener, and stopAndClear
 * detaches listeners and cancels pending caching work.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.prime.TaskPriority
import ai.bellalin.prime.TaskScheduler
import ai.bellalin.rendering.models.NativeVideoAsset
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.video.VideoSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The first instance creates the static cache objects and later instances reuse them; state for a
 * single video lives in instance fields.
 */
class VideoPlayerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : StyledPlayerView(context, attributeSet) {

    /**
     * Built last in init, so the cache and data source factories exist first; attachPlayer hands
     * it to the view.
     */
    private val player: ExoPlayer
    /**
     * Kept so that attachPlayer can remove the previous listener before adding a new one.
     */
    private var playerListener: Player.Listener? = null
    /**
     * A writable cache source, used only by startCacheDownload to prefetch into sharedCache.
     */
    private lateinit var mCacheDataSource: CacheDataSource
    private lateinit var defaultDataSourceFactory: DefaultDataSource.Factory
    private lateinit var mHttpDataSourceFactory: HttpDataSource.Factory
    /**
     * A read-only cache factory that createMediaSource uses for playback.
     */
    private lateinit var pCacheDataSourceFactory: DataSource.Factory
    /**
     * Set by setDataSource and parsed by both attachPlayer and startCacheDownload, so it must be
     * set before either is called.
     */
    private var dataSourceUrl: String? = null
    private var videoListener: VideoPlayerListener? = null
    /**
     * The playback state as VideoView records it, one of the STATE_ constants below; it starts at
     * STATE_IDLE. The player does not update it itself.
     */
    var currentState = STATE_IDLE
    private val cacheConfig: RenderConfig.Cache
    /**
     * Makes sure the fallback timer is scheduled at most once per view.
     */
    private var fallbackScheduled = false
    /**
     * Stops onPlayerReady from being reported twice, whichever of the two readiness paths reaches
     * it first.
     */
    private var cacheCompleted = false
    private val taskScheduler: TaskScheduler
    private var cacheListener: NativeVideoAsset.ReadyListener? = null
    /**
     * A main-thread scope that delivers readiness. Once stopAndClear cancels it, any later launch
     * in it does not run.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Held so that stopAndClear can cancel a prefetch that is in progress.
     */
    private var cacheWriter: CacheWriter? = null

    init {
        // Falls back to a default Cache config when the render config has none.
        cacheConfig = (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).cache ?: RenderConfig.Cache()
        taskScheduler = TaskScheduler()
        // initCache must run before createCacheFactory, because createCacheFactory reads
        // sharedCache and mHttpDataSourceFactory.
        initCache()
        createCacheFactory()
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this.context))
            .build()
    }

    private fun createCacheFactory() {
        // Playback reads from the shared cache and fetches misses over HTTP. With a null sink
        // factory the cache is read-only, so only the prefetch writes to it. After a cache error,
        // the cache is bypassed for the rest of that request.
        pCacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(sharedCache!!)
            .setUpstreamDataSourceFactory(mHttpDataSourceFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun createMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(pCacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun initCache() {
        // The evictor, database provider and cache are static and created only while still null,
        // since SimpleCache allows one instance per directory.
        if (cacheEvictor == null) {
            // cacheSize is in megabytes; for example, a cacheSize of 100 gives 104,857,600 bytes.
            val maxCacheSizeBytes = cacheConfig.cacheSize * 1024L * 1024L
            cacheEvictor = LeastRecentlyUsedCacheEvictor(maxCacheSizeBytes)
        }

        if (databaseProvider == null) {
            databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        }

        if (sharedCache == null) {
            // Uses the app's external cache directory when external storage is mounted, and the
            // internal one otherwise.
            val baseDir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                context.externalCacheDir
            } else {
                context.cacheDir
            }
            val cacheDir = File(baseDir, "bellalin-cache")
            sharedCache = SimpleCache(cacheDir, cacheEvictor!!, databaseProvider!!)
        }

        // Redirects between http and https are followed.
        mHttpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        defaultDataSourceFactory = DefaultDataSource.Factory(context, mHttpDataSourceFactory)

        // Built per instance over the shared cache; it writes what it reads into the cache.
        mCacheDataSource = CacheDataSource.Factory()
            .setCache(sharedCache!!)
            .setUpstreamDataSourceFactory(mHttpDataSourceFactory)
            .createDataSource()
    }

    /**
     * CacheWriter.cache runs on the calling thread and returns once the request is fully cached,
     * cancelled or failed. Failures, including a cancel from stopAndClear, are only logged.
     */
    private fun startCaching(dataSpec: DataSpec, dataSource: CacheDataSource, listener: CacheWriter.ProgressListener?) {
        try {
            cacheWriter = CacheWriter(
                dataSource,
                dataSpec,
                null,
                listener
            )
            cacheWriter?.cache()
        } catch (e: Exception) {
            Logger.iLog(TAG, e.message ?: "Error")
        }
    }

    /**
     * Caches the whole resource at dataSourceUrl and passes each progress step to onCacheProgress.
     * The duration argument is the video length used to turn the cached byte share into time.
     */
    fun startCacheDownload(duration: Long) {
        val uri = Uri.parse(dataSourceUrl)
        val dataSpec = DataSpec(uri)
        val listener = CacheWriter.ProgressListener { requestLength, bytesCached, newBytesCached ->
            onCacheProgress(duration, this, requestLength, bytesCached, newBytesCached)
        }
        startCaching(dataSpec, mCacheDataSource, listener)
    }

    fun setDataSource(url: String) {
        dataSourceUrl = url
    }

    /**
     * Stores the listener first so that onCacheProgress can reach it once enough has been cached.
     */
    internal fun cacheVideo(duration: Long, cacheListener: NativeVideoAsset.ReadyListener) {
        this.cacheListener = cacheListener
        startCacheDownload(duration)
    }

    fun isPlaying() = player.isPlaying

    fun play() {
        getPlayer()?.play()
    }

    fun pausePlayback() {
        getPlayer()?.pause()
    }

    fun setSurface(surface: Surface?) {
        getPlayer()?.setVideoSurface(surface)
    }

    fun clearSurface() {
        getPlayer()?.clearVideoSurface()
    }

    fun setAudioAttributes(audioAttributes: AudioAttributes) {
        // The true flag lets the player handle audio focus itself.
        player.setAudioAttributes(audioAttributes, true)
    }

    /**
     * Returns 0 while the view has no player attached; the getters below follow the same rule.
     */
    fun getDuration(): Long = getPlayer()?.duration ?: 0L

    fun getCurrentPosition(): Long = getPlayer()?.currentPosition ?: 0L

    fun getVolume(): Float = getPlayer()?.volume ?: 0F

    fun seekTo(position: Long) {
        getPlayer()?.seekTo(position)
    }

    fun setVolume(volume: Float) {
        getPlayer()?.volume = volume
    }

    /**
     * Releases the player only. stopAndClear does not release it, and this call does not cancel
     * caching.
     */
    fun release() {
        player.release()
    }

    fun stopAndClear() {
        // Clears the media and surface but leaves the player usable. Cancelling the scope also
        // drops any readiness callbacks still queued.
        player.clearMediaItems()
        player.clearVideoSurface()
        scope.cancel()
        cacheWriter?.cancel()
        videoListener = null
        cacheListener = null
    }

    fun prepare() {
        player.prepare()
    }

    fun setVideoListener(nativeVideoListener: VideoPlayerListener?) {
        videoListener = nativeVideoListener
    }

    /**
     * Loads dataSourceUrl into the player, paused at position 0, so prepare and play must still be
     * called.
     */
    fun attachPlayer() {
        val uri = Uri.parse(dataSourceUrl)
        player.setMediaSource(createMediaSource(uri))
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        setPlayer(player)
        getPlayer()?.setPlayWhenReady(false)
        getPlayer()?.seekTo(0, 0L)

        // Removing the old listener first stops repeated attachPlayer calls from delivering each
        // event more than once.
        playerListener?.let { getPlayer()?.removeListener(it) }
        playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Width and height fall back to 0 when the view has no player.
                        videoListener?.onSizeChanged(this@VideoPlayerView.getPlayer()?.videoSize?.width ?: 0, this@VideoPlayerView.getPlayer()?.videoSize?.height ?: 0)
                    }

                    Player.STATE_ENDED -> {
                        videoListener?.onVideoCompleted()
                    }

                    else -> {}
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                videoListener?.onVideoSizeChanged(videoSize.width, videoSize.height)
            }

            override fun onPlayerError(error: PlaybackException) {
                videoListener?.onVideoError(error.errorCode, error.message ?: "Error")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Fires on any stop, including buffering and the end of playback, not only on a
                // pause.
                if (!isPlaying) videoListener?.onVideoPaused()
            }

            override fun onVolumeChanged(volume: Float) {
                videoListener?.onVolumeChanged(volume)
            }
        }
        getPlayer()?.addListener(playerListener!!)
    }

    // Reports readiness once the cached part covers the configured duration; without a known length, a fallback timer does it.
    private fun onCacheProgress(duration: Long, view: VideoPlayerView, requestLength: Long, bytesCached: Long,
        newBytesCached: Long) {
        // With a known length, the cached byte share scales the duration. For example, 500,000 of
        // 2,000,000 bytes with a duration of 20,000 gives percent 5,000, which is then compared
        // with cacheDuration.
        if (requestLength > 0) {
            val percent = (bytesCached * 100.0 / requestLength) / 100 * duration
            // The check runs on the main thread, which is also where cacheCompleted is written.
            view.scope.launch {
                if (percent >= view.cacheConfig.cacheDuration && !view.cacheCompleted) {
                    view.cacheListener?.onPlayerReady()
                    view.cacheCompleted = true
                }
            }
        } else if (!view.fallbackScheduled) {
            view.taskScheduler.schedule(TaskPriority.FALLBACK, view.cacheConfig.fallbackTimer) {
                // Once stopAndClear has cancelled the scope, this launch does not run its block,
                // so a late timer never reaches the listener. Readiness already reported by the
                // cached share is not reported again.
                view.scope.launch {
                    if (!view.cacheCompleted) view.cacheListener?.onPlayerReady()
                    view.cacheCompleted = true
                }
            }
            // Set right after scheduling, so later progress calls without a length do not add more
            // timers.
            view.fallbackScheduled = true
        }
    }

    companion object {
        /**
         * Shared by every instance in the process; initCache fills them in once.
         */
        var sharedCache: SimpleCache? = null
        var cacheEvictor: LeastRecentlyUsedCacheEvictor? = null
        var databaseProvider: StandaloneDatabaseProvider? = null
        val TAG: String = VideoPlayerView::class.simpleName!!
        /**
         * Values for currentState.
         */
        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_COMPLETED = 5
    }
}
