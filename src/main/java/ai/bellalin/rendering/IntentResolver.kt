package ai.bellalin.rendering

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

/**
 * Finds the browser that opens Custom Tabs.
 */
internal object IntentResolver {

    /**
     * The package of the default browser when it serves Custom Tabs, else of the first installed
     * browser that does; null when none does.
     */
    fun resolvePackageName(context: Context): String? {
        return CustomTabsClient.getPackageName(context, null)
    }
}
