/*
 * Turns a VAST XML string into one VastResponse, and follows Wrapper redirects by fetching each
 * VASTAdTagURI and parsing the fetched document into the same result. parseVast moves a pull
 * parser down to VAST, the first Ad and its InLine or Wrapper, then hands off to nested parse
 * methods. In the normal case each method reads events until its own element's end tag, so when it
 * returns the parser sits on that end tag and the caller advances past it. The parse methods write
 * what they find into the shared adResult: trackers, media files, companions, icons, metadata and
 * the error code, and reportError also pings every Error tracker collected up to that moment.
 * adResult, wrapperCount and hasUnsupportedCompanion are never reset, so a second parseVast call
 * on one instance adds to the earlier result and wrapper count.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.Logger
import ai.bellalin.core.CoreConfig
import ai.bellalin.core.HttpClient
import ai.bellalin.core.HttpMethod
import ai.bellalin.core.HttpRequest
import ai.bellalin.core.HttpResponse
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.rendering.CompanionAd.CreativeResource.CreativeType
import ai.bellalin.rendering.Tracker.TrackerType
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.annotation.VisibleForTesting
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Keeps parse state in instance fields rather than passing it through calls. The recursive descent
 * and the Wrapper recursion both read and write the same adResult, wrapperCount and flags.
 */
@Suppress("ReturnCount", "TooManyFunctions", "ComplexMethod", "MaxLineLength", "LongMethod", "NestedBlockDepth","TooGenericExceptionCaught")
class VastResolver {

    /**
     * Read once per instance. The cast assumes the RENDER entry is a RenderConfig, and any other
     * type throws ClassCastException when the resolver is constructed. Its vastConfig supplies the
     * wrapper limit and the allowed media and companion content types.
     */
    private val vastConfig = (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).vastConfig

    /**
     * The single result object that every parseVast call on this instance returns, including the
     * nested calls made for Wrapper redirects, so inner and outer documents merge their trackers
     * and data here. errorCode holds the latest reported error, because each report overwrites it.
     */
    private val adResult = VastResponse()
    /**
     * Set when a StaticResource names a creativeType outside the allowed companion list.
     * parseCompanionAds reads it only to choose between two error codes. It is never cleared, so
     * one unsupported resource anywhere earlier still counts, even one in another document of the
     * chain.
     */
    private var hasUnsupportedCompanion: Boolean = false
    /**
     * Counts Wrapper elements across the whole redirect chain, because nested parseVast calls
     * share this instance. Example with maxWrapperLimit 3: the first three Wrappers take counts 1
     * to 3 and are parsed. The fourth makes the count 4, which exceeds the limit, so
     * WRAPPER_MAX_LIMIT_EXCEEDED is reported and that Wrapper is not read.
     */
    var wrapperCount: Int = 0
    /**
     * True while a Wrapper's own Creatives are read. Their Linear carries only tracking, so it
     * needs no Duration or MediaFiles.
     */
    private var inWrapperCreatives: Boolean = false

    /**
     * Issues a plain GET for the tag URI and returns the response unchanged. The caller decides
     * from hasError whether the body can be parsed.
     */
    private suspend fun fetchVast(url: String): HttpResponse {
        val request = HttpRequest(HttpMethod.GET, url, null, null)
        val networkClient = HttpClient(request)
        return networkClient.execute()
    }

    /**
     * Fetches a Wrapper's VASTAdTagURI and resolves it into the shared adResult.
     * URLUtil.isValidUrl checks the string first, so a string without a recognised scheme fails
     * with GENERAL_WRAPPER_ERROR and sends no request.
     */
    private suspend fun resolveWrapperUrl(vastUrl: String) {
        if (!URLUtil.isValidUrl(vastUrl)) {
            reportError(VastError.GENERAL_WRAPPER_ERROR)
            return
        }

        val vastResponse = fetchVast(vastUrl)
        if (!vastResponse.hasError()) {
            // Recursive step: a nested parseVast parses the fetched body into the same adResult,
            // so its return value is not needed. The nested call catches its own parser failures,
            // so they arrive here only as an errorCode and not as exceptions. An empty body
            // becomes WRAPPER_NO_AD inside that call.
            parseVast(vastResponse.body())
        } else {
            // Any response flagged as an error maps to this one code, whatever its cause.
            reportError(VastError.VAST_URI_NETWORK_ERROR)
        }
    }

