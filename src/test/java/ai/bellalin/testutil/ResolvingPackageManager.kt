/*
 * Makes Robolectric's package manager resolve view intents as tests need. The shadow routes
 * queryIntentActivityOptions to queryIntentActivities, and installViewer registers a fake activity
 * with a VIEW filter for one scheme, so once the shadow is active, intents for that scheme resolve
 * to it.
 */
package ai.bellalin.testutil

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.robolectric.annotation.Implementation
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric answers queryIntentActivityOptions with null; the platform answers it, for a caller
 * with no specific intents, like queryIntentActivities. This shadow does the same, so activities
 * registered with ShadowPackageManager resolve deep links.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ResolvingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun queryIntentActivityOptions(
        caller: ComponentName?, specifics: Array<Intent>?, intent: Intent, flags: Int
    ): List<ResolveInfo> = queryIntentActivities(intent, flags)
}

/** Installs an activity that views URLs of [scheme]. */
internal fun installViewer(context: Context, pkg: String, scheme: String, exported: Boolean = true): ComponentName {
    // The class name is the package plus ".Viewer", so pkg "a.b" gives "a.b.Viewer".
    val component = ComponentName(pkg, "$pkg.Viewer")
    val pm = shadowOf(context.packageManager)
    // exported defaults to true; passing false registers a viewer that other apps may not start.
    pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = component.className; this.exported = exported })
    // Every category of an intent must appear in the filter, so adding both DEFAULT and BROWSABLE
    // lets intents carrying either or both of them match.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
    })
    return component
}
