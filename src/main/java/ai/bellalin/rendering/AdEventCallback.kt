package ai.bellalin.rendering

/**
 * The base ad event callback
 */

interface AdEventCallback {

    /**
     * Paired with onAdLoadFailed, which carries a reason string.
     */
    fun onAdLoadSucceeded()

    fun onAdLoadFailed(errorReason: String)

    /** This will be triggered when the ad is displayed on the screen */
    fun onAdDisplayed()

    fun onAdDisplayFailed()

    /** This will be triggered when the creative reports that its rewards are unlocked */
    fun onRewardsUnlocked()

    fun onAdDismissed()

    fun onAdExpanded()

    fun onAdCollapsed()

    fun onAdResized()

    fun onAdClicked()

    fun onUserLeftApplication()

    /** This will be triggered when an ad impression is received */
    fun onAdImpression()

    /**
     * Reports video playback progress as a VideoView quartile.
     */
    fun onAdEventReceived(quartile: VideoView.Quartile)
}