    /**
     * Reads a Wrapper element up to its end tag. A valid Wrapper needs both a VASTAdTagURI and an
     * Impression before </Wrapper>. The URI is followed at once, so the whole inner chain is
     * resolved before any elements that follow it in this Wrapper are read.
     */
    private suspend fun parseWrapper(vastParser: XmlPullParser) {
        // The count rises before the limit check, so the first Wrapper of the chain is number 1
        // and a limit of 0 rejects every Wrapper.
        wrapperCount++
        if (wrapperCount > vastConfig.maxWrapperLimit) {
            Logger.iLog(
                LOG_TAG, "Schema Validation Error:Max VAST wrapper limit exceeded"
            )
            reportError(VastError.WRAPPER_MAX_LIMIT_EXCEEDED)
            return
        }
        // Both flags are checked only at </Wrapper>. An early break skips that check, and the
        // error that caused the break has already been reported.
        var vastTagFound = false
        var impressionFound = false
        var eventType = nextEvent(vastParser)

        // The loop shape used here and by the methods below: look at the current event, stop on
        // this element's end tag, dispatch start tags by name, then advance. Text and unrelated
        // end tags fall through to the advance. nextEvent throws at document end, and that ends
        // the loop if the end tag never comes.
        while (true) {
            if (vastParser.name == WRAPPER_TAG && isEndTag(eventType)) {
                if (!vastTagFound || !impressionFound) {
                    Logger.iLog(
                        LOG_TAG, "VAST Wrapper Error: VastAdTagUri at appropriate hierarchy not found or invalid"
                    )
                    reportError(VastError.SCHEMA_VALIDATION_ERROR)
                }
                break
            }

            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                when (tag) {
                    // A VASTAdTagURI must hold text directly. If the next event is not TEXT, as
                    // with an empty element or a nested tag, it is a schema error and reading
                    // stops.
                    VAST_AD_TAG_URI_TAG -> {
                        vastTagFound = true
                        val subEventType = nextEvent(vastParser)

                        if (subEventType == XmlPullParser.TEXT) {
                            var vastUrl: String? = vastParser.text
                            if (TextUtils.isEmpty(vastUrl)) {
                                vastUrl = null
                            }

                            if (vastUrl != null) {
                                // The trim removes every character up to and including space, so
                                // URIs wrapped in newlines or tabs inside the XML still validate.
                                resolveWrapperUrl(vastUrl.trim { it <= ' ' })
                                // Stops reading this Wrapper once any error is recorded. Because
                                // adResult is shared, this also sees errors reported while the
                                // inner documents were parsed.
                                if (adResult.hasError()) {
                                    break
                                }
                            } else {
                                Logger.iLog(
                                    LOG_TAG, "VAST Wrapper Error: VastAdTagUri at appropriate hierarchy not found or invalid"
                                )
                                reportError(VastError.GENERAL_WRAPPER_ERROR)
                                break
                            }
                            // The URL text has been handled, so the parser advances here and the
                            // loop continues without the advance at its end. The next pass sees
                            // </VASTAdTagURI>, which falls through without effect.
                            eventType = nextEvent(vastParser)
                            continue
                        } else {
                            Logger.iLog(
                                LOG_TAG, "VAST Wrapper Error: VastAdTagUri at appropriate hierarchy not found or invalid"
                            )
                            reportError(VastError.SCHEMA_VALIDATION_ERROR)
                            break
                        }
                    }

                    // An Impression counts only if it holds a valid URL. fireTracker returns false
                    // for a missing or malformed RENDER URL, and an element with no text leaves
                    // isTagFired false, so <Impression/> is a schema error that stops reading.
                    IMPRESSION_TAG -> {
                        impressionFound = true
                        var isTagFired = false
                        val subEventType = nextEvent(vastParser)
                        if (subEventType == XmlPullParser.TEXT) {
                            isTagFired = fireTracker(
                                Tracker.EventType.TRACKER_EVENT_TYPE_RENDER, vastParser.text
                            )
                        }
                        if (!isTagFired) {
                            Logger.iLog(
                                LOG_TAG, "VAST Schema validation error: Impression Tracker at appropriate hierarchy not found"
                            )
                            reportError(VastError.SCHEMA_VALIDATION_ERROR)
                            break
                        }
                    }

                    // Error URLs become ERROR trackers on adResult. From then on, every
                    // reportError or dispatchError pings them with the error code filled in. The
                    // return value is ignored, and fireTracker drops a malformed URL without an
                    // error.
                    ERROR_TAG -> {
                        val subEventType = nextEvent(vastParser)
                        if (subEventType == XmlPullParser.TEXT) {
                            fireTracker(Tracker.EventType.TRACKER_EVENT_TYPE_ERROR, vastParser.text)
                        }
                    }

                    // TrackingEvents placed directly under Wrapper are read the same way as under
                    // Linear, into adResult's tracker list.
                    TRACKING_EVENTS_TAG -> parseTrackingEvents(vastParser)
                    CREATIVES_TAG -> {
                        // Marks the Creatives as a Wrapper's, so parseLinear skips its Duration
                        // and MediaFiles requirement. The flag is cleared right after, before any
                        // later element of this Wrapper is read.
                        inWrapperCreatives = true
                        parseCreatives(vastParser)
                        inWrapperCreatives = false
                    }
                    EXTENSIONS_TAG -> parseExtensions(vastParser)
                    // With false, a ClickThrough in a Wrapper's VideoClicks is not stored; see
                    // parseVideoClicks.
                    VIDEO_CLICKS_TAG -> parseVideoClicks(vastParser, false)
                    AD_VERIFICATIONS_TAG -> parseAdVerifications(vastParser)
                }
            }

            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Always returns the shared adResult. Failures are recorded in it rather than thrown. Parser
     * errors (creation, or XML that ends inside an element) map to XML_PARSING_ERROR, and any other
     * exception maps to UNDEFINED_ERROR.
     */
    suspend fun parseVast(vastXml: String?): VastResponse {
        try {
            // TextUtils.isEmpty treats null and "" alike, so both give WRAPPER_NO_AD.
            // Whitespace-only XML passes this check, reaches document end in the search for VAST,
            // and is reported as SCHEMA_VALIDATION_ERROR.
            if (TextUtils.isEmpty(vastXml)) {
                reportError(VastError.WRAPPER_NO_AD)
                return adResult
            }

            // Each document gets a fresh parser. The factory default is not namespace-aware, so
            // element names are matched as written, including any prefix.
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(vastXml))

            val options = arrayOf(WRAPPER_TAG, INLINE_TAG)

            // skipUntilTag stops on the first start or end tag named VAST, or at document end,
            // where the name is null. The check below turns document end into a schema error, for
            // example for a document that is only "<ad/>".
            skipUntilTag(parser, VAST_ROOT)
            if (VAST_ROOT != parser.name) {
                Logger.iLog(
                    LOG_TAG, "VAST Schema validation error: VAST node at appropriate hierarchy not found"
                )
                reportError(VastError.SCHEMA_VALIDATION_ERROR)
                return adResult
            }

            // Searches onward from VAST for the first tag named Ad. Only that Ad is ever read,
            // because parseVast returns once its InLine or Wrapper is done.
            skipUntilTag(parser, AD_TAG)
            if (AD_TAG != parser.name) {
                Logger.iLog(
                    LOG_TAG, "VAST Schema validation error: Ad node at appropriate hierarchy not found"
                )
                reportError(VastError.WRAPPER_NO_AD)
                return adResult
            }

            // Scans to the first tag named InLine or Wrapper after the Ad. If the document ends
            // first, the name is null and neither branch below matches.
            skipUntilAnyTag(parser, options)

            if (INLINE_TAG == parser.name) {
                parseInLine(parser)
                return adResult
            }

            // Reached when no InLine or Wrapper was found before the document ended.
            if (WRAPPER_TAG != parser.name) {
                Logger.iLog(
                    LOG_TAG, "VAST Schema validation error: InLine node or Wrapper node at appropriate hierarchy not found"
                )
                reportError(VastError.SCHEMA_VALIDATION_ERROR)
            } else {
                parseWrapper(parser)
            }

        } catch (xmlPullParserException: XmlPullParserException) {
            reportError(VastError.XML_PARSING_ERROR)
        } catch (e: Exception) {
            reportError(VastError.UNDEFINED_ERROR)
        }
        return adResult
    }

    /**
     * Advances until a start or end tag bears any of the given names, or the document ends. Read
     * errors are logged and give -1, which is neither END_DOCUMENT nor a match, so the loop calls
     * next() again.
     */
    private fun skipUntilAnyTag(vastParser: XmlPullParser, name: Array<String>) {
        val names = ArrayList(name.asList())

        var tagFound = false
        var type : Int
        do {
            type = try {
                vastParser.next()
            } catch (ioException: IOException) {
                Logger.iLog(LOG_TAG, "Parsing failed.")
                -1
            } catch (xmlPullParserException: XmlPullParserException) {
                Logger.iLog(LOG_TAG, "VAST Schema validation error: VAST node at appropriate hierarchy not found.")
                -1
            }

            // Leaves the parser at END_DOCUMENT, where the name is null, so the caller's name test
            // fails and reports the missing node.
            if (type == XmlPullParser.END_DOCUMENT) {
                break
            }

            if (vastParser.name != null) {
                if (names.contains(vastParser.name)) {
                    tagFound = true
                }
            }
        } while (!tagFound)
    }

    /**
     * Single-name form of skipUntilAnyTag with the same rules. A start or end tag matches, errors
     * become -1 and the scan goes on, and document end stops it with a null name.
     */
    private fun skipUntilTag(vastParser: XmlPullParser, name: String) {
        var type : Int
        do {
            type = try {
                vastParser.next()
            } catch (ioException: IOException) {
                Logger.iLog(LOG_TAG, "Parsing failed.")
                -1
            } catch (xmlPullParserException: XmlPullParserException) {
                Logger.iLog(LOG_TAG, "VAST Schema validation error: VAST node at appropriate hierarchy not found.")
                -1
            }
        } while (type != XmlPullParser.END_DOCUMENT && (vastParser.name == null || vastParser.name != name))
    }

