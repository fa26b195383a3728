/*
 * Mutable OMID video settings for autoplay and player position, defaulting to no autoplay and
 * standalone.
 */
package ai.bellalin.rendering

import com.iab.omid.library.mesonai.adsession.media.Position

data class VastProperties2(
    
    var autoPlay: Boolean = false,
    var position: Position = Position.STANDALONE

) {
    override fun toString(): String = "VastProperties(autoPlay=$autoPlay, position=$position)"

}
