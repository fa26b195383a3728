// Stand-in for the host ad SDK's HTTP error: why a request failed.
package ai.bellalin.core

class HttpError(val type: Type, val message: String?) {
    enum class Type {
        UNKNOWN,
        NETWORK,
        TIMEOUT,
        HTTP
    }
}
