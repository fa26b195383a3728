/*
 * Holds orientation settings in nullable fields; isValid gates their use and the companion holds a
 * ConverterBuilder typed for this class.
 */
package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder

@KeepFieldsAndConstructors
class OrientationProperties(val allowOrientationChange: Boolean?,
                            val forceOrientation: String?,
                            val direction: String?) {

    /**
     * Only checks presence, so any string, even an empty one, passes.
     */
    fun isValid() : Boolean {
        return allowOrientationChange != null && forceOrientation != null && direction != null
    }

    companion object {
        val getConvertor: ConverterBuilder<OrientationProperties> = ConverterBuilder()

    }
}
