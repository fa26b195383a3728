// Stand-in for the host ad SDK's mediation client configuration: the retry settings for tracking
// event requests (served by ServiceLocator under CoreConfig.MEDIATION_CLIENT).
package ai.bellalin.common.core.configs

class MediationClientConfig {
    var eventReporting: EventReporting? = EventReporting()

    /**
     * Up to maxRetries retries, retryInterval ms apart, none started once retryTimeOut ms have
     * passed since the first try.
     */
    class EventReporting {
        var maxRetries: Int = 3
        var retryInterval: Long = 1000
        var retryTimeOut: Long = 10000
    }
}
