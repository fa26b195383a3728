package ai.bellalin.rendering

import ai.bellalin.prime.AdFormat

/**
 * Maps a placement type to its ad format
 */
internal object PlacementTypeMapper {
    /**
     * The when is exhaustive, so a new PlacementType fails to compile until it is mapped here.
     */
    fun mapPlacementType(placementType: AdContainer.PlacementType) = when(placementType) {
        AdContainer.PlacementType.PLACEMENT_TYPE_INLINE -> AdFormat.BANNER
        AdContainer.PlacementType.PLACEMENT_TYPE_FULLSCREEN -> AdFormat.INTERSTITIAL
    }
}
