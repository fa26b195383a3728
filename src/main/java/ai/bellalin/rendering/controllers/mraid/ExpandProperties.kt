/*
 * Holds expand settings in nullable fields, checked by isValid, with a companion ConverterBuilder
 * typed for this class.
 */
package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder

@KeepFieldsAndConstructors
class ExpandProperties
(val width: Int?,
 val height: Int?,
 var useCustomClose: Boolean?,
 val isModal: Boolean?) {

    // Needs positive width and height and both flags non-null; a width of 0 fails.
    fun isValid() : Boolean {
        return width != null && width > 0 && height != null && height > 0 && useCustomClose != null && isModal != null
    }

    companion object {
        val getConvertor: ConverterBuilder<ExpandProperties> = ConverterBuilder()
    }
}
