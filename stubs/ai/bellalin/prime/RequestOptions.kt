// Stand-in for the host ad SDK's event request options: how an event URL is requested.
package ai.bellalin.prime

import ai.bellalin.core.HttpMethod
import ai.bellalin.core.ResponseType

data class RequestOptions(
    val method: HttpMethod,
    val type: ResponseType,
    val url: String
)
