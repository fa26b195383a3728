/*
 * Wraps the OMSDKInfo block and supplies a converter so its vendors field becomes a list of typed
 * Vendor objects.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder
import ai.bellalin.core.FieldConverter
import ai.bellalin.core.ListFieldConverter
import ai.bellalin.core.ListInstanceFactory

@KeepFieldsAndConstructors
internal class Viewability {
    /**
     * Stays null when the data has no OMSDKInfo block.
     */
    var omSdkInfo: OMSDKInfo? = null

    /**
     * Built once when the companion object is initialized and shared by every use of Viewability.
     */
    companion object {
        // Maps OMSDKInfo's "vendors" field to a list of Vendor entries.
        val converter = ConverterBuilder<Viewability>()
            .addField(
                FieldConverter(
                    "vendors",
                    OMSDKInfo::class.java),
                ListFieldConverter(
                    object : ListInstanceFactory<List<OMSDKInfo.Vendor>>() {
                        // Returns a new empty list typed to Vendor on each call.
                        override fun createList(): List<OMSDKInfo.Vendor> {
                            return ArrayList()
                        }

                        // Returns a new untyped empty ArrayList on each call.
                        override fun create(): Any {
                            return ArrayList<Any>()
                        }
                    }, OMSDKInfo.Vendor::class.java)
            )
    }
}
