// Stand-in for the host ad SDK's HTTP request: method, URL, optional headers and body, and the
// timeout in ms (used for both connecting and reading).
package ai.bellalin.core

class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String>? = null,
    val body: String? = null,
    val timeout: Int = 15000
)
