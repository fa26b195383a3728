/*
 * Click data from a native response: target url, open mode and click tracker strings.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
class NativeOnClickModel {
    var url: String? = null
    var openMode: Int = 0
    var clickTrackers: List<String>? = null
}
