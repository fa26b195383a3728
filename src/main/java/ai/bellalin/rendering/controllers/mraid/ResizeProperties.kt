/*
 * Holds resize settings in nullable fields, validated by isValid, with a companion
 * ConverterBuilder typed for this class.
 */
package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder

@KeepFieldsAndConstructors
class ResizeProperties(val width: Int?,
                       val height: Int?,
                       val offsetX: Int?,
                       val offsetY: Int?,
                       val customClosePosition: String?,
                       val allowOffscreen: Boolean? = true) {

    /**
     * Sizes must be positive but offsets may be zero; a null or empty close position fails, and
     * allowOffscreen fails only if null is passed explicitly.
     */
    fun isValid() : Boolean {
        return width != null && width > 0 && height != null && height > 0 && offsetX != null && offsetX >= 0 &&
                offsetY != null && offsetY >= 0 && !customClosePosition.isNullOrEmpty() && allowOffscreen != null
    }

    companion object {
        val getConvertor: ConverterBuilder<ResizeProperties> = ConverterBuilder()
    }
}
