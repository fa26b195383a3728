package ai.bellalin.testutil

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import org.robolectric.annotation.Implementation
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
