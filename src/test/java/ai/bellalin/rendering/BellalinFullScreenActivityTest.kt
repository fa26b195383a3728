/*
 * Tests two helper modes of the full-screen activity: a permission request and a start-for-result.
 * For permissions, requestPermissions starts the activity from the host with a request code in its
 * intent. The activity asks the platform, the result reaches the callback once, and
 * PermissionTracker counts the request as pending until then. For start-for-result, the target
 * intent and its listener go into the static pendingIntents and activityResultListeners maps under
 * a code before the activity starts. Both entries are removed when the result arrives. tearDown
 * turns the global permission flag back on, because one test switches it off.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.PermissionTracker
import ai.bellalin.prime.FeatureFlags
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BellalinFullScreenActivityTest {

    private lateinit var host: Activity
    private val results = mutableListOf<String>()
    /**
     * Each result becomes one string of code, permissions and grants, so a repeated delivery would
     * show up as a second entry.
     */
    private val permissionsCallback = object : BellalinFullScreenActivity.PermissionsResultCallback {
        override fun onPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
            results += "$requestCode:${permissions?.toList()}:${grantResults?.toList()}"
        }
    }

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.init(host)
    }

    @After
    fun tearDown() {
        FeatureFlags.permissionRequestsEnabled = true
    }

    @Test
    fun grantedPermissionReachesTheCallbackOnce() {
        val camera = arrayOf<String?>(Manifest.permission.CAMERA)
        BellalinFullScreenActivity.requestPermissions(camera, permissionsCallback)
        val intent = shadowOf(host).nextStartedActivity
        // The intent carries activity type 104 and the request code that the activity then uses
        // for its platform request.
        assertEquals(104, intent.getIntExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE, 0))
        val code = intent.getIntExtra(BellalinFullScreenActivity.REQUEST_ID_EXTRA, -1)
        // The pending count is read before the activity starts, so the checks below measure this
        // request alone.
        val pending = PermissionTracker.pendingRequests

        val controller = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).setup()
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        assertArrayEquals(camera, asked.requestedPermissions)
        // The request counts as pending from the moment the activity asks.
        assertEquals(pending + 1, PermissionTracker.pendingRequests)

        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(code, camera, granted)
        // The same result is delivered twice but reaches the callback once, and the pending count
        // drops back to its starting value only once.
        activity.onRequestPermissionsResult(code, camera, granted)
        assertEquals(listOf("$code:[${Manifest.permission.CAMERA}]:[0]"), results)
        assertEquals(pending, PermissionTracker.pendingRequests)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun nothingStartsForAnEmptyArrayOrWithTheFlagOff() {
        // A null array, an empty array and the disabled flag each return without starting
        // anything, and one null check covers all three calls.
        BellalinFullScreenActivity.requestPermissions(null, permissionsCallback)
        BellalinFullScreenActivity.requestPermissions(arrayOf(), permissionsCallback)
        FeatureFlags.permissionRequestsEnabled = false
        BellalinFullScreenActivity.requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionsCallback)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun resultReachesTheListenerRegisteredUnderItsCode() {
        // Any code works here, as long as both maps and the intent extra use the same value.
        val code = 7001
        val target = Intent(Intent.ACTION_PICK)
        BellalinFullScreenActivity.pendingIntents[code] = target
        BellalinFullScreenActivity.activityResultListeners[code] = object : BellalinFullScreenActivity.ActivityResultListener {
            override fun onResult(resultCode: Int, data: Intent?) {
                results += "$resultCode:${data?.action}"
            }
        }
        // With type 103 and the code, the activity starts the stored intent for a result under
        // that same code.
        val controller = Robolectric.buildActivity(
            BellalinFullScreenActivity::class.java,
            Intent(host, BellalinFullScreenActivity::class.java)
                .putExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE, 103)
                .putExtra(BellalinFullScreenActivity.REQUEST_ID_EXTRA, code)
        ).setup()
        val activity = controller.get()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(code, started.requestCode)
        // This is an identity check: the activity starts the stored Intent object itself.
        assertTrue(started.intent === target)

        // receiveResult matches the result to the started intent and delivers it to the activity's
        // onActivityResult.
        shadowOf(activity).receiveResult(target, Activity.RESULT_OK, Intent("picked"))
        assertEquals(listOf("${Activity.RESULT_OK}:picked"), results)
        // Once the result is delivered, both map entries are gone and the activity finishes.
        assertNull(BellalinFullScreenActivity.pendingIntents[code])
        assertNull(BellalinFullScreenActivity.activityResultListeners[code])
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aMissingRequestCodeStartsNothing() {
        // Without REQUEST_ID_EXTRA nothing is started, neither for a result nor plainly.
        val activity = Robolectric.buildActivity(
            BellalinFullScreenActivity::class.java,
            Intent(host, BellalinFullScreenActivity::class.java)
                .putExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE, 103)
        ).setup().get()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
