// Stand-in for the host ad SDK's entry object: the SDK version the adapters report (and hand to the OM
// partner) and the host's init, which gives the core libraries their application context.
package ai.bellalin.sdk

import ai.bellalin.core.AppContextHolder
import android.content.Context

object BellalinSdk {
    private const val SDK_VERSION = "1.0.0"

    fun getSDKVersion(): String = SDK_VERSION

    /**
     * The host's entry point. An Activity passed here also becomes the current Activity.
     */
    fun init(context: Context) {
        AppContextHolder.init(context)
    }
}
