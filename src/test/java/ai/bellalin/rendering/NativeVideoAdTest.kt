/*
 * Drives a native VAST video ad from render to companion under Robolectric. A LocalHttpServer
 * serves the VAST documents and media and records every tracking ping. NativeVideoAd renders the
 * ad and binds it into a media view. FakePlayback then swaps the view's ExoPlayer for a proxy, so
 * the test itself decides readiness, position, pauses and the end of playback. Each test calls
 * startPlayback first and then advances the fake player and the paused main looper by hand. It
 * then checks the order of listener calls and the exact count of each ping the server saw.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.core.AppContextHolder
import ai.bellalin.testutil.LocalHttpServer
import ai.bellalin.testutil.waitUntil
import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NativeVideoAdTest {

    /**
     * Every URL in the generated VAST points at this server, so hits on /t/ paths are the tracking
     * pings that the assertions count.
     */
    private val server = LocalHttpServer()

    @After
    fun tearDown() {
        server.close()
        // The video cache is shared by all players; the next test has a new data directory.
        VideoPlayerView.sharedCache?.release()
        // Both static fields are cleared after the release, so no later test can reach the
        // released cache.
        VideoPlayerView.sharedCache = null
        VideoPlayerView.databaseProvider = null
    }

    /**
     * Tracking URL for a short name; for example, t("q1") gives the server's /t/q1, which
     * awaitHits and count match later.
     */
    private fun t(name: String) = server.url("/t/$name")

    /**
     * Maps VAST tracking event names to short path names; the values also list pings that the
     * first test expects exactly once.
     */
    private val events = mapOf("firstQuartile" to "q1", "midpoint" to "q2", "thirdQuartile" to "q3", "complete" to "q4",
        "pause" to "pause", "resume" to "resume", "mute" to "mute", "unmute" to "unmute")

    /**
     * Builds an InLine VAST with a 30 s linear creative and its error and impression trackers. It
     * adds the event trackers above, a 5 s progress tracker and a second mute tracker carrying
     * [TIMESTAMP]. It also has click URLs, one progressive media file of mediaType and a 300x250
     * image companion; any mediaType other than video/mp4 makes the media unusable.
     */
    private fun inlineXml(mediaType: String = "video/mp4") = """<VAST version="3.0"><Ad id="1"><InLine>
        <Error>${t("error")}?code=[ERRORCODE]</Error><Impression>${t("impression")}</Impression>
        <Creatives><Creative><Linear><Duration>00:00:30</Duration>
          <TrackingEvents><Tracking event="start">${t("start")}?inventory=[INVENTORYSTATE]</Tracking>
            ${events.entries.joinToString("") { """<Tracking event="${it.key}">${t(it.value)}</Tracking>""" }}
            <Tracking event="progress" offset="00:00:05">${t("progress")}</Tracking>
            <Tracking event="mute">${t("mute-time")}?ts=[TIMESTAMP]</Tracking></TrackingEvents>
          <VideoClicks><ClickThrough>${server.url("/landing")}</ClickThrough><ClickTracking>${t("click")}</ClickTracking></VideoClicks>
          <MediaFiles><MediaFile delivery="progressive" type="$mediaType" width="640">${server.url("/video.mp4")}</MediaFile></MediaFiles>
        </Linear></Creative>
        <Creative><CompanionAds><Companion width="300" height="250">
          <StaticResource creativeType="image/png">${server.url("/companion.png")}</StaticResource>
          <TrackingEvents><Tracking event="creativeView">${t("companion-view")}</Tracking></TrackingEvents>
          <CompanionClickThrough>${server.url("/companion-landing")}</CompanionClickThrough>
          <CompanionClickTracking>${t("companion-click")}</CompanionClickTracking>
        </Companion></CompanionAds></Creative></Creatives>
        </InLine></Ad></VAST>"""

    /** A Wrapper with its own impression, error, start and click trackers (and no Duration or media). */
    private fun wrapperXml(adTagUri: String) = """<VAST version="3.0"><Ad id="w"><Wrapper>
        <VASTAdTagURI><![CDATA[$adTagUri]]></VASTAdTagURI>
        <Error>${t("w-error")}?code=[ERRORCODE]</Error><Impression>${t("w-impression")}</Impression>
        <Creatives><Creative><Linear>
          <TrackingEvents><Tracking event="start">${t("w-start")}</Tracking></TrackingEvents>
          <VideoClicks><ClickTracking>${t("w-click")}</ClickTracking></VideoClicks>
        </Linear></Creative></Creatives>
        </Wrapper></Ad></VAST>"""

    /** A native ad with VAST video media, rendered and bound into a media view of the given size. */
    private inner class NativeVideoAd(vastXml: String, width: Int, height: Int, muted: Boolean = true) {
        /**
         * Copy-on-write, so waitUntil can read the list while callbacks append to it.
         */
        val calls: MutableList<String> = CopyOnWriteArrayList()
        /**
         * The set-up Activity gives the views a window, and its shadow later reports the
         * activities started by clicks.
         */
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val media = BellalinMediaView(activity).apply { id = View.generateViewId() }
        val container = BellalinNativeAdContainer(activity).apply {
            mediaViewId = media.id
            // The width and height given to the helper set the player size, which decides whether
            // the companion fits.
            addView(media, FrameLayout.LayoutParams(width, height))
        }

        init {
            activity.setContentView(container)
            AppContextHolder.init(activity)
            // The app's merged manifest registers Picasso's provider on a device.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            // Each callback appends a label, so tests compare the exact order of load, playback,
            // quartile and click events; a quartile records its enum name, such as Q1.
            val adapter = NativeAdAdapter(activity, object : AdListener<NativeAdAdapter>() {
                override fun onAdLoadSucceeded(ad: NativeAdAdapter) { calls += "loaded" }
                override fun onAdLoadFailed(ad: NativeAdAdapter, status: String) { calls += "failed $status" }
                override fun onAdClicked(ad: NativeAdAdapter, params: Map<Any, Any>) { calls += "clicked" }
                override fun onVideoQuartileCompleted(ad: NativeAdAdapter, q: VideoView.Quartile) { calls += "$q" }
            }, object : VideoStateListener {
                override fun onVideoStarted() { calls += "started" }
                override fun onVideoPaused() { calls += "paused" }
                override fun onVideoResumed() { calls += "resumed" }
                override fun onVideoCompleted() { calls += "completed" }
            })
            // Autoplay is always on here, so playback begins without a play tap; muting follows
            // the muted argument.
            val controls = JSONObject().put("muteByDefault", muted).put("autoPlay", true)
            val content = JSONObject().put("vastXml", vastXml).put("videoPlayerControls", controls)
            // The response nests the VAST XML and the player controls under media.content; render
            // parses it, and bindContainer puts the video into the media view.
            val response = JSONObject().put("media", JSONObject().put("type", 2).put("content", content))
            adapter.render(RenderingConstants.MARKUP_TYPE_NATIVE, response.toString(), RenderingMetaInfo())
            adapter.bindContainer(container)
        }

        /**
         * While the video plays, the media view's first child is the VideoContainerView; after
         * completion the first test finds an ImageView there instead.
         */
        val videoView: VideoView get() = (media.getChildAt(0) as VideoContainerView).videoView

        /**
         * The texture appears first (the usual order), the VAST resolves, the media is cached and
         * the player prepared; then the player reports its size and readiness.
         */
        fun startPlayback(): FakePlayback {
            val videoView = videoView
            // The surface callback is invoked directly with a dummy SurfaceTexture, so the surface
            // exists before any player; the first test later checks that it reached the player.
            videoView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
            // mMediaPlayer is only awaited here, once the VAST and any wrapper chain has resolved;
            // the message prints the calls, so a load failure shows its status.
            waitUntil({ "VAST resolved, calls $calls" }) { videoView.mMediaPlayer != null }
            // Wrapped at once, so the later prepare call goes through the proxy and sets prepared.
            val player = FakePlayback(videoView.mMediaPlayer!!)
            // Each poll advances the main looper 100 ms, so work posted there can run, including
            // the fallback readiness timer in the second test.
            waitUntil({ "media cached and player prepared" }) { idleFor(100); player.prepared }
            // Reporting the size and then STATE_READY copies what ExoPlayer reports after a real
            // prepare; load success and autoplay are expected to follow.
            player.listener.onVideoSizeChanged(VideoSize(640, 360))
            player.listener.onPlaybackStateChanged(Player.STATE_READY)
            return player
        }
    }

    /**
     * Robolectric decodes no video, so the ExoPlayer of a VideoPlayerView is wrapped: its playback
     * (prepare, play, pause, position, duration, volume, surface, size) is played here, and its
     * Player.Listener is called as ExoPlayer would call it; every other call reaches the real player.
     */
    class FakePlayback(private val view: VideoPlayerView) : InvocationHandler {
        /**
         * The private player field is read once for the real ExoPlayer and then overwritten with
         * the proxy.
         */
        private val field = VideoPlayerView::class.java.getDeclaredField("player").apply { isAccessible = true }
        private val real = field.get(view) as ExoPlayer
        var prepared = false
        var playing = false
        /**
         * Milliseconds returned by getCurrentPosition; tests set it to move the video through its
         * quartiles.
         */
        var position = 0L
        /**
         * Starts at 1; setVolume stores what the view asks for, so 0 means muted.
         */
        var volume = 1f
        var surface: Any? = null

        init {
            // A dynamic proxy implementing ExoPlayer sends every call on the view's player through
            // invoke.
            field.set(view, Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java), this))
        }

        /**
         * Read from the view on each access, so tests call the listener object the view itself
         * holds.
         */
        val listener: Player.Listener
            get() = VideoPlayerView::class.java.getDeclaredField("playerListener")
                .apply { isAccessible = true }.get(view) as Player.Listener

        /**
         * Playback queries are answered from the fields, and play or pause also fires
         * onIsPlayingChanged. Duration is fixed at 30 000 ms to match the VAST Duration. Any other
         * method is forwarded to the real player, with a null argument array passed as no
         * arguments.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "prepare" -> { prepared = true; null }
            "play", "pause" -> { playing = method.name == "play"; listener.onIsPlayingChanged(playing); null }
            "isPlaying" -> playing
            "getCurrentPosition" -> position
            "getDuration" -> 30_000L
            "getVolume" -> volume
            "setVolume" -> { volume = args!![0] as Float; null }
            "setVideoSurface" -> { surface = args!![0]; null }
            "getVideoSize" -> VideoSize(640, 360)
            else -> method.invoke(real, *(args ?: emptyArray()))
        }
    }

    /**
     * Advances Robolectric's paused main looper by ms and runs the tasks that fall due in that
     * span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun wrappedVastVideoLoadsPlaysIsTrackedAndEndsOnItsCompanion() {
        // 64 KiB of zero bytes as the media; it is never decoded, because playback is faked.
        server.serve("/video.mp4", ByteArray(64 * 1024))
        server.serve("/inline.xml", inlineXml())
        // The wrapper points at the inline document, so trackers from both levels must fire.
        val ad = NativeVideoAd(wrapperXml(server.url("/inline.xml")), 640, 360)

        val player = ad.startPlayback()

        // Loaded once ready; the early surface reached the player and muted autoplay started.
        assertEquals(listOf("loaded", "started"), ad.calls)
        assertNotNull(player.surface)
        assertTrue(player.playing)
        assertEquals(0f, player.volume)
        // The inventory value follows muting: muted autoplay sends mautoplayed here, and the
        // unmuted player of the next test sends autoplayed.
        server.awaitHits("/t/start?inventory=mautoplayed", "/t/w-start")

        // Of the 30 s, 8, 16 and 23 s pass the 5 s progress offset and 25%, 50% and 75%; each 1 s
        // idle lets the posted checks read the new position.
        for (position in listOf(8_000L, 16_000L, 23_000L)) {
            player.position = position
            idleFor(1_000)
        }
        server.awaitHits("/t/impression", "/t/w-impression", "/t/progress", "/t/q1", "/t/q2", "/t/q3")

        // The control bar reads play, progress, mute from left to right.
        val controller = ad.videoView.mediaController!!
        // Returns the id that a view's left edge is constrained to, so the comparison checks the
        // chain play, progress, mute.
        val chained = { v: View -> (v.layoutParams as ConstraintLayout.LayoutParams).leftToRight }
        assertEquals(listOf(controller.getPlayButton()!!.id, controller.getProgressBar()!!.id),
            listOf(chained(controller.getProgressBar()!!), chained(controller.getMuteButton()!!)))
        // The first tap unmutes, taking the volume from 0 to 1; the second tap, which mutes again,
        // waits until the clock is 500 to 599 ms into a second.
        controller.getMuteButton()!!.performClick()
        assertEquals(1f, player.volume)
        // [TIMESTAMP] ends in milliseconds: muted half a second into a second, the ping says .5xx.
        while (System.currentTimeMillis() % 1000 !in 500L..599L) Thread.sleep(1)
        controller.getMuteButton()!!.performClick()
        assertEquals(0f, player.volume)
        // Playback is running, so the play button pauses it.
        controller.getPlayButton()!!.performClick()
        assertFalse(player.playing)
        // Shown again after the user paused, the button offers play.
        controller.hide()
        // Hiding and then showing rebuilds the button from the paused state.
        controller.show()
        assertEquals(android.R.drawable.ic_media_play, shadowOf(controller.getPlayButton()!!.drawable).createdFromResId)
        controller.getPlayButton()!!.performClick()
        assertTrue(player.playing)
        server.awaitHits("/t/unmute", "/t/mute", "/t/pause", "/t/resume")
        waitUntil { server.hits.any { it.startsWith("/t/mute-time") } }
        // Takes the digits after the last dot of the single mute-time ping; for example, a
        // timestamp ending in .537 gives 537, which is at least 500.
        assertTrue(server.hits.single { it.startsWith("/t/mute-time") }.substringAfterLast('.').toInt() >= 500)

        // A tap on the video counts as a click: both click trackers fire and the ClickThrough
        // landing opens.
        ad.videoView.performClick()
        server.awaitHits("/t/click", "/t/w-click")
        assertEquals(server.url("/landing"), shadowOf(ad.activity).nextStartedActivity.dataString)

        // Scrolled out of view it pauses; back in view it resumes.
        ad.media.translationY = 2_000f
        // Moving the view 2000 px down takes it off screen; each 300 ms idle gives the visibility
        // check time to pause or resume.
        idleFor(300)
        assertFalse(player.playing)
        ad.media.translationY = 0f
        idleFor(300)
        assertTrue(player.playing)

        // Position at the full duration and playing off before STATE_ENDED, as ExoPlayer reports
        // the end.
        player.position = 30_000
        player.playing = false
        player.listener.onPlaybackStateChanged(Player.STATE_ENDED)
        idleFor(100)
        // After completion, the media view's first child is the companion image.
        val companion = ad.media.getChildAt(0) as ImageView
        server.awaitHits("/t/q4", "/t/companion-view")
        companion.performClick()
        server.awaitHits("/t/companion-click")
        assertEquals(server.url("/companion-landing"), shadowOf(ad.activity).nextStartedActivity.dataString)

        // "clicked" appears twice, once for the video and once for the companion; "paused" and
        // "resumed" come once from the button and once from scrolling.
        assertEquals(
            listOf("loaded", "started", "Q1", "Q2", "Q3", "paused", "resumed", "clicked", "paused", "resumed",
                "Q4", "completed", "clicked"),
            ad.calls
        )
        // Lets any late pings arrive, so a duplicate would show up in the counts.
        Thread.sleep(200)
        idleFor(100)
        for (name in events.values + listOf("impression", "w-impression", "start?inventory=mautoplayed", "w-start",
                "progress", "click", "w-click", "companion-view", "companion-click")) {
            // Each tracker fires exactly once; pause and resume count 1 though playback paused
            // twice, so the pause from scrolling sends no pause ping.
            assertEquals(name, 1, server.count("/t/$name"))
        }
        // Neither level's error tracker was hit.
        assertTrue(server.hits.none { it.contains("error") })
    }

    @Test
    fun vastFailuresDropTheAssetAndPlayerFailuresPingTheErrorTrackers() {
        // No media file of a supported type: the asset drops with "code-message", errors get 403.
        val unsupported = NativeVideoAd(inlineXml(mediaType = "video/webm"), 640, 360)
        // No player is ever created here, so only the load result is awaited.
        waitUntil({ "a load result" }) { unsupported.calls.isNotEmpty() }
        assertEquals(listOf("failed 403-Couldn't find MediaFile that is supported by this video player"), unsupported.calls)
        server.awaitHits("/t/error?code=403")

        // Media of unknown length: the fallback timer readies the player; autoplay starts unmuted.
        // The only companion (300x250) does not fit a 200x100 player: at start errors get 601.
        server.serve("/video.mp4", ByteArray(16 * 1024))
        // The stalled response keeps the media length unknown, and startPlayback's 100 ms idles
        // let the fallback timer run.
        server.stall("/video.mp4")
        val small = NativeVideoAd(inlineXml(), 200, 100, muted = false)
        val player = small.startPlayback()
        assertEquals(listOf("loaded", "started"), small.calls)
        assertEquals(1f, player.volume)
        // Unmuted autoplay sends autoplayed; 601 comes from the companion not fitting the player.
        server.awaitHits("/t/start?inventory=autoplayed", "/t/error?code=601")

        // A playback error pings the error trackers with 405.
        player.listener.onPlayerError(PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        // The decoding failure reported to the listener reaches the error tracker with code 405.
        server.awaitHits("/t/error?code=405")
    }
}
