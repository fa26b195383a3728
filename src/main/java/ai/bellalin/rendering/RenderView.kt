package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.webkit.WebView
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

class RenderView {

    inner class ScreenDisplayListener :
        AdContainer.FullScreenEventsListener {
        override fun onAdScreenDisplayed(extra: Any?) {
            Logger.iLog(TAG, "onAdScreenDisplayed")
            // For an inline placement, showing full screen counts as an expand rather than a
            // display.
            if (AdContainer.PlacementType.PLACEMENT_TYPE_INLINE == this@RenderView.placementType) {
                performExpandedOps(ExpandAction())
            } else {
                adEventListener?.onAdDisplayed()
            }
        }

        override fun onAdScreenDismissed(extra: Any?) {
            // For an inline placement, dismissal is reported as a collapse, not a dismiss.
            if (AdContainer.PlacementType.PLACEMENT_TYPE_INLINE == this@RenderView.placementType) {
                Logger.iLog(TAG, "onAdCollapsed")
                performExpandedOps(CollapseAction())
            } else {
                Logger.iLog(TAG, "onAdScreenDismissed")
                adEventListener?.onAdDismissed()
            }
        }

        override fun onAdScreenDisplayFailed() {
            Logger.iLog(TAG, "onAdScreenDisplayFailed")
            adEventListener?.onAdDisplayFailed()
        }

        inner class CollapseAction : (WebView) -> Unit {
            override fun invoke(webView: WebView) {
                adEventListener?.onAdCollapsed()
            }
        }

        inner class ExpandAction : (WebView) -> Unit {
            override fun invoke(webView: WebView) {
                adEventListener?.onAdExpanded()
            }
        }

    }


    // Hands the current position, as text, back through the given reference.
    private fun captureCurrentPosition(result: Ref.ObjectRef<String>) {
        result.element = processGetCurrentPosition().toString()
    }

    private suspend fun initAdAsync() {
        // await() suspends the caller until the block has finished on scope.
        scope.async {
            initAd()
        }.await()
    }

    private suspend fun clickAdAsync(url: String) {
        scope.async {
            // fraud detection may block the click when the check fails
            if (!isWithinTouchReset()) {
                if (mRenderConfig.getFraudDetection(adFormat).shouldBlockAction) {
                    // A blocked click skips the click callback, the interaction record and
                    // expand(url).
                    return@async
                }
            }

            adEventListener?.onAdClicked()

            viewabilityTracker?.recordAdInteraction()
            expand(url)
        }.await()
    }

    private suspend fun loadFailedAsync(url: String?) {
        scope.async {
           // loadingFlag is shared with showAdAsync, so only the first of a load failure or a show
           // changes the ad status; the later call only logs.
           if (!loadingFlag.getAndSet(true)) {
               url?.let {
                   when (url) {
                       "undefined" -> loadFailed("Failure in loading the WebView")
                       else -> loadFailed(url)
                   }
               } ?: kotlin.run { loadFailed("Failure in loading the WebView") }
           } else {
               Logger.iLog(TAG, "can't change the ad status again.")
           }
        }.await()
    }

    private suspend fun showAdAsync() {
        scope.async {
            // getAndSet(true) sets the flag and tests it in one atomic step, so two racing calls
            // cannot both show.
            if (!loadingFlag.getAndSet(true)) {
                show()
            } else {
                Logger.iLog(TAG, "can't change the ad status again.")
            }
        }.await()
    }
}
