/*
 * Chooses a companion for a container of a given size by scanning every companion once and keeping
 * the best so far, with isBetterFit ranking by area and then by closeness of aspect ratio.
 */
package ai.bellalin.rendering

import android.webkit.URLUtil

/**
 * Picks the companion shown after the video: among companions with a valid static image that fit
 * inside the container, the largest one.
 */
internal object CompanionAdSelector {

    /**
     * Returns null when the container has no size or no companion fits in it. Equal areas are
     * decided by the aspect ratio closest to the container's, then by document order.
     */
    fun getBestFitCompanion(containerWidth: Double, containerHeight: Int, data: VastAdData): CompanionAd? {
        if (containerWidth <= 0 || containerHeight <= 0) {
            return null
        }
        val containerRatio = containerWidth / containerHeight
        var best: CompanionAd? = null
        for (companion in data.companions.orEmpty()) {
            // Skipping non-positive sizes also keeps ratioDistance from dividing by zero.
            if (companion.width <= 0 || companion.height <= 0) continue
            val hasImage = companion.getResourcesByType(CompanionAd.CreativeResource.CreativeType.STATIC)
                .any { URLUtil.isValidUrl(it.content) }
            if (!hasImage || companion.width > containerWidth || companion.height > containerHeight) continue
            if (best == null || isBetterFit(companion, best, containerRatio)) {
                best = companion
            }
        }
        return best
    }

    private fun isBetterFit(candidate: CompanionAd, current: CompanionAd, containerRatio: Double): Boolean {
        // Areas are multiplied as Long so large dimensions cannot overflow Int.
        val candidateArea = candidate.width.toLong() * candidate.height
        val currentArea = current.width.toLong() * current.height
        if (candidateArea != currentArea) {
            return candidateArea > currentArea
        }
        // Tie example in a 320x480 container (ratio 0.667): 300x250 and 250x300 both cover 75000,
        // but their ratios 1.2 and 0.833 lie 0.533 and 0.167 away, so 250x300 wins; an exact tie
        // returns false and the earlier companion stays.
        return ratioDistance(candidate, containerRatio) < ratioDistance(current, containerRatio)
    }

    private fun ratioDistance(companion: CompanionAd, containerRatio: Double): Double =
        Math.abs(companion.width.toDouble() / companion.height - containerRatio)
}
