/*
 * Holds shared integer and string constants for rendering, along with an enum that gives each
 * native asset kind its string name. The ID and playback lists are single comma-separated strings.
 */
package ai.bellalin.rendering

object RenderingConstants {

    const val MODE_ONE = 1
    const val MODE_TWO = 2

    const val LEVEL_ONE = 1
    const val LEVEL_TWO = 2

    const val MARKUP_TYPE_NATIVE = 2
    const val MARKUP_TYPE_HTML = 1

    const val FLAG_FOUR = 4

    enum class AssetType(private val value: String) {
        ASSET_TITLE("title"), ASSET_RATING("rating"), ASSET_CTA("cta"), ASSET_SPONSORED("sponsored"),
        ASSET_DESCRIPTION("description"), ASSET_MEDIA("media"), ASSET_ICON("icon"),
        ASSET_AD_CHOICE("adChoice"), ASSET_UNKNOWN("unknown");

        /**
         * Returns the lowercase name given to each entry, for example "adChoice" for
         * ASSET_AD_CHOICE.
         */
        fun getValue(): String {
            return value
        }
    }

    const val ENABLED_ASSET_IDS = "2,3,5,6,7,8,11,12"
    const val PLAYBACK_OPTIONS = "mute,autoplay"

    const val DEFAULT_FLAG = "1"

}
