// Stand-in for the host ad SDK's event request: a tracking URL with its retry settings (retries,
// ms between tries, ms after the first try when no retry starts any more).
package ai.bellalin.prime

data class EventRequest(
    val url: String,
    val maxRetries: Int,
    val retryInterval: Long,
    val retryTimeOut: Long,
    val options: RequestOptions
)
