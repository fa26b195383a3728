// Stand-in for the host ad SDK's HTTP method names used by its network requests.
package ai.bellalin.core

enum class HttpMethod {
    GET,
    HEAD
}
