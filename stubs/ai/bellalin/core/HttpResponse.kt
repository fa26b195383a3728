// Stand-in for the host ad SDK's HTTP response: status, content length, body text, or the error.
package ai.bellalin.core

class HttpResponse {
    var statusCode: Int = 0
    /** -1 when unknown. */
    var contentLength: Long = -1
    /** null on success. */
    var error: HttpError? = null
    internal var bodyText: String? = null

    fun hasError(): Boolean = error != null

    fun body(): String? = bodyText
}
