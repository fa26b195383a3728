// Stand-in for the host ad SDK's configuration keys: which configuration ServiceLocator serves.
package ai.bellalin.core

enum class CoreConfig {
    /** RenderConfig */
    RENDER,

    /** MediationClientConfig */
    MEDIATION_CLIENT
}
