/*
 * Base class of ad lifecycle callbacks, generic over the ad object type; every method is empty, so
 * subclasses override only the events they care about.
 */
package ai.bellalin.rendering

public open class AdListener<T> {

    public open fun onAdLoadSucceeded(ad: T) {}

    public open fun onAdLoadFailed(ad: T, status: String) {}

    public open fun onAdClicked(ad: T, params: Map<Any, Any>) {}

    public open fun onAdImpressed(ad: T) {}

    public open fun onAdDisplayed(ad: T) {}

    public open fun onAdDisplayFailed(ad: T) {}

    public open fun onAdDismissed(ad: T) {}

    public open fun onAdExpanded(ad: T) {}

    public open fun onAdCollapsed(ad: T) {}

    public open fun onUserLeftApplication(ad: T) {}

    public open fun onVideoQuartileCompleted(ad: T, q: VideoView.Quartile) {}

    /**
     * Rewards may be null and come before the ad argument.
     */
    public open fun onUserRewarded(rewards: Map<Any, Any>?, ad: T) {}

}
