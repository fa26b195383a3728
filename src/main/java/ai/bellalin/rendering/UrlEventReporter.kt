/*
 * Sends tracking URLs as fire-and-forget GET requests, with retries, on a shared coroutine scope.
 * One entry point substitutes caller-supplied placeholders literally. The other walks every VAST
 * macro and fills each from the clock, a fixed value or the caller's map. Retry settings start at
 * the EventReporting defaults until loadConfig replaces them, and each request reads them when it
 * is built.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.core.CoreConfig
import ai.bellalin.core.HttpMethod
import ai.bellalin.core.ResponseType
import ai.bellalin.prime.ServiceLocator
import ai.bellalin.prime.EventRequest
import ai.bellalin.prime.PrimeNetwork
import ai.bellalin.prime.RequestOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UrlEventReporter {

    /**
     * Retry settings begin at the EventReporting defaults. They change only when loadConfig runs,
     * which affects requests built afterwards.
     */
    private var eventReporting = MediationClientConfig.EventReporting()
    private var maxRetries: Int = eventReporting.maxRetries
    private var retryInterval: Long = eventReporting.retryInterval
    private var retryTimeOut: Long = eventReporting.retryTimeOut
    /**
     * This scope runs on the main dispatcher. PrimeNetwork.send is a suspending call made from it.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())

    fun loadConfig() {
        // This throws if the registered config is not a MediationClientConfig or if its
        // eventReporting is null. In that case the previous values stay.
        eventReporting =
            (ServiceLocator.getConfig(CoreConfig.MEDIATION_CLIENT) as MediationClientConfig).eventReporting!!
        maxRetries = eventReporting.maxRetries
        retryInterval = eventReporting.retryInterval
        retryTimeOut = eventReporting.retryTimeOut
    }

    fun fireReplacingMacros(url: String, macros: Map<String, String>) {
        // Returns at once. The macro replacement and the request both run later inside the
        // launched coroutine.
        scope.launch {
            sendEvent(replaceMacros(url, macros))
        }
    }

    fun fireExpandingMacros(url: String, macros: Map<String, String>) {
        scope.launch {
            sendEvent(expandMacros(url, macros))
        }
    }

    fun cancelAll() {
        // Only the running child jobs are cancelled. The scope's own Job stays active, so later
        // fire calls still launch.
        scope.coroutineContext.cancelChildren()
    }

    private fun expandMacros(url: String, macros: Map<String, String>): String {
        var mUrl = url
        // Each VastMacro constant is visited once, and the when expression must cover every
        // constant, so a new constant needs a branch here.
        VastResolver.VastMacro.values().forEach { macro ->
            mUrl = when (macro) {
                VastResolver.VastMacro.TIMESTAMP -> {
                    // Uses the device locale and local time with milliseconds and no zone offset.
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    val formattedDate = format.format(Date(System.currentTimeMillis()))
                    PrimeNetwork.replaceMacro(mUrl, macro.macroName, formattedDate)
                }
                VastResolver.VastMacro.BREAK_POSITION -> {
                    PrimeNetwork.replaceMacro(mUrl, macro.macroName, "4")
                }
                VastResolver.VastMacro.UNIVERSAL_AD_ID,
                VastResolver.VastMacro.PLAYER_STATE,
                VastResolver.VastMacro.ASSET_URI,
                VastResolver.VastMacro.CLICK_TYPE,
                VastResolver.VastMacro.INVENTORY_STATE,
                VastResolver.VastMacro.PLAYER_CAPABILITIES,
                -> {
                    // A macro missing from the map is left in the URL unchanged.
                    if (macros.containsKey(macro.macroName))
                        PrimeNetwork.replaceMacro(mUrl, macro.macroName, macros[macro.macroName]!!)
                    else mUrl
                }
                VastResolver.VastMacro.VAST_VERSIONS -> {
                    PrimeNetwork.replaceMacro(mUrl, macro.macroName, "2,3,5,6,7,8,11,12")
                }
                VastResolver.VastMacro.ERROR_CODE -> {
                    // Same missing-key behaviour as the group above, written with a null-safe
                    // lookup.
                    macros[macro.macroName]?.let { PrimeNetwork.replaceMacro(mUrl, macro.macroName, it) } ?: mUrl
                }
            }
        }
        return mUrl
    }

    /**
     * The URL is used both as the request target and in the EventRequest, along with the retry
     * settings current at this moment.
     */
    private suspend fun sendEvent(eventUrl: String) {
        val options = RequestOptions(
            method = HttpMethod.GET,
            type = ResponseType.TEXT,
            url = eventUrl,
        )
        val request = EventRequest(
            url = eventUrl,
            maxRetries = maxRetries,
            retryInterval = retryInterval,
            retryTimeOut = retryTimeOut,
            options = options,
        )
        PrimeNetwork.send(request)
    }

    private fun replaceMacros(mUrl: String, macros: Map<String, String>): String {
        var result = mUrl
        macros.entries.forEach {
            // This is plain text replacement in map iteration order. With {"[A]" to "x"},
            // "u?a=[A]&b=[A]" becomes "u?a=x&b=x", and text inserted by one entry can be replaced
            // by a later entry.
            result = result.replace(it.key, it.value)
        }
        return result
    }
}
