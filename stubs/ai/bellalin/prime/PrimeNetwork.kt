// Stand-in for the host ad SDK's event network: fires tracking URLs with retries, and fills URL
// macros.
package ai.bellalin.prime

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.HttpClient
import ai.bellalin.core.HttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object PrimeNetwork {
    private const val TAG = "PrimeNetwork"

    /**
     * Requests the URL until it succeeds, retrying up to maxRetries times, retryInterval ms apart,
     * and starting no retry once retryTimeOut ms have passed since the first try. Cancelling the
     * caller stops the retries.
     */
    suspend fun send(request: EventRequest) = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        var retries = 0
        while (true) {
            val response = HttpClient(HttpRequest(request.options.method, request.url)).execute()
            if (!response.hasError()) return@withContext
            if (retries >= request.maxRetries) break
            delay(request.retryInterval)
            if ((System.nanoTime() - start) / 1_000_000 >= request.retryTimeOut) break
            retries++
        }
        Logger.iLog(TAG, "Giving up on ${request.url} after ${retries + 1} tries")
    }

    /**
     * Every occurrence of macro in url replaced by value, as it is.
     */
    fun replaceMacro(url: String, macro: String, value: String): String = url.replace(macro, value)
}
