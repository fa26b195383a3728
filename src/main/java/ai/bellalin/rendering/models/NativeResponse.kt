/*
 * Holds a parsed native ad: title, sponsor, rating, description and call-to-action text assets,
 * icon and ad-choices images, the media asset and click data, each null when absent. The companion
 * object builds one shared converter for this class.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConverterBuilder
import ai.bellalin.core.ListFieldConverter
import ai.bellalin.core.FieldConverter
import ai.bellalin.core.ListInstanceFactory

@KeepFieldsAndConstructors
class NativeResponse {
    var title: NativeTextAsset? = null
    var icon: NativeImageAsset? = null
    var sponsored: NativeTextAsset? = null
    var rating: NativeTextAsset? = null
    var description: NativeTextAsset? = null
    var ctaText: NativeTextAsset? = null
    var media: NativeMediaAsset? = null
    var adChoices: NativeImageAsset? = null
    var onClick: NativeOnClickModel? = null

    companion object {
        /**
         * Registers the clickTrackers field of NativeOnClickModel with a list converter whose
         * factory returns a new ArrayList and whose elements are read as String.
         */
        val converter = ConverterBuilder<NativeResponse>().addField(
            FieldConverter("clickTrackers", NativeOnClickModel::class.java),
            ListFieldConverter(object : ListInstanceFactory<List<String>>() {
                override fun create(): List<String> {
                    return ArrayList()
                }
            }, String::class.java),
        )
    }
}
