// Stand-in for the host ad SDK's feature flags: whether the ad may ask the user for permissions.
package ai.bellalin.prime

object FeatureFlags {
    var permissionRequestsEnabled: Boolean = true

    fun isEnabled(): Boolean = permissionRequestsEnabled
}
