// Stand-in for the host ad SDK's permission tracker: counts the permission requests the ad has
// shown and not yet had answered (the host ignores the pause the permission dialog causes).
package ai.bellalin.core

object PermissionTracker {
    var pendingRequests: Int = 0
        private set

    fun trackRequest() {
        pendingRequests++
    }

    fun trackResult() {
        if (pendingRequests > 0) {
            pendingRequests--
        }
    }
}
