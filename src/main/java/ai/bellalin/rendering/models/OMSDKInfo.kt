/*
 * Open Measurement settings parsed from JSON: whether OMID is enabled, plus each vendor's key,
 * verification script URL and parameters.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
internal class OMSDKInfo {
    var omidEnabled = false
    var vendors: MutableList<Vendor> = ArrayList()

    @KeepFieldsAndConstructors
    internal class Vendor {
        var vendorKey: String? = null
        var verificationScriptUrl: String? = null
        var verificationParameters: String? = null
    }
}