    /**
     * Reads an InLine element up to its end tag. Creatives and an Impression must both appear
     * before </InLine>, otherwise SCHEMA_VALIDATION_ERROR is reported there. Text metadata is
     * stored only when non-empty, and a later element of the same name overwrites an earlier one.
     */
    private fun parseInLine(vastParser: XmlPullParser) {
        var creativeFound = false
        var impressionFound = false

        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == INLINE_TAG && isEndTag(eventType)) {
                if (!creativeFound || !impressionFound) {
                    Logger.iLog(
                        LOG_TAG, "VAST Schema validation error: Creatives at appropriate hierarchy  not found"
                    )
                    reportError(VastError.SCHEMA_VALIDATION_ERROR)
                }
                break
            }

            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                when (tag) {
                    CREATIVES_TAG -> {
                        creativeFound = true
                        // A Creatives with no Creative child has already reported its own schema
                        // error. Parsing of this InLine stops here, and the </InLine> check is not
                        // run.
                        if (!parseCreatives(vastParser)) {
                            return
                        }
                    }

                    EXTENSIONS_TAG -> parseExtensions(vastParser)
                    VIEWABLE_IMPRESSION_TAG -> parseViewableImpression(
                        vastParser
                    )
                    AD_VERIFICATIONS_TAG -> parseAdVerifications(vastParser)
                    AD_TITLE_TAG -> {
                        // Only a TEXT event directly after the start tag counts. An empty element
                        // yields the end tag instead and leaves the field unchanged.
                        val next = nextEvent(vastParser)
                        if (next == XmlPullParser.TEXT) {
                            val title = vastParser.text
                            if (!TextUtils.isEmpty(title)) {
                                adResult.adTitle = title
                            }
                        }
                    }

                    ADVERTISER_TAG -> {
                        val next = nextEvent(vastParser)
                        if (next == XmlPullParser.TEXT) {
                            val advertiser = vastParser.text
                            if (!TextUtils.isEmpty(advertiser)) {
                                adResult.advertiser = advertiser
                            }
                        }
                    }

                    AD_SYSTEM_TAG -> {
                        val next = nextEvent(vastParser)
                        if (next == XmlPullParser.TEXT) {
                            val adsystem = vastParser.text
                            if (!TextUtils.isEmpty(adsystem)) {
                                adResult.adSystem = adsystem
                            }
                        }
                    }

                    DESCRIPTION_TAG -> {
                        val next = nextEvent(vastParser)
                        if (next == XmlPullParser.TEXT) {
                            val description = vastParser.text
                            if (!TextUtils.isEmpty(description)) {
                                adResult.description = description
                            }
                        }
                    }

                    ERROR_TAG -> {
                        // Unlike the other cases, the text is read whatever event comes next. For
                        // an empty element the parser is on an end tag, where getText gives null,
                        // and fireTracker discards it.
                        nextEvent(vastParser)
                        val errorTracker = vastParser.text

                        fireTracker(
                            Tracker.EventType.TRACKER_EVENT_TYPE_ERROR, errorTracker
                        )
                    }

                    IMPRESSION_TAG -> {
                        impressionFound = true
                        var isTagFired = false
                        val subEventType = nextEvent(vastParser)
                        if (subEventType == XmlPullParser.TEXT) {
                            isTagFired = fireTracker(
                                Tracker.EventType.TRACKER_EVENT_TYPE_RENDER, vastParser.text
                            )
                        }
                        if (!isTagFired) {
                            Logger.iLog(
                                LOG_TAG, "VAST Schema validation error: Impression Tracker at appropriate hierarchy not found"
                            )
                            reportError(VastError.SCHEMA_VALIDATION_ERROR)
                            // Stops reading the InLine at once. Elements after an invalid
                            // Impression are not read, Creatives included.
                            break
                        }
                    }
                }
            }

            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Returns whether at least one Creative start tag appeared before </Creatives>, and reports a
     * schema error at the end tag when none did. parseCreative reads each Creative through its own
     * end tag.
     */
    private fun parseCreatives(vastParser: XmlPullParser): Boolean {
        var creativeFound = false

        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == CREATIVES_TAG && isEndTag(
                    eventType
                )
            ) {
                if (!creativeFound) {
                    Logger.iLog(
                        LOG_TAG, "VAST Schema validation error: Creative at appropriate hierarchy not found"
                    )
                    reportError(VastError.SCHEMA_VALIDATION_ERROR)
                }
                break
            }

            if (vastParser.name == CREATIVE_TAG && !isEndTag(
                    eventType
                )
            ) {
                creativeFound = true
                parseCreative(vastParser)
            }

            eventType = nextEvent(vastParser)
        }
        return creativeFound
    }

    /**
     * Reads one Creative up to its end tag, dispatching Linear and CompanionAds. The result of
     * parseLinear is not used here, so its failures reach the caller only through
     * adResult.errorCode. A non-empty UniversalAdId text replaces any earlier value, so with
     * several Creatives the last one wins.
     */
    private fun parseCreative(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == CREATIVE_TAG && isEndTag(
                    eventType
                )
            ) {
                break
            }

            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                when (tag) {
                    LINEAR_TAG -> parseLinear(vastParser)

                    COMPANION_ADS_TAG -> parseCompanionAds(vastParser)

                    UNIVERSAL_AD_ID_TAG -> {
                        var status = nextEvent(vastParser)
                        if (status == XmlPullParser.TEXT) {
                            val universalAdId = vastParser.text
                            if (!TextUtils.isEmpty(universalAdId)) {
                                adResult.universalAdId = universalAdId
                            }
                        }
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Returns true only when a non-empty Duration and a MediaFiles element were seen and the media
     * files were accepted. Missing Duration or MediaFiles is reported as a schema error at
     * </Linear>, except in a Wrapper's Creatives.
     */
    private fun parseLinear(vastParser: XmlPullParser): Boolean {
        var eventType = nextEvent(vastParser)

        // isMediaFound records that a MediaFiles element appeared, and isMediaSuccess records
        // whether parseMediaFiles accepted it. The true result needs both, but only the first
        // enters the schema check at the end tag.
        var isDurationSet = false
        var isMediaSuccess = false
        var isMediaFound = false

        while (true) {
            if (vastParser.name == LINEAR_TAG && isEndTag(
                    eventType
                )
            ) {
                // Example: an InLine Linear with a Duration but no MediaFiles reaches here with
                // isMediaFound false and reports SCHEMA_VALIDATION_ERROR. The same Linear inside a
                // Wrapper's Creatives passes with no error.
                if (!inWrapperCreatives && (!isDurationSet || !isMediaFound)) {
                    Logger.iLog(
                        LOG_TAG, "VAST Schema Validation Error.Duration tag not found"
                    )
                    reportError(VastError.SCHEMA_VALIDATION_ERROR)
                }

                break
            }

            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                when (tag) {
                    DURATION_TAG -> {
                        // The duration text is kept as a raw string and not parsed, so any
                        // non-empty text passes, whitespace included. A Duration whose next event
                        // is not TEXT leaves isDurationSet false, and the end check reports that.
                        var status = nextEvent(vastParser)
                        if (status == XmlPullParser.TEXT) {
                            val duration = vastParser.text
                            if (TextUtils.isEmpty(duration)) {
                                Logger.iLog(
                                    LOG_TAG, "VAST Schema Validation Error. Media Duration invalid"
                                )
                                reportError(VastError.SCHEMA_VALIDATION_ERROR)
                                // Returns at once from inside Linear. The parser is left just
                                // after the duration text, and the caller's loop continues from
                                // there.
                                return false
                            }
                            adResult.vastDuration = duration
                            isDurationSet = true
                        }
                    }

                    MEDIA_FILES_TAG -> {
                        isMediaFound = true
                        // Each MediaFiles overwrites isMediaSuccess, so when there are two such
                        // elements only the later one's outcome counts.
                        isMediaSuccess = parseMediaFiles(vastParser)
                    }

                    // true lets ClickThrough set adResult.clickThroughUrl, which it does not do
                    // inside a Wrapper.
                    VIDEO_CLICKS_TAG -> parseVideoClicks(vastParser, true)

                    ICONS_TAG -> parseIcons(vastParser)

                    TRACKING_EVENTS_TAG -> parseTrackingEvents(vastParser)
                }
            }

            eventType = nextEvent(vastParser)
        }
        return isDurationSet && isMediaFound && isMediaSuccess
    }

    /**
     * Reads MediaFiles up to its end tag and decides the result there, checking in this order: no
     * MediaFile element at all gives LINEAR_MEDIA_FILE_NOT_FOUND, none accepted gives
     * NO_SUPPORTED_MEDIA, and an empty media list on adResult gives LINEAR_MEDIA_FILE_NOT_FOUND. A
     * file is accepted only with a valid URL, delivery "progressive" in any case, and a type on
     * the allowed media list. Example: delivery="streaming" with a valid URL is found but not
     * accepted, giving NO_SUPPORTED_MEDIA.
     */
    private fun parseMediaFiles(vastParser: XmlPullParser): Boolean {
        var isMediaFound = false
        // Starts true and turns false with the first accepted file, so a list of only rejected
        // files is reported as unsupported media.
        var isInvalidMedia = true

        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == MEDIA_FILES_TAG && isEndTag(
                    eventType
                )
            ) {
                if (!isMediaFound) {
                    reportError(VastError.LINEAR_MEDIA_FILE_NOT_FOUND)
                    return false
                }

                if (isInvalidMedia) {
                    reportError(VastError.NO_SUPPORTED_MEDIA)
                    return false
                }

                if (adResult.mediaFiles.isEmpty()) {
                    reportError(VastError.LINEAR_MEDIA_FILE_NOT_FOUND)
                    return false
                }
                return true
            }

            if (vastParser.name == MEDIA_FILE_TAG && !isEndTag(
                    eventType
                )
            ) {
                var width = 0
                var mediaBitrate = 0
                var deliveryType: String? = null
                var creativeType: String? = null

                // Attributes are matched by name in any order. A missing or non-numeric width or
                // bitrate stays 0, because the exception from toInt is logged and ignored.
                // MEDIA_TYPE_ATTR is "type".
                val i = vastParser.attributeCount
                for (x in 0 until i) {
                    val name = vastParser.getAttributeName(x) ?: continue

                    when (name) {
                        DELIVERY_ATTR -> {
                            deliveryType = vastParser.getAttributeValue(x)
                        }

                        MEDIA_TYPE_ATTR -> {
                            creativeType = vastParser.getAttributeValue(x)
                        }

                        WIDTH_ATTR -> {
                            try {
                                width = vastParser.getAttributeValue(x).toInt()
                            } catch (exception: Exception) {
                                Logger.iLog(
                                    LOG_TAG, "Invalid value found for Width."
                                )
                            }
                        }

                        BITRATE_ATTR -> {
                            try {
                                mediaBitrate = vastParser.getAttributeValue(x).toInt()
                            } catch (exception: Exception) {
                                Logger.iLog(
                                    LOG_TAG, "Invalid value found for BitRate."
                                )
                            }
                        }
                    }
                }

                // The URL must be the first event after the start tag. A MediaFile without text
                // still counts as found below but adds nothing.
                val status = nextEvent(vastParser)
                if (status == XmlPullParser.TEXT) {
                    var rawMediaUrl: String? = vastParser.text
                    if (TextUtils.isEmpty(rawMediaUrl)) {
                        rawMediaUrl = null
                    }
                    // Text padded with spaces or newlines is trimmed before validation. Empty text
                    // becomes null, which isValidUrl rejects.
                    val mediaUrl = rawMediaUrl?.trim { it <= ' ' }

                    if (URLUtil.isValidUrl(mediaUrl)) {
                        // Without a delivery attribute the file is counted as found but never
                        // added. Setting eventType to the TEXT event and continuing skips the
                        // end-of-loop advance, so the next pass sees TEXT with no name and then
                        // advances.
                        if (deliveryType == null) {
                            isMediaFound = true
                            eventType = status
                            continue
                        }
                        if (deliveryType.trim { it <= ' ' }
                                .equals("Progressive", ignoreCase = true)) {

                            val media = vastConfig.allowedMediaContentType
                            if (creativeType != null) {
                                // Compares the type case-insensitively with every allowed entry
                                // and adds one MediaFile per match, so a type listed twice in the
                                // config adds the same file twice.
                                for (j in media.indices) {
                                    if (creativeType.equals(media[j], ignoreCase = true)) {
                                        isInvalidMedia = false
                                        adResult.addMediaFile(
                                            MediaFile(
                                                width, mediaUrl, deliveryType, creativeType, mediaBitrate
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Set for every MediaFile start tag, whether or not the file was accepted. This is
                // what separates "no MediaFile" from "none supported" at the end tag.
                isMediaFound = true
            }

            eventType = nextEvent(vastParser)
        }
        return false
    }

    /**
     * Reads Icons up to its end tag. An Icon is added only if it has integer width and height
     * above zero and at least one resource. Otherwise it is skipped, and this loop walks past its
     * children, ignoring every name except Icon.
     */
    private fun parseIcons(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == ICONS_TAG && isEndTag(eventType)) {
                break
            }

            if (vastParser.name == ICON_TAG && !isEndTag(eventType)) {
                var width = 0
                var height = 0
                // Both sizes are read in one try, so a bad width also leaves height at 0. A
                // missing attribute also throws, and the exception is caught here.
                try {
                    width = vastParser.getAttributeValue(null, WIDTH_ATTR).toInt()
                    height = vastParser.getAttributeValue(null, HEIGHT_ATTR).toInt()
                } catch (exception: Exception) {
                    Logger.iLog(
                        LOG_TAG, "Invalid width or height encountered for a companion and ignoring that."
                    )
                }

                if (width <= 0 || height <= 0) {
                    eventType = nextEvent(vastParser)
                    continue
                }

                // Icons reuse CompanionAd to hold their size and resources.
                val icon = CompanionAd(
                    width, height, null
                )

                // Consumes the rest of the Icon through </Icon>, so the loop resumes after it.
                parseIconResource(icon, vastParser)

                if (icon.resources.isNullOrEmpty()) {
                    eventType = nextEvent(vastParser)
                    continue
                }

                adResult.addIcon(icon)
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Collects the HTML, static and iframe resources of one Icon until </Icon>, and several may be
     * added. Empty HTML or iframe text is dropped.
     */
    private fun parseIconResource(iconEntity: CompanionAd, vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        var staticResource: String? = null
        while (true) {
            if (vastParser.name == ICON_TAG && isEndTag(
                    eventType
                )
            ) {
                return
            }
            val resourceTag = vastParser.name
            if (resourceTag != null && !isEndTag(eventType)) {
                when (resourceTag) {
                    HTML_RESOURCE_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val htmlResource = vastParser.text
                            if (!TextUtils.isEmpty(htmlResource)) {
                                iconEntity.addResource(CompanionAd.CreativeResource(CreativeType.HTML, htmlResource))
                            }
                        }
                    }

                    STATIC_RESOURCE_TAG -> {
                        // Attributes must be read while the parser is on the start tag, before it
                        // advances to the text.
                        val creativeType = vastParser.getAttributeValue(null, CREATIVE_TYPE_ATTR)
                        var status = nextEvent(vastParser)
                        if (status == XmlPullParser.TEXT) {
                            val resourceText = vastParser.text
                            if (TextUtils.isEmpty(resourceText)) {
                                staticResource = null
                            } else {
                                staticResource = resourceText.trim { it <= ' ' }
                            }
                        }
                        // Only a StaticResource with a non-blank creativeType is considered.
                        // Example with an allowed list holding "image/png":
                        // creativeType="image/PNG" adds the trimmed text as a STATIC resource,
                        // while creativeType="image/gif" sets hasUnsupportedCompanion and adds
                        // nothing. isAllowedCompanionType receives the untrimmed value.
                        if (!TextUtils.isEmpty(creativeType) && creativeType!!.trim { it <= ' ' }.isNotEmpty()) {
                            if (isAllowedCompanionType(creativeType)) {
                                staticResource?.let { iconEntity.addResource(CompanionAd.CreativeResource(CreativeType.STATIC, it)) }
                            } else {
                                hasUnsupportedCompanion = true
                            }
                        }
                        // The parser has already moved to the text or end tag, so the loop
                        // continues from that event instead of advancing again.
                        eventType = status
                        continue
                    }

                    IFRAME_RESOURCE_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            var iframeResource = vastParser.text
                            if (!TextUtils.isEmpty(iframeResource)) {
                                iconEntity.addResource(CompanionAd.CreativeResource(CreativeType.IFRAME, iframeResource))
                            }
                        }
                    }
                }
            }

            eventType = nextEvent(vastParser)
        }
    }

    private fun parseIconClicks(vastIconEntity: CompanionAd, vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == COMPANION_TAG && isEndTag(eventType)) {
                break
            }
            val clicksTag = vastParser.name
            if (clicksTag == null || isEndTag(eventType)) {
                eventType = nextEvent(vastParser)
                continue
            }
            when (clicksTag) {
                ICON_CLICK_FALLBACK_IMAGES_TAG -> {
                    parseIconFallbacks(vastIconEntity, vastParser)
                }

                ICON_CLICK_TRACKING_TAG -> {
                    eventType = nextEvent(vastParser)
                    if (eventType == XmlPullParser.TEXT) {
                        var clickEvent: String? = vastParser.text
                        if (TextUtils.isEmpty(clickEvent)) {
                            clickEvent = null
                        }
                        clickEvent = clickEvent?.trim { it <= ' ' }
                        if (URLUtil.isValidUrl(clickEvent)) {
                            vastIconEntity.addTracker(
                                Tracker(
                                    TrackerType.TRACKER_TYPE_URL_PING,
                                    clickEvent,
                                    0,
                                    Tracker.EventType.TRACKER_EVENT_TYPE_COMPANION_CLICK,
                                    null
                                )
                            )
                            eventType = nextEvent(vastParser)
                            continue
                        } else {
                            Logger.iLog(
                                LOG_TAG, "Malformed URL: $clickEvent; Discarding this tracker"
                            )
                            break
                        }
                    }
                }

                ICON_CLICK_THROUGH_TAG -> {
                    eventType = nextEvent(vastParser)
                    if (eventType == XmlPullParser.TEXT) {
                        var clickThrough: String? = vastParser.text
                        if (TextUtils.isEmpty(clickThrough)) {
                            clickThrough = null
                        }
                        clickThrough = clickThrough?.trim { it <= ' ' }
                        if (URLUtil.isValidUrl(clickThrough)) {
                            vastIconEntity.clickThroughUrl = clickThrough
                        }
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    private fun parseIconFallbacks(vastIconEntity: CompanionAd, vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == ICON_CLICK_FALLBACK_IMAGES_TAG && isEndTag(
                    eventType
                )
            ) {
                return
            }
            // Fallback images are not stored; the parser only moves past them
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Reads VideoClicks up to its end tag, and ClickTracking URLs become CLICK trackers on
     * adResult. ClickThrough is stored only when processClickThrough is true. When it is false,
     * meeting a ClickThrough ends the method there, and the caller's loop walks over the rest of
     * VideoClicks.
     */
    private fun parseVideoClicks(vastParser: XmlPullParser, processClickThrough: Boolean) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == VIDEO_CLICKS_TAG && isEndTag(eventType)) {
                break
            }
            if (vastParser.name == null || isEndTag(eventType)) {
                eventType = nextEvent(vastParser)
                continue
            }
            val clicks = vastParser.name
            if (clicks == CLICK_THROUGH_TAG) {
                if (!processClickThrough) {
                    return
                }
                eventType = nextEvent(vastParser)
                if (eventType == XmlPullParser.TEXT) {
                    var videoClickThroughUrl: String? = vastParser.text
                    if (TextUtils.isEmpty(videoClickThroughUrl)) {
                        videoClickThroughUrl = null
                    }
                    videoClickThroughUrl = videoClickThroughUrl?.trim { it <= ' ' }
                    // Stored without URL validation, replacing any earlier value, so the last
                    // ClickThrough read in the whole chain wins.
                    adResult.clickThroughUrl = videoClickThroughUrl
                }
            } else if (clicks == CLICK_TRACKING_TAG) {
                eventType = nextEvent(vastParser)
                if (eventType == XmlPullParser.TEXT) {
                    fireTracker(Tracker.EventType.TRACKER_EVENT_TYPE_CLICK, vastParser.text)
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Reads TrackingEvents up to its end tag. For each Tracking, the first event attribute decides
     * the handling and the element's text is the URL. Event names missing from TRACKER_EVENT_MAP
     * are dropped. It is used under Linear, Wrapper, Verification and CompanionAdTracking, and all
     * of these add to adResult.
     */
    private fun parseTrackingEvents(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == TRACKING_EVENTS_TAG && isEndTag(eventType)) {
                break
            }
            if (vastParser.name == TRACKING_TAG && !isEndTag(eventType)) {
                val i = vastParser.attributeCount
                for (x in 0 until i) {
                    val attributeName = vastParser.getAttributeName(x)
                    if (attributeName == EVENT_ATTR) {
                        val eventValue = vastParser.getAttributeValue(x)
                        // A progress event needs its offset attribute right after event. Example:
                        // event="progress" offset="00:00:05" with text u sets adResult.extension
                        // to a VideoProgressTracker of u and "00:00:05". With the two attributes
                        // reversed, or with no attribute after event, nothing is stored, since
                        // "progress" is not a map key. Each progress tracker replaces the previous
                        // one.
                        if (eventValue == PROGRESS_EVENT && x + 1 < i) {
                            val tag = vastParser.getAttributeName(x + 1)
                            val tagValue = vastParser.getAttributeValue(x + 1)
                            eventType = nextEvent(vastParser)
                            if (eventType == XmlPullParser.TEXT && tag == OFFSET_ATTR) {
                                adResult.extension = VideoProgressTracker(
                                    vastParser.text,
                                    tagValue
                                )
                            }
                            // Leaves the attribute loop once the event attribute is handled. The
                            // parser has already moved on to the text, so later attributes could
                            // no longer be read.
                            break
                        } else {
                            eventType = nextEvent(vastParser)
                            if (eventType == XmlPullParser.TEXT) {
                                if (TRACKER_EVENT_MAP.containsKey(eventValue)) {
                                    val trackerEvent = TRACKER_EVENT_MAP[eventValue]
                                    fireTracker(trackerEvent, vastParser.text)
                                }
                            }
                            break
                        }
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Pings every verificationNotExecuted tracker collected so far, passing
     * VerificationEvent.DEFAULT_REASON under the REASON_KEY macro. It runs at </Verification>, so
     * the trackers from that Verification's own TrackingEvents are already included.
     */
    private fun reportOmidNotExecuted() {
        for (tracker in adResult.trackers) {
            if (Tracker.EventType.TRACKER_EVENT_OMID_VERIFICATION_NOT_EXECUTED == tracker.eventType) {
                val macros = HashMap<String, String>()
                macros[VerificationEvent.REASON_KEY] = VerificationEvent.DEFAULT_REASON.toString()
                val url = tracker.url
                if (url != null) {
                    UrlEventReporter.fireReplacingMacros(url, macros)
                }
            }
        }
    }

    /**
     * Records the error as the result's errorCode, replacing any earlier one, and pings the Error
     * trackers. Only trackers parsed before this call are reached, so an error found before the
     * document's Error element is never sent to that element's URL.
     */
    private fun reportError(errorCode: VastError) {
        adResult.errorCode = errorCode
        dispatchError(errorCode)
    }

    /**
     * Fires every ERROR tracker on adResult, with the ERRORCODE macro set to the error's numeric
     * code. Unlike reportError it leaves errorCode unchanged, which is how companion failures are
     * signalled.
     */
    private fun dispatchError(errorCode: VastError) {
        for (tracker in adResult.trackers) {
            if (Tracker.EventType.TRACKER_EVENT_TYPE_ERROR == tracker.eventType) {
                val macros = HashMap<String, String>()
                macros[VastMacro.ERROR_CODE.macroName] = errorCode.code.toString()
                val url = tracker.url
                if (url != null) {
                    UrlEventReporter.fireReplacingMacros(url, macros)
                }
            }
        }
    }

    /**
     * Reads a Companion's TrackingEvents up to its end tag and attaches the trackers to that
     * companion instead of adResult. Each URL is trimmed and must pass isValidUrl. An event name
     * absent from TRACKER_EVENT_MAP still yields a tracker, with a null event type.
     */
    private fun parseCompanionTracking(companionAd: CompanionAd, vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == TRACKING_EVENTS_TAG && isEndTag(eventType)) {
                break
            }
            if (vastParser.name == TRACKING_TAG && !isEndTag(eventType)) {
                val i = vastParser.attributeCount
                for (x in 0 until i) {
                    val name = vastParser.getAttributeName(x)
                    if (name == EVENT_ATTR) {
                        val event = vastParser.getAttributeValue(x)
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val value = vastParser.text?.trim { it <= ' ' }
                            if (!URLUtil.isValidUrl(value)) {
                                Logger.iLog(
                                    LOG_TAG, "Malformed URL: " + vastParser.text + "; Discarding this tracker"
                                )
                                break
                            } else {
                                val trackerEventType = TRACKER_EVENT_MAP[event]
                                companionAd.addTracker(
                                    Tracker(
                                        TrackerType.TRACKER_TYPE_URL_PING,
                                        value,
                                        0,
                                        trackerEventType,
                                        null
                                    )
                                )
                            }
                        }
                        break
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Reads CompanionAds up to its end tag. Every Companion start tag is counted, but a Companion
     * is added to adResult only if it has positive integer width and height and at least one
     * resource.
     */
    private fun parseCompanionAds(vastParser: XmlPullParser) {
        var companionCount = 0
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == COMPANION_ADS_TAG && isEndTag(eventType)) {
                break
            }
            if (vastParser.name == COMPANION_TAG && !isEndTag(eventType)) {
                companionCount++
                var w = 0
                var h = 0
                try {
                    w = vastParser.getAttributeValue(null, WIDTH_ATTR).toInt()
                    h = vastParser.getAttributeValue(null, HEIGHT_ATTR).toInt()
                } catch (e: Exception) {
                    Logger.iLog(
                        LOG_TAG,
                        "Invalid width or height encountered for a companion and ignoring that."
                    )
                }
                // A Companion with a bad size is not passed to parseCompanion, so this loop walks
                // its children and ignores them.
                if (w > 0 && h > 0) {
                    val companion = CompanionAd(w, h, null)
                    parseCompanion(companion, vastParser)
                    if (companion.resources.isNotEmpty()) {
                        adResult.addCompanion(companion)
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
        // The size covers all of adResult's companions, including ones added by earlier creatives
        // or documents, so an error is sent only when none exist at all. Example: two Companions
        // whose only StaticResources are image/gif, with only image/png allowed, give count 2 and
        // size 0, and hasUnsupportedCompanion is true, so MISSING_SUPPORTED_TYPE_COMPANION is
        // dispatched.
        val companionSize: Int = adResult.companions.size
        if (companionCount > 0 && companionSize == 0) {
            if (hasUnsupportedCompanion) {
                dispatchError(VastError.MISSING_SUPPORTED_TYPE_COMPANION)
            } else {
                dispatchError(VastError.GENERAL_COMPANION_ERROR)
            }
        }
    }

    /**
     * Reads one Companion up to its end tag. AltText becomes the label, click URLs are trimmed and
     * validated, and HTML, static and iframe resources are collected by the same rules as for
     * icons. Empty text leaves fields unchanged.
     */
    private fun parseCompanion(companionAd: CompanionAd, vastParser: XmlPullParser) {
        var staticResource: String? = null
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == COMPANION_TAG && isEndTag(eventType)) {
                break
            }
            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                when (tag) {
                    ALT_TEXT_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val altText = vastParser.text
                            if (!TextUtils.isEmpty(altText)) {
                                companionAd.label = altText
                            }
                        }
                    }

                    COMPANION_CLICK_TRACKING_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            var clickTracker: String? = vastParser.text
                            if (TextUtils.isEmpty(clickTracker)) {
                                clickTracker = null
                            }
                            clickTracker = clickTracker?.trim { it <= ' ' }
                            if (!URLUtil.isValidUrl(clickTracker)) {
                                Logger.iLog(
                                    LOG_TAG, "Malformed URL: $clickTracker; Discarding this tracker"
                                )
                                // The malformed URL is logged and not stored. The break leaves
                                // this method, so later children of this Companion are not read
                                // here.
                                break
                            } else {
                                companionAd.addTracker(
                                    Tracker(
                                        TrackerType.TRACKER_TYPE_URL_PING,
                                        clickTracker,
                                        0,
                                        Tracker.EventType.TRACKER_EVENT_TYPE_COMPANION_CLICK,
                                        null
                                    )
                                )
                            }
                        }
                    }

                    COMPANION_CLICK_THROUGH_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            var clickThrough: String? = vastParser.text
                            if (TextUtils.isEmpty(clickThrough)) {
                                clickThrough = null
                            }
                            clickThrough = clickThrough?.trim { it <= ' ' }
                            if (URLUtil.isValidUrl(clickThrough)) {
                                companionAd.clickThroughUrl = clickThrough
                            }
                        }
                    }

                    STATIC_RESOURCE_TAG -> {
                        // As for icons, the creativeType is read on the start tag before the
                        // parser moves to the text.
                        val creativeType = vastParser.getAttributeValue(null, CREATIVE_TYPE_ATTR)
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val resourceText = vastParser.text
                            if (TextUtils.isEmpty(resourceText)) {
                                staticResource = null
                            } else {
                                staticResource = resourceText.trim { it <= ' ' }
                            }
                        }
                        // A blank or missing creativeType adds nothing and sets no flag.
                        if (!TextUtils.isEmpty(creativeType) && creativeType!!.trim { it <= ' ' }.isNotEmpty()) {
                            if (isAllowedCompanionType(creativeType)) {
                                staticResource?.let { companionAd.addResource(CompanionAd.CreativeResource(CreativeType.STATIC, it)) }
                            } else {
                                hasUnsupportedCompanion = true
                            }
                        }
                    }

                    HTML_RESOURCE_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val htmlResource = vastParser.text
                            if (!TextUtils.isEmpty(htmlResource)) {
                                companionAd.addResource(CompanionAd.CreativeResource(CreativeType.HTML, htmlResource))
                            }
                        }
                    }

                    IFRAME_RESOURCE_TAG -> {
                        eventType = nextEvent(vastParser)
                        if (eventType == XmlPullParser.TEXT) {
                            val iframeResource = vastParser.text
                            if (!TextUtils.isEmpty(iframeResource)) {
                                companionAd.addResource(CompanionAd.CreativeResource(CreativeType.IFRAME, iframeResource))
                            }
                        }
                    }

                    // Trackers here belong to the companion and not to adResult.
                    TRACKING_EVENTS_TAG -> parseCompanionTracking(companionAd, vastParser)
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Matches case-insensitively against the configured list, so "IMAGE/JPEG" matches an entry
     * "image/jpeg". The value is not trimmed here, so surrounding spaces make an otherwise allowed
     * type fail.
     */
    private fun isAllowedCompanionType(creativeType: String): Boolean {
        val contentType = vastConfig.allowedCompanionContentType
        for (i in contentType.indices) {
            if (creativeType.equals(contentType[i], ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Reads Extensions up to its end tag. CompanionAdTracking is read wherever it appears. An
     * Extension is entered only when its type attribute is exactly "AdVerifications".
     */
    private fun parseExtensions(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == EXTENSIONS_TAG && isEndTag(eventType)) {
                break
            }
            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType)) {
                if (COMPANION_AD_TRACKING_TAG == tag) {
                    parseCompanionAdTracking(vastParser)
                } else if (EXTENSION_TAG == tag) {
                    val type = vastParser.getAttributeValue(null, TYPE_ATTR)
                    if (type != null && type == AD_VERIFICATIONS_TAG) {
                        // Called while the parser is on the Extension start tag.
                        // parseAdVerifications then reads until the first </AdVerifications> end
                        // tag it meets.
                        parseAdVerifications(vastParser)
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Reads AdVerifications up to its end tag. A Verification without a vendor attribute is
     * ignored and its children are walked past. Vendor "Moat", matched exactly, goes to
     * parseMoatVerification, and any other vendor goes to parseVerification. The name is refreshed
     * after each advance so that the end check sees the current event.
     */
    private fun parseAdVerifications(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        var name = vastParser.name
        while (true) {
            if (name == AD_VERIFICATIONS_TAG && isEndTag(eventType)) {
                break
            }
            if (name != null && !isEndTag(eventType)) {
                if (VERIFICATION_TAG == name) {
                    val value = vastParser.getAttributeValue(null, VENDOR_ATTR)
                    if (value != null) {
                        if (value == MOAT_VENDOR) {
                            parseMoatVerification(vastParser)
                        } else {
                            parseVerification(vastParser, value)
                        }
                    }
                }
            }
            eventType = nextEvent(vastParser)
            name = vastParser.name
        }
    }

    @VisibleForTesting
    fun parseVerification(vastParser: XmlPullParser, vendor: String?) {
        var eventType = nextEvent(vastParser)
        var name = vastParser.name
        var jsResource: String? = null
        var verificationParams: String? = null
        while (true) {
            if (name == VERIFICATION_TAG && isEndTag(eventType)) {
                if (URLUtil.isValidUrl(jsResource)) {
                    val verification = VerificationEvent(
                        vendor,
                        verificationParams,
                        jsResource,
                        0,
                        Tracker.EventType.TRACKER_EVENT_TYPE_OMID,
                        null
                    )
                    adResult.addTracker(verification)
                    Logger.iLog(
                        LOG_TAG, "Omid JavaScript URL found inside VAST : $jsResource"
                    )
                } else {
                    reportOmidNotExecuted()
                }
                break
            }
            if (name != null && !isEndTag(eventType)) {
                when (name) {
                    JAVASCRIPT_RESOURCE_TAG -> {
                        val apiFramework = vastParser.getAttributeValue(null, API_FRAMEWORK_ATTR)
                        // If several resources qualify, the last one read replaces the others.
                        if (apiFramework == null || apiFramework.startsWith(OMID_PREFIX)) {
                            eventType = nextEvent(vastParser)
                            if (eventType == XmlPullParser.TEXT) {
                                var jsRes: String? = vastParser.text
                                if (TextUtils.isEmpty(jsRes)) {
                                    jsRes = null
                                }
                                jsResource = jsRes?.trim { it <= ' ' }
                            }
                        }
                    }
                    VERIFICATION_PARAMETERS_TAG -> {
                        eventType = nextEvent(vastParser)
                        // next() normally reports CDATA as TEXT, but CDSECT is accepted too.
                        // Either way the text is trimmed, and empty text becomes null.
                        if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                            var params: String? = vastParser.text
                            if (TextUtils.isEmpty(params)) {
                                params = null
                            }
                            verificationParams = params?.trim { it <= ' ' }
                        }
                    }

                    // Trackers from the Verification, such as verificationNotExecuted, are added
                    // to adResult before the end tag is handled, and reportOmidNotExecuted depends
                    // on that order.
                    TRACKING_EVENTS_TAG -> parseTrackingEvents(vastParser)
                }
            }
            eventType = nextEvent(vastParser)
            name = vastParser.name
        }
    }

    /**
     * For a Moat Verification, rebuilds each ViewableImpression child as an XML string and stores
     * the result as one MOAT tracker whose URL field holds that string. Example:
     * <ViewableImpression id="a"><![CDATA[x]]></ViewableImpression> is rebuilt as the same text,
     * with attribute values quoted as read.
     */
    private fun parseMoatVerification(vastParser: XmlPullParser) {

        val urlString = StringBuilder()
        val moatString = StringBuilder()
        val moatVastIDsString = StringBuilder()
        val openBracket = "<"
        val closeBracket = ">"

        var tag: String? = null
        var nextTag: String?
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == VERIFICATION_TAG && isEndTag(eventType)) {
                break
            }
            if (vastParser.name == VIEWABLE_IMPRESSION_TAG && !isEndTag(eventType)) {
                tag = vastParser.name
                nextTag = vastParser.name
                val attributeCount = vastParser.attributeCount
                for (x in 0 until attributeCount) {
                    moatString.append(' ').append(vastParser.getAttributeName(x)).append("=").append("\"")
                        .append(vastParser.getAttributeValue(x)).append("\"")
                }
                // Unlike next, nextToken reports CDATA sections as CDSECT, so the CDATA wrapper
                // can be rebuilt. The inner loop stops at the first end tag, so content up to that
                // tag is copied. On a read error the last eventType is kept.
                while (true) {
                    try {
                        eventType = vastParser.nextToken()
                    } catch (e: IOException) {
                        Logger.iLog(LOG_TAG, "Parsing failed.")
                    } catch (e: XmlPullParserException) {
                        Logger.iLog(
                            LOG_TAG, "VAST Schema validation error: VAST node at appropriate hierarchy not found."
                        )
                    }
                    if (eventType == XmlPullParser.TEXT) {
                        moatVastIDsString.append(vastParser.text)
                    } else if (eventType == XmlPullParser.CDSECT) {
                        moatVastIDsString.append("<![CDATA[").append(vastParser.text).append("]]>")
                    }
                    if (isEndTag(eventType)) {
                        break
                    }
                }
                // Appends the start tag with its collected attributes, the inner text and a
                // matching end tag.
                urlString.append(openBracket).append(tag).append(moatString).append(closeBracket)
                    .append(moatVastIDsString).append(openBracket)
                    .append("/").append(nextTag).append(closeBracket)
            }
            eventType = nextEvent(vastParser)
        }
        Logger.iLog(
            LOG_TAG, "Found Moat Verification tag in VAST with value : $urlString"
        )
        // No tracker is added when the Verification had no ViewableImpression.
        if (urlString.isNotEmpty()) {
            Logger.iLog(LOG_TAG, "Moat VastIDs in VAST : $urlString")
            val moatTracker = Tracker(
                TrackerType.TRACKER_TYPE_URL_PING,
                urlString.toString(),
                0,
                Tracker.EventType.TRACKER_EVENT_TYPE_MOAT,
                null
            )
            adResult.addTracker(moatTracker)
        }
    }

    /**
     * Returns -1 on an I/O or parse failure. -1 matches no XmlPullParser constant, so callers
     * treat it as neither TEXT nor END_TAG and keep looping on later events. Every caller reads
     * inside an element, so reaching the end of the document means the XML was broken or cut
     * short: that ends parseVast with XML_PARSING_ERROR instead of looping forever.
     */
    private fun nextEvent(vastParser: XmlPullParser): Int {
        var status = -1
        try {
            status = vastParser.next()
        } catch (e: IOException) {
            Logger.iLog(LOG_TAG, "Parsing failed.")
        } catch (e: XmlPullParserException) {
            Logger.iLog(
                LOG_TAG, "VAST Schema validation error: VAST node at appropriate hierarchy not found.")
        }
        if (status == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("Unexpected end of document")
        return status
    }

    private fun isEndTag(eventType: Int): Boolean {
        return eventType == XmlPullParser.END_TAG
    }

    private fun isTagNamed(name: String, vastParser: XmlPullParser): Boolean {
        return name == vastParser.name
    }

    /**
     * Reads ViewableImpression up to its end tag. The text after each Viewable, NotViewable or
     * ViewUndetermined start tag becomes a tracker of the matching type. The event type is not
     * checked, so an empty element gives null text, which fireTracker discards.
     */
    private fun parseViewableImpression(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == VIEWABLE_IMPRESSION_TAG && isEndTag(eventType)) {
                break
            }
            val viewableType = vastParser.name
            if (viewableType != null && !isEndTag(eventType)) {
                when (viewableType) {
                    VIEWABLE_TAG -> {
                        eventType = nextEvent(vastParser)
                        fireTracker(
                            Tracker.EventType.TRACKER_EVENT_VIEWABLE,
                            vastParser.text
                        )
                    }

                    VIEW_UNDETERMINED_TAG -> {
                        eventType = nextEvent(vastParser)
                        fireTracker(
                            Tracker.EventType.TRACKER_EVENT_VIEW_UNDETERMINED,
                            vastParser.text
                        )
                    }

                    NOT_VIEWABLE_TAG -> {
                        eventType = nextEvent(vastParser)
                        fireTracker(
                            Tracker.EventType.TRACKER_EVENT_NOT_VIEWABLE,
                            vastParser.text
                        )
                    }
                }
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Only TrackingEvents inside CompanionAdTracking are read, through parseTrackingEvents, so
     * these trackers go to adResult and not to a companion.
     */
    private fun parseCompanionAdTracking(vastParser: XmlPullParser) {
        var eventType = nextEvent(vastParser)
        while (true) {
            if (vastParser.name == COMPANION_AD_TRACKING_TAG && isEndTag(eventType)) {
                break
            }
            val tag = vastParser.name
            if (tag != null && !isEndTag(eventType) && TRACKING_EVENTS_TAG == tag) {
                parseTrackingEvents(vastParser)
            }
            eventType = nextEvent(vastParser)
        }
    }

    /**
     * Adds a URL-ping tracker when the trimmed text is a valid URL, and returns true. A missing or
     * malformed URL is logged and dropped. The return value is then false only for RENDER, so
     * Impression callers can treat it as a schema error while other callers can ignore the result.
     * Example: text "  " trims to an empty string, fails isValidUrl, and for an Impression returns
     * false.
     */
    private fun fireTracker(trackerEvent: Tracker.EventType?, trackerElem: String?): Boolean {
        var eventUrl: String? = trackerElem
        if (TextUtils.isEmpty(trackerElem)) {
            eventUrl = null
        }
        eventUrl = eventUrl?.trim { it <= ' ' }
        if (!URLUtil.isValidUrl(eventUrl)) {
            Logger.iLog(
                LOG_TAG, "Malformed URL $eventUrl Discarding this tracker"
            )
            return trackerEvent != Tracker.EventType.TRACKER_EVENT_TYPE_RENDER
        }
        adResult.addTracker(
            Tracker(TrackerType.TRACKER_TYPE_URL_PING, eventUrl, 0, trackerEvent, null)
        )
        return true
    }

    companion object {
        private val LOG_TAG: String = VastResolver::class.java.simpleName
        private const val VAST_ROOT = "VAST"
        private const val AD_TAG = "Ad"
        private const val ERROR_TAG = "Error"
        private const val IMPRESSION_TAG = "Impression"
        private const val CLICK_TRACKING_TAG = "ClickTracking"
        private const val WRAPPER_TAG = "Wrapper"
        private const val INLINE_TAG = "InLine"
        private const val VAST_AD_TAG_URI_TAG = "VASTAdTagURI"
        private const val CREATIVE_TAG = "Creative"
        private const val CREATIVES_TAG = "Creatives"
        private const val EXTENSIONS_TAG = "Extensions"
        private const val EXTENSION_TAG = "Extension"
        private const val UNIVERSAL_AD_ID_TAG = "UniversalAdId"
        private const val PRICING_TAG = "Pricing"
        private const val ADVERTISER_TAG = "Advertiser"
        private const val DESCRIPTION_TAG = "Description"
        private const val CATEGORY_TAG = "Category"
        private const val AD_TITLE_TAG = "AdTitle"
        private const val AD_SYSTEM_TAG = "AdSystem"
        private const val LINEAR_TAG = "Linear"
        private const val COMPANION_ADS_TAG = "CompanionAds"
        private const val COMPANION_TAG = "Companion"
        private const val COMPANION_AD_TRACKING_TAG = "CompanionAdTracking"
        private const val COMPANION_CLICK_THROUGH_TAG = "CompanionClickThrough"
        private const val COMPANION_CLICK_TRACKING_TAG = "CompanionClickTracking"
        private const val STATIC_RESOURCE_TAG = "StaticResource"
        private const val HTML_RESOURCE_TAG = "HTMLResource"
        private const val IFRAME_RESOURCE_TAG = "IFrameResource"
        private const val ALT_TEXT_TAG = "AltText"
        private const val DURATION_TAG = "Duration"
        private const val TRACKING_EVENTS_TAG = "TrackingEvents"
        private const val TRACKING_TAG = "Tracking"
        private const val VIDEO_CLICKS_TAG = "VideoClicks"
        private const val CLICK_THROUGH_TAG = "ClickThrough"
        private const val MEDIA_FILES_TAG = "MediaFiles"
        private const val MEDIA_FILE_TAG = "MediaFile"
        private const val ICONS_TAG = "Icons"
        private const val ICON_TAG = "Icon"
        private const val ICON_VIEW_TRACKING_TAG = "IconViewTracking"
        private const val ICON_CLICKS_TAG = "IconClicks"
        private const val ICON_CLICK_THROUGH_TAG = "IconClickThrough"
        private const val ICON_CLICK_TRACKING_TAG = "IconClickTracking"
        private const val ICON_CLICK_FALLBACK_IMAGES_TAG = "IconClickFallbackImages"
        private const val ICON_CLICK_FALLBACK_IMAGE_TAG = "IconClickFallbackImage"

        private const val EVENT_ATTR = "event"
        private const val TYPE_ATTR = "type"
        private const val OFFSET_ATTR = "offset"
        private const val DELIVERY_ATTR = "delivery"
        /**
         * Has the same value as TYPE_ATTR. This one is read on MediaFile, and TYPE_ATTR on
         * Extension.
         */
        private const val MEDIA_TYPE_ATTR = "type"
        private const val BITRATE_ATTR = "bitrate"
        private const val WIDTH_ATTR = "width"
        private const val HEIGHT_ATTR = "height"
        private const val ID_ATTR = "ID"
        private const val CREATIVE_TYPE_ATTR = "creativeType"

        private const val OMID_VIEWABILITY_TAG = "OMID_VIEWABILITY"
        private const val AD_VERIFICATIONS_TAG = "AdVerifications"
        private const val VERIFICATION_TAG = "Verification"
        private const val JAVASCRIPT_RESOURCE_TAG = "JavaScriptResource"
        private const val VENDOR_ATTR = "vendor"
        private const val VERIFICATION_PARAMETERS_TAG = "VerificationParameters"
        private const val API_FRAMEWORK_ATTR = "apiFramework"
        /**
         * Compared with startsWith and case-sensitively, so any apiFramework beginning with "omid"
         * qualifies but "OMID" does not.
         */
        private const val OMID_PREFIX = "omid"

        /**
         * Matched exactly and case-sensitively against the vendor attribute.
         */
        private const val MOAT_VENDOR = "Moat"

        private const val VIEWABLE_IMPRESSION_TAG = "ViewableImpression"
        private const val VIEWABLE_TAG = "Viewable"
        private const val NOT_VIEWABLE_TAG = "NotViewable"
        private const val VIEW_UNDETERMINED_TAG = "ViewUndetermined"

        /**
         * Handled in parseTrackingEvents before the map lookup, and the map has no such key.
         */
        private const val PROGRESS_EVENT = "progress"

        /**
         * Maps Tracking event attribute values, matched case-sensitively, to tracker types. Names
         * not listed are dropped by parseTrackingEvents and kept with a null type by
         * parseCompanionTracking. This class never changes the map.
         */
        private val TRACKER_EVENT_MAP: MutableMap<String, Tracker.EventType> = mutableMapOf(
            ERROR_TAG to Tracker.EventType.TRACKER_EVENT_TYPE_ERROR,
            IMPRESSION_TAG to Tracker.EventType.TRACKER_EVENT_TYPE_RENDER,
            CLICK_TRACKING_TAG to Tracker.EventType.TRACKER_EVENT_TYPE_CLICK,
            "loaded" to Tracker.EventType.TRACKER_EVENT_TYPE_LOADED,
            "creativeView" to Tracker.EventType.TRACKER_EVENT_TYPE_CREATIVE_VIEW,
            "start" to Tracker.EventType.TRACKER_EVENT_TYPE_PLAY,
            "firstQuartile" to Tracker.EventType.TRACKER_EVENT_TYPE_Q1,
            "midpoint" to Tracker.EventType.TRACKER_EVENT_TYPE_Q2,
            "thirdQuartile" to Tracker.EventType.TRACKER_EVENT_TYPE_Q3,
            "complete" to Tracker.EventType.TRACKER_EVENT_TYPE_Q4,
            "mute" to Tracker.EventType.TRACKER_EVENT_TYPE_MUTE,
            "unmute" to Tracker.EventType.TRACKER_EVENT_TYPE_UNMUTE,
            "pause" to Tracker.EventType.TRACKER_EVENT_TYPE_PAUSE,
            "resume" to Tracker.EventType.TRACKER_EVENT_TYPE_RESUME,
            "viewable" to Tracker.EventType.TRACKER_EVENT_VIEWABLE,
            "notViewable" to Tracker.EventType.TRACKER_EVENT_NOT_VIEWABLE,
            "viewUndetermined" to Tracker.EventType.TRACKER_EVENT_VIEW_UNDETERMINED,
            "verificationNotExecuted" to Tracker.EventType.TRACKER_EVENT_OMID_VERIFICATION_NOT_EXECUTED
        )
    }

    /**
     * Macro placeholders, used by name as keys in the maps passed to
     * UrlEventReporter.fireReplacingMacros. This class fills only ERROR_CODE, with VastError.code
     * as text.
     */
    enum class VastMacro(val macroName: String) {
        TIMESTAMP("[TIMESTAMP]"),
        BREAK_POSITION("[BREAKPOSITION]"),
        UNIVERSAL_AD_ID("[UNIVERSALADID]"),
        VAST_VERSIONS("[VASTVERSIONS]"),
        PLAYER_CAPABILITIES("[PLAYERCAPABILITIES]"),
        CLICK_TYPE("[CLICKTYPE]"),
        PLAYER_STATE("[PLAYERSTATE]"),
        INVENTORY_STATE("[INVENTORYSTATE]"),
        ASSET_URI("[ASSETURI]"),
        ERROR_CODE("[ERRORCODE]")
    }
}
