/*
 * Holds the width and height of an icon's fallback image.
 */
package ai.bellalin.rendering

data class IconFallbackImage(val width: Int, val height: Int) {
    override fun toString(): String = "VastIconFallbackImage(width=$width, height=$height)"
}
