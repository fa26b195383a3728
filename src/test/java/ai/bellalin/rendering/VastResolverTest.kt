/*
 * Tests VastResolver, VastResponse, VideoProgressTracker and CompanionAdSelector against VAST
 * documents built as strings. Their tracker and media URLs point at a LocalHttpServer. parse runs
 * the suspending resolver on a pool thread, and urls filters the resulting trackers by event type.
 * Error trackers carry [ERRORCODE], and tests await the filled-in codes among the server's hits.
 * Wrapper tests change the shared RenderConfig through ServiceLocator, so tearDown restores a
 * default config.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.AdSettings
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.rendering.Tracker.EventType
import ai.bellalin.testutil.LocalHttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VastResolverTest {

    private val server = LocalHttpServer()

    @After
    fun tearDown() {
        server.close()
        // The config is global, so this undoes maxWrapperLimit = 1 before other tests run.
        ServiceLocator.setConfig(CoreConfig.RENDER, RenderConfig())
    }

    private fun t(name: String) = server.url("/t/$name")

    /** Resolves off the main thread, as VastProcessor does; a parse that never ends fails the test. */
    private fun parse(xml: String?): VastResponse =
        CompletableFuture.supplyAsync { runBlocking { VastResolver().parseVast(xml) } }.get(20, TimeUnit.SECONDS)

    /**
     * Trackers without a URL are dropped.
     */
    private fun VastResponse.urls(type: EventType) = trackers.filter { it.eventType == type }.mapNotNull { it.url }

    private fun vast(ad: String) = """<VAST version="3.0"><Ad id="1">$ad</Ad></VAST>"""

    /**
     * Wraps a linear creative in an InLine with error and impression trackers and no companions.
     */
    private fun inline(linear: String, error: String = "<Error>${t("error")}?code=[ERRORCODE]</Error>") = vast(
        """<InLine>$error<Impression>${t("impression")}</Impression>
            <Creatives><Creative><Linear>$linear</Linear></Creative></Creatives></InLine>"""
    )

    /**
     * Each file's URL carries its width, for example /v640.mp4, so assertions can tell which file
     * survived.
     */
    private fun mediaFile(type: String = "video/mp4", width: Int = 640, delivery: String = "delivery=\"progressive\"") =
        """<MediaFile $delivery type="$type" width="$width">${server.url("/v$width.mp4")}</MediaFile>"""

    /**
     * A minimal valid linear: a 30 s duration and one progressive mp4, 640 wide.
     */
    private val linear = "<Duration>00:00:30</Duration><MediaFiles>${mediaFile()}</MediaFiles>"

    /**
     * name prefixes every tracker path, so the pings of different wrappers in one test stay apart.
     */
    private fun wrapper(adTagUri: String, name: String) = vast(
        """<Wrapper><Error>${t("$name-error")}?code=[ERRORCODE]</Error>
            <VASTAdTagURI>$adTagUri</VASTAdTagURI><Impression>${t("$name-impression")}</Impression>
            <Creatives><Creative><Linear><TrackingEvents>
              <Tracking event="start">${t("$name-start")}</Tracking>
            </TrackingEvents></Linear></Creative></Creatives></Wrapper>"""
    )

    @Test
    fun inlineAdIsReadWithTrackersMediaIconsCompanionsAndVerifications() {
        val events = listOf("start", "firstQuartile", "complete", "mute", "pause")
        val response = parse(vast("""<InLine>
            <Error>${t("error")}?code=[ERRORCODE]</Error><Impression>${t("impression")}</Impression>
            <Creatives><Creative><Linear>
              <Duration>00:00:30.500</Duration>
              <TrackingEvents>${events.joinToString("") { """<Tracking event="$it">${t(it)}</Tracking>""" }}
                <Tracking event="progress" offset="25%">${t("progress")}</Tracking></TrackingEvents>
              <VideoClicks><ClickThrough>${server.url("/landing")}</ClickThrough><ClickTracking>${t("click")}</ClickTracking></VideoClicks>
              <MediaFiles>
                ${mediaFile()}${mediaFile("video/webm")}${mediaFile(delivery = "delivery=\"streaming\"")}${mediaFile(delivery = "")}
                ${mediaFile("VIDEO/MP4", 1280, "delivery=\" Progressive \"")}
              </MediaFiles>
              <Icons><Icon width="20" height="20"><StaticResource creativeType="image/png">${server.url("/icon.png")}</StaticResource></Icon></Icons>
            </Linear></Creative>
            <Creative><CompanionAds>
              <Companion width="300" height="250">
                <StaticResource creativeType="image/png">${server.url("/c.png")}</StaticResource>
                <TrackingEvents><Tracking event="creativeView">${t("c-view")}</Tracking></TrackingEvents>
                <CompanionClickThrough>${server.url("/c-landing")}</CompanionClickThrough>
                <CompanionClickTracking>${t("c-click")}</CompanionClickTracking>
              </Companion>
            </CompanionAds></Creative></Creatives>
            <AdVerifications><Verification vendor="vendor.test">
              <JavaScriptResource apiFramework="omid">${server.url("/omid.js")}</JavaScriptResource>
              <VerificationParameters><![CDATA[{"k":1}]]></VerificationParameters>
            </Verification></AdVerifications>
            </InLine>"""))

        assertEquals(VastError.NO_ERROR, response.errorCode)
        // Pairs each expected URL with its event type: impression is RENDER, start is PLAY,
        // firstQuartile is Q1 and complete is Q4; the error URL keeps [ERRORCODE] unfilled.
        assertEquals(
            listOf("impression", "error?code=[ERRORCODE]", "click", *events.toTypedArray()).map { listOf(t(it)) },
            listOf("RENDER", "ERROR", "CLICK", "PLAY", "Q1", "Q4", "MUTE", "PAUSE")
                .map { response.urls(EventType.valueOf("TRACKER_EVENT_TYPE_$it")) }
        )
        assertEquals(server.url("/landing"), response.clickThroughUrl)
        // 30.500 is read as 30 500 ms, keeping the fraction.
        assertEquals(30_500L, response.duration)
        // The 25% progress offset becomes the extension's percentage threshold.
        assertEquals(25.0, response.vastExtension!!.percentageThreshold, 0.0)
        // Progressive files of the allowed types (any case) only.
        assertEquals(listOf(640, 1280), response.mediaFiles.map { it.width })
        assertEquals(listOf(server.url("/icon.png")), response.icons.flatMap { it.resources }.map { it.content })
        val companion = response.companions.single()
        assertEquals(listOf(server.url("/c.png"), server.url("/c-landing"), t("c-view"), t("c-click")), listOf(
            companion.getResourcesByType(1).single().content, companion.clickThroughUrl,
            companion.getTrackersByType(EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW).single().url,
            companion.getTrackersByType(EventType.TRACKER_EVENT_TYPE_COMPANION_CLICK).single().url))
        // The OMID verification is a single VerificationEvent, carrying the vendor, the CDATA
        // parameters and the script URL.
        val verification = response.trackers.single { it.eventType == EventType.TRACKER_EVENT_TYPE_OMID } as VerificationEvent
        assertEquals(listOf("vendor.test", "{\"k\":1}", server.url("/omid.js")),
            listOf(verification.vendorKey, verification.verificationParams, verification.url))
    }

    @Test
    fun adTextsLandInTheirFieldsAndEmptyOrPaddedElementsAreSkippedOrTrimmed() {
        val response = parse(vast("""<InLine><AdSystem>Ad server</AdSystem><AdTitle>Summer sale</AdTitle>
            <Advertiser>Example Inc.</Advertiser><Description>Two for one</Description><Category>IAB1</Category>
            <Error></Error><Impression>${t("impression")}</Impression>
            <ViewableImpression><Viewable></Viewable><ViewUndetermined>${t("undetermined")}</ViewUndetermined></ViewableImpression>
            <Creatives><Creative><Linear>$linear
              <Icons><Icon width="20" height="20"><StaticResource creativeType="image/png"></StaticResource></Icon></Icons>
            </Linear></Creative>
            <Creative><CompanionAds>
              <Companion width="300" height="50"><StaticResource creativeType="image/png"></StaticResource></Companion>
              <Companion width="300" height="250"><StaticResource creativeType="image/png">${server.url("/c.png")}</StaticResource>
                <TrackingEvents><Tracking event="creativeView">
                  ${t("c-view")}
                </Tracking></TrackingEvents>
              </Companion>
            </CompanionAds></Creative></Creatives></InLine>"""))

        assertEquals(VastError.NO_ERROR, response.errorCode)
        // The texts are kept as written.
        assertEquals(listOf("Summer sale", "Ad server", "Example Inc.", "Two for one"),
            listOf(response.adTitle, response.adSystem, response.advertiser, response.description))
        // The empty Error yields no error tracker, and ViewUndetermined is kept.
        assertEquals(listOf(emptyList(), listOf(t("undetermined"))),
            listOf(EventType.TRACKER_EVENT_TYPE_ERROR, EventType.TRACKER_EVENT_VIEW_UNDETERMINED).map { response.urls(it) })
        // The empty icon resource and the companion with an empty image are dropped, leaving one
        // resource in all.
        assertEquals(listOf(server.url("/c.png")), (response.icons + response.companions).flatMap { it.resources }.map { it.content })
        // The creativeView URL, surrounded by spaces and line breaks in the XML, comes back
        // trimmed.
        assertEquals(t("c-view"), response.companions.single()
            .getTrackersByType(EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW).single().url)
    }

    @Test
    fun wrappersAreFetchedAndResolvedIntoOneResultUpToTheLimit() {
        server.serve("/inline.xml", inline(linear))
        server.serve("/wrapper.xml", wrapper(server.url("/inline.xml"), "w2"))
        server.serve("/empty.xml", "")
        server.fail("/broken.xml", 500)

        // Two wrappers sit in front of the inline, so impressions from all three levels merge;
        // start trackers come only from the wrappers.
        val resolved = parse(wrapper(server.url("/wrapper.xml"), "w1"))
        assertEquals(VastError.NO_ERROR, resolved.errorCode)
        // Sorted, since the order of the merged impressions is not what is checked.
        assertEquals(listOf(t("w2-impression"), t("impression"), t("w1-impression")).sorted(),
            resolved.urls(EventType.TRACKER_EVENT_TYPE_RENDER).sorted())
        assertEquals(listOf(t("w2-start"), t("w1-start")), resolved.urls(EventType.TRACKER_EVENT_TYPE_PLAY))
        assertEquals(listOf(server.url("/v640.mp4")), resolved.mediaFiles.map { it.url })

        // Each failure is the VAST error of the result, and the error trackers already read get its code.
        ServiceLocator.setConfig(CoreConfig.RENDER, RenderConfig().apply { vastConfig.maxWrapperLimit = 1 })
        assertSame(VastError.WRAPPER_MAX_LIMIT_EXCEEDED, parse(wrapper(server.url("/wrapper.xml"), "limit")).errorCode)
        assertSame(VastError.VAST_URI_NETWORK_ERROR, parse(wrapper(server.url("/broken.xml"), "broken")).errorCode)
        assertSame(VastError.WRAPPER_NO_AD, parse(wrapper(server.url("/empty.xml"), "empty")).errorCode)
        assertSame(VastError.GENERAL_WRAPPER_ERROR, parse(wrapper("no url", "invalid")).errorCode)
        // Each failure fills its code, 302, 301, 303 or 300, into the outer wrapper's own error
        // URL.
        server.awaitHits("/t/limit-error?code=302", "/t/broken-error?code=301", "/t/empty-error?code=303",
            "/t/invalid-error?code=300")
    }

    @Test
    fun failuresSetTheVastErrorAndPingTheErrorTrackers() {
        val error = "<Error>${t("error")}?code=[ERRORCODE]</Error>"
        // Cases in order: VAST without Ad, a wrong root, InLine without Impression, Linear without
        // Duration, only webm media, empty MediaFiles, a mismatched closing tag and a truncated
        // document.
        val cases = mapOf(
            """<VAST version="3.0"/>""" to VastError.WRAPPER_NO_AD,
            """<NotVast><Ad><InLine/></Ad></NotVast>""" to VastError.SCHEMA_VALIDATION_ERROR,
            vast("<InLine>$error<Creatives><Creative><Linear>$linear</Linear></Creative></Creatives></InLine>")
                to VastError.SCHEMA_VALIDATION_ERROR,
            inline("<MediaFiles>${mediaFile()}</MediaFiles>") to VastError.SCHEMA_VALIDATION_ERROR,
            inline("<Duration>00:00:30</Duration><MediaFiles>${mediaFile("video/webm")}</MediaFiles>")
                to VastError.NO_SUPPORTED_MEDIA,
            inline("<Duration>00:00:30</Duration><MediaFiles></MediaFiles>") to VastError.LINEAR_MEDIA_FILE_NOT_FOUND,
            vast("<InLine>$error<Impression>${t("impression")}</Impression></Ad></VAST>") to VastError.XML_PARSING_ERROR,
            """<VAST version="3.0"><Ad><InLine>$error<Impression>${t("impression")}</Impression>""" to VastError.XML_PARSING_ERROR,
        )
        for ((xml, expected) in cases) {
            assertEquals(xml, expected, parse(xml).errorCode)
        }
        // All cases share one error URL, so each distinct code is awaited once.
        server.awaitHits("/t/error?code=101", "/t/error?code=403", "/t/error?code=401", "/t/error?code=100")

        // A companion of an unsupported type only pings (604); the ad itself stays good.
        val companion = parse(inline(linear).replace("</Creatives>", """<Creative><CompanionAds>
            <Companion width="300" height="250"><StaticResource creativeType="text/html">x</StaticResource></Companion>
            </CompanionAds></Creative></Creatives>"""))
        assertEquals(VastError.NO_ERROR, companion.errorCode)
        server.awaitHits("/t/error?code=604")
    }

    @Test
    fun durationsAndProgressOffsetsAreReadInMilliseconds() {
        val response = VastResponse()
        // 01:02:03 is 3600 + 120 + 3 s = 3 723 000 ms; the two-part 00:30 and null both give 0.
        for ((text, millis) in listOf("01:02:03" to 3_723_000L, "00:00:30.500" to 30_500L, "00:30" to 0L, null to 0L)) {
            response.vastDuration = text
            assertEquals("$text", millis, response.duration)
        }
        // Offsets are trimmed first; 00:01:05.25 is 65 s plus a quarter second, 65 250 ms.
        val time = VideoProgressTracker(t("p"), " 00:01:05.25 ")
        val percent = VideoProgressTracker(t("p"), "12.5%")
        val neither = VideoProgressTracker(t("p"), "soon")
        // A threshold that does not apply keeps its sentinel, Long.MIN_VALUE for duration and
        // Double.MIN_VALUE for percentage; an unreadable offset keeps both.
        assertEquals(listOf(VideoProgressTracker.ProgressType.DURATION, 65_250L, VideoProgressTracker.ProgressType.PERCENTAGE,
            12.5, Long.MIN_VALUE, Long.MIN_VALUE, Double.MIN_VALUE), listOf(time.type, time.durationThreshold, percent.type,
            percent.percentageThreshold, percent.durationThreshold, neither.durationThreshold, neither.percentageThreshold))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun mediaFileIsChosenAgainstTheScreenWidth() {
        // AdSettings takes the screen from the qualifiers: 360 dp at xxhdpi (3x) is 1080 px wide
        // in portrait.
        AdSettings.update(RuntimeEnvironment.getApplication())
        val response = VastResponse()
        // Added out of order, so the choice cannot rest on list position.
        listOf(1800, 720, 2400, 1200).forEach { response.addMediaFile(MediaFile(it, server.url("/v$it.mp4"), "progressive", "video/mp4", 0)) }

        // Portrait, 1080 px wide: the narrowest file wider than the screen.
        runBlocking { response.selectOptimalMediaFile() }
        assertEquals(server.url("/v1200.mp4"), response.mediaUrl)
        // Landscape, 1920 px wide: the widest file narrower than the screen.
        RuntimeEnvironment.setQualifiers("+land")
        runBlocking { response.selectOptimalMediaFile() }
        assertEquals(server.url("/v1800.mp4"), response.mediaUrl)
    }

    @Test
    fun theLargestFittingStaticCompanionIsChosen() {
        // A companion with one type 1 resource holding the image URL, or with no resource when
        // image is null.
        fun companion(width: Int, height: Int, image: String? = server.url("/c$width.png")) =
            CompanionAd(width, height, null).apply { image?.let { addResource(CompanionAd.CreativeResource(1, it)) } }
        val response = VastResponse()
        val small = companion(300, 50)
        val square = companion(300, 300)
        val wide = companion(600, 150)
        // 320x320 has no image and 310x310 an unparseable URL, so neither can be chosen.
        listOf(companion(728, 90), small, companion(320, 320, null), companion(310, 310, "not a url"), square, wide)
            .forEach(response::addCompanion)

        // The largest that fits with a valid image; of equal areas the shape closest to the container.
        assertSame(square, CompanionAdSelector.getBestFitCompanion(640.0, 360, response))
        // 2000 by 400 gives ratio 5, closer to wide's 4 than square's 1; 728x90 fits but is
        // smaller at 65 520.
        assertSame(wide, CompanionAdSelector.getBestFitCompanion(2000.0, 400, response))
        // At 320 by 100, only 300x50 fits both ways.
        assertSame(small, CompanionAdSelector.getBestFitCompanion(320.0, 100, response))
        // 200 by 40 fits nothing, so null; a zero container gives null as well.
        assertNull(CompanionAdSelector.getBestFitCompanion(200.0, 40, response))
        assertNull(CompanionAdSelector.getBestFitCompanion(0.0, 0, response))
    }
}
