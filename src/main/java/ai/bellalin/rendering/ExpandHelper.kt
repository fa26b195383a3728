/*
 * Opens URLs in other apps and resolves deep links to exported activities. openExternally turns
 * the URL into a browsable intent and starts it; if no activity handles it, it retries with the
 * caller's fallbackUrl, or else with the decoded browser_fallback_url extra of an intent: URL.
 * handleDeepLink lists exported activities for the intent from buildIntent and launches the first
 * one explicitly through launchResolvedIntent. buildIntent turns intent: URLs into browsable
 * intents and any other URL into an ACTION_VIEW intent. createCustomTabsHelper returns a helper
 * only when IntentResolver finds a package name.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import java.net.URISyntaxException
import java.net.URLDecoder

object ExpandHelper {

    val tag = ExpandHelper::class.java.simpleName

    /**
     * Decodes percent escapes as UTF-8 and turns '+' into a space, so 'a%20b+c' becomes 'a b c'.
     */
    fun decodeUrl(url: String): String? {
        return URLDecoder.decode(url, "UTF-8")
    }

    fun createCustomTabsHelper(context: Context, browserScreenListener: ViewActionListener) : CustomTabsHelper? {
         // Null means no package was resolved, so callers must cope with having no Custom Tabs
         // helper.
         return if(IntentResolver.resolvePackageName(context) == null) null
        else CustomTabsHelper(context, browserScreenListener)
    }
    fun openExternally(context: Context?, url: String, fallbackUrl: String? = null): Boolean {
        context ?: return false
        //This is to open in external apps, if intent action & category can be performed
        //If Intent scheme fails try with fallback
        try {
            Logger.iLog(tag, "Trying to open $url Externally")
            // Parsed with flags 0 here, while buildIntent and getFallbackUrl parse intent: URLs
            // with URI_INTENT_SCHEME.
            val intent = toBrowsableIntent(Intent.parseUri(url, 0))
            try {
                // Assigning flags replaces any flags parsed from the URL with
                // FLAG_ACTIVITY_NEW_TASK alone, which a start from a non-activity context
                // requires.
                context.startActivity(intent.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                return true
            } catch (e: ActivityNotFoundException) {
                Logger.iLog(tag, "No app can handle the:$url, trying with fallback URL if any")
                // The retry passes no fallbackUrl of its own, so it can only fall back further
                // through an intent: URL's browser_fallback_url extra.
                if(!TextUtils.isEmpty(fallbackUrl)) return openExternally(context, fallbackUrl!!)
                else {
                    // This path is reached only when the caller gave no fallbackUrl; the extra is
                    // read, URL-decoded and opened through the same method.
                    if ("intent" == Uri.parse(url).scheme) {
                        val fallBackUrl = getFallbackUrl(url)
                        if (!TextUtils.isEmpty(fallBackUrl)) {
                            val fallbackURLDecode = URLDecoder.decode(fallBackUrl, "UTF-8")
                            return openExternally(context, fallbackURLDecode)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Parse errors and any start failure other than ActivityNotFoundException end up here
            // and produce false.
            Logger.iLog(tag, "No app can handle the url:$url, Log : ${e.message}")
        }
        return false
    }

    /**
     * Setting the class name makes the intent explicit, so only the activity in resolveInfo can
     * receive it; any exception produces false.
     */
    fun launchResolvedIntent(context: Context?, url: String, resolveInfo: ResolveInfo): Boolean {
        context ?: return false
        try {
            Logger.iLog(tag, "Trying to open $url by launching the resolved intent")
            val intent = buildIntent(url).apply {
                setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            Logger.iLog(tag, "No app can handle the url:$url, Log : ${e.message}")
        }
        return false
    }

    /**
     * Only the first exported match is launched, in whatever order the package manager returned
     * the matches.
     */
    fun handleDeepLink(context: Context, url: String) : Boolean{
        Logger.iLog(tag, "In handleDeepLink")
        val resolveInfos = queryResolveInfos(context, url)
        if(resolveInfos.isNotEmpty()) {
            Logger.iLog(tag,"Resolve Info ${resolveInfos[0].activityInfo.name}")
            Logger.iLog(tag, "Resolve Info $resolveInfos")
            return launchResolvedIntent(context, url, resolveInfos[0])
        } else{
            Logger.iLog(tag, " Resolve Info Empty")
            return false
        }
    }

    /**
     * With null specifics and caller, the query lists the activities for deepLinkIntent alone;
     * non-exported ones are dropped because another app cannot start them.
     */
    fun queryResolveInfos(context: Context, deepLink: String): List<ResolveInfo> {
        val exportableActivities = mutableListOf<ResolveInfo>()
        val deepLinkIntent = buildIntent(deepLink)
        val resolveInfos = context.packageManager.queryIntentActivityOptions(null, null, deepLinkIntent, 0)

        for (resolveInfo in resolveInfos) {
            val activityInfo = resolveInfo.activityInfo
            if (activityInfo.exported) exportableActivities.add(resolveInfo)
        }

        return exportableActivities
    }

    fun buildIntent(url: String): Intent {
        val uri = Uri.parse(url)
        // The scheme check is case-sensitive, so 'INTENT:' takes the ACTION_VIEW branch; a null
        // scheme does too, because Kotlin's equals on a null String gives false.
        return if (uri.scheme.equals("intent", ignoreCase = false)) toBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
        else Intent().apply { action = Intent.ACTION_VIEW; data = uri }
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing component and selector means the URL can reach only
     * activities that accept browsable links, never a class it names directly.
     */
    private fun toBrowsableIntent(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    /**
     * Returns null when the URL cannot be parsed or has no browser_fallback_url string extra.
     */
    fun getFallbackUrl(intentUrl: String): String? {
        var fallbackUrl: String? = null
        try {
            fallbackUrl = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
        } catch (ex: URISyntaxException) {
            Logger.iLog(tag, "Exception while getting Fallback Url :" + ex.message)
        }
        return fallbackUrl
    }
}
