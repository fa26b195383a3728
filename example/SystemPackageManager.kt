/*
 * Shadows the package manager so queryIntentActivityOptions returns a list, never null, delegating
 * to queryIntentActivities.
 */
package ai.bellalin.example

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric's package manager answers queryIntentActivityOptions with null; a device answers with
 * the activities that handle the intent (none, here, for a web link).
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SystemPackageManager : ShadowApplicationPackageManager() {
    /**
     * caller and specifics are ignored; only the intent and flags decide the answer.
     */
    @Implementation
    override fun queryIntentActivityOptions(caller: ComponentName?, specifics: Array<Intent>?, intent: Intent, flags: Int): List<ResolveInfo> =
        queryIntentActivities(intent, flags)
}
