/*
 * Polls display-ad visibility at the interval from the render config's display impression
 * settings, re-arming the poll after each check.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.CoreConfig
import ai.bellalin.prime.AdFormat
import ai.bellalin.prime.ServiceLocator

open class ImpressionViewabilityTracker(
    visibilityChecker: VisibilityTracker.VisibilityChecker,
    impressionType: Byte
) : VisibilityTracker(visibilityChecker, impressionType) {

    var viewabilityConfig: RenderConfig.ImpressionViewability =
        (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).getImpressionViewabilityConfig(AdFormat.DISPLAY)

    /**
     * Read on every call, so assigning a new viewabilityConfig changes the delay from the next
     * poll on.
     */
    override fun getPollDelay(): Int = viewabilityConfig.displayConfig.pollingInterval.toInt()

    override fun onVisibilityCheck() {
        schedule()
    }
}
