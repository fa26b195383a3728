/*
 * Looks up which installed browser package should host Custom Tabs.
 */
package ai.bellalin.rendering

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
        // Every activity that can view an http URL counts as a browser; MATCH_ALL also lists
        // activities not marked as default.
        val browsers = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
        return CustomTabsClient.getPackageName(context, browsers)
    }
}
