package ai.bellalin.testutil

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric answers queryIntentActivityOptions with null; the platform answers the activities
 * that resolve the intent (a list, empty when none). Use with
 * @Config(shadows = [ResolvingPackageManagerShadow::class]).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ResolvingPackageManagerShadow : ShadowApplicationPackageManager() {

    @Implementation
    override fun queryIntentActivityOptions(
        caller: ComponentName?,
        specifics: Array<Intent>?,
        intent: Intent,
        flags: Int
    ): List<ResolveInfo> = queryIntentActivities(intent, flags)
}
