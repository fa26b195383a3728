// Stand-in for the host ad SDK's rewarded callbacks: the interstitial events plus the reward a
// rewarded adapter reports (empty defaults).
package ai.bellalin.sdk.adapters

interface BellalinRewardedAdapterListener : BellalinInterstitialAdapterListener {
    fun onRewardsUnlocked(rewards: Map<Any, Any>?) {}
}
