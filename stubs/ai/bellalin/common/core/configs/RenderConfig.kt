// Stand-in for the host ad SDK's render configuration: the rendering module's tunables (click
// fraud check, impression and video viewability, video cache, VAST limits, OM SDK, click-through
// modes, MRAID), served by ServiceLocator under CoreConfig.RENDER. One value serves every AdFormat.
package ai.bellalin.common.core.configs

import ai.bellalin.core.AdSettings
import ai.bellalin.prime.AdFormat

class RenderConfig {
    var fraudDetection: FraudDetection = FraudDetection()
    var impressionViewability: ImpressionViewability = ImpressionViewability()
    var adExperience: AdExperience? = AdExperience()
    var videoViewabilityConfig: VideoViewability = VideoViewability()
    var cache: Cache? = Cache()
    var vastConfig: Vast = Vast()
    var omidConfig: Omid = Omid()
    var campaignRegex: CampaignRegex? = CampaignRegex()
    var mraid: Mraid? = Mraid()

    fun getFraudDetection(format: AdFormat): FraudDetection = fraudDetection

    fun getImpressionViewabilityConfig(format: AdFormat): ImpressionViewability = impressionViewability

    fun getAdExperience(format: AdFormat): AdExperience? = adExperience

    /**
     * shouldBlockAction drops ad navigations that no user touch started within the last
     * userTouchResetTime ms.
     */
    class FraudDetection {
        var shouldBlockAction: Boolean = false
        var userTouchResetTime: Long = 1000
    }

    class ImpressionViewability {
        var displayConfig: DisplayConfig = DisplayConfig()

        /**
         * An impression needs minPercentageViewed % of the view visible for minTimeViewed ms,
         * checked every pollingInterval ms.
         */
        class DisplayConfig {
            var minPercentageViewed: Int = 50
            var minTimeViewed: Long = 1000
            var pollingInterval: Long = 100
        }
    }

    /**
     * Video visibility is checked every pollingInterval ms; it plays with minPercentageToPlay %
     * visible.
     */
    class VideoViewability {
        var pollingInterval: Long = 250
        var minPercentageToPlay: Int = 50
    }

    /**
     * cacheSize in MB; the video is ready once cacheDuration ms of it are cached, or fallbackTimer
     * ms after caching starts when its length is unknown.
     */
    class Cache {
        var cacheSize: Int = 50
        var cacheDuration: Long = 2000
        var fallbackTimer: Long = 3000
    }

    class Vast {
        var maxWrapperLimit: Int = 5
        var allowedMediaContentType: List<String> = listOf("video/mp4")
        var allowedCompanionContentType: List<String> = listOf("image/jpeg", "image/png", "image/gif")
    }

    /**
     * maxRetries sets the OMID script's retry window (in minutes); webViewRetainTime is how many ms
     * the ad web view outlives the end of OM tracking.
     */
    class Omid {
        var maxRetries: Int = 3
        var webViewRetainTime: Int = 1000
    }

    /**
     * openMode lists the click-through modes in the order they are tried: 2 deep link, 4 Custom
     * Tab, 3 in-app browser, 1 external browser.
     */
    class AdExperience {
        var openMode: ArrayList<Int> = arrayListOf(2, 4, 3, 1)
        var customBrowser: CustomBrowser? = CustomBrowser()

        class CustomBrowser {
            var forceOrientation: Int = AdSettings.OrientationMode.DEFAULT.value
            var allowOrientationChange: Boolean = true
        }
    }

    /**
     * URLs matching appInstallRegEx are app store links and skip the in-app browser.
     */
    class CampaignRegex {
        var appInstallRegEx: ArrayList<String> = arrayListOf("play\\.google\\.com/store/apps", "^market://")
    }

    class Mraid {
        var cctEnabled: Boolean = true
    }
}
