// Stand-in for the host ad SDK's expected response kinds for event requests.
package ai.bellalin.core

enum class ResponseType {
    TEXT
}
