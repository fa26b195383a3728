/*
 * Caches the OMID JavaScript in memory and in a preference store, and tracks when it was last
 * updated and last attempted against the boot-relative clock. loadOmidJs fills the shared
 * in-memory copy from storage or a bundled asset. saveOmidJs writes both copies and stamps the
 * update time. isExpired and isRetryBlocked compare the stored stamps with
 * SystemClock.elapsedRealtime.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.CoreConfig
import ai.bellalin.core.PrefsStore
import ai.bellalin.prime.ServiceLocator
import android.content.Context
import android.os.SystemClock

class OmidUtils(val context: Context) {

    companion object {
        val logTag: String = OmidUtils::class.java.simpleName

        /**
         * Lives in the companion and is shared by all instances, so after the first load no
         * instance reads preferences again.
         */
        var cachedOmidJs: String? = null
    }

    private val prefsName = "OMID_INFO"
    private val jsKey = "OMID_JS"
    private val lastAttemptedKey = "_last_attempted_ts"
    private val lastUpdatedKey = "_last_updated_ts"
    private val omidConfig: RenderConfig.Omid =
        (ServiceLocator.getConfig(CoreConfig.RENDER) as RenderConfig).omidConfig

    val refreshIntervalMs = 60 * 1000
    /**
     * This is maxRetries minutes of block time. For example, 3 retries gives 3 × 60000 = 180000
     * ms.
     */
    private val maxAgeMs = omidConfig.maxRetries * refreshIntervalMs

    private var prefs: PrefsStore = PrefsStore.getInstance(context, prefsName)

    /**
     * Uses the cached OMID JS, else the stored one,
     * else the default "omsdk-v1.js" script
     */
    fun loadOmidJs() {
        if (cachedOmidJs == null) {
            var omidJs = prefs.get(jsKey, "") as String
            // if no value read default static JS
            if (omidJs.isEmpty()) {
                omidJs = AppContextHolder.readAssetFile(context, "omsdk-v1.js")
            }
            cachedOmidJs = omidJs
        }
    }

    fun saveOmidJs(omidJs: String) {
        cachedOmidJs = omidJs
        prefs.put(jsKey, omidJs)
        saveLastUpdatedTs(SystemClock.elapsedRealtime())
    }

    fun isExpired(expiryTimeInMillis: Long): Boolean {
        var lastUpdatedTs = getLastUpdatedTs()
        // elapsedRealtime counts from boot, so a stamp later than now means a reboot. Resetting it
        // to 0 makes the script count as expired once uptime exceeds the expiry.
        if (lastUpdatedTs > SystemClock.elapsedRealtime()) {
            saveLastUpdatedTs(0)
            lastUpdatedTs = 0
        }
        return SystemClock.elapsedRealtime() - lastUpdatedTs > expiryTimeInMillis
    }

    fun saveLastAttemptedTs(lastAttemptedTS: Long) {
        prefs.put(prefsName + lastAttemptedKey, lastAttemptedTS)
    }

    fun isRetryBlocked(): Boolean {
        var lastAttemptedTs = getLastAttemptedTs()
        if (lastAttemptedTs > SystemClock.elapsedRealtime()) {
            saveLastAttemptedTs(0)
            lastAttemptedTs = 0
        }

        // A zero stamp means no attempt is recorded, so retries are allowed.
        if (lastAttemptedTs == 0L) {
            return false
        }

        return (lastAttemptedTs + maxAgeMs >= SystemClock.elapsedRealtime())
    }

    fun getLastAttemptedTs(): Long {
        return prefs.get(prefsName + lastAttemptedKey, 0L) as Long
    }

    fun saveLastUpdatedTs(lastUpdatedTS: Long) {
        prefs.put(prefsName + lastUpdatedKey, lastUpdatedTS)
    }

    fun getLastUpdatedTs(): Long {
        return prefs.get(prefsName + lastUpdatedKey, 0L) as Long
    }

}
