// Stand-in for the host ad SDK's service locator: serves the configurations by key, made with their
// defaults on first use unless the host has set them.
package ai.bellalin.prime

import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.CoreConfig

object ServiceLocator {
    private val configs = HashMap<CoreConfig, Any>()

    /**
     * RENDER gives a RenderConfig, MEDIATION_CLIENT a MediationClientConfig.
     */
    fun getConfig(key: CoreConfig): Any = synchronized(configs) {
        configs.getOrPut(key) {
            when (key) {
                CoreConfig.RENDER -> RenderConfig()
                CoreConfig.MEDIATION_CLIENT -> MediationClientConfig()
            }
        }
    }

    fun setConfig(key: CoreConfig, value: Any) {
        synchronized(configs) {
            configs[key] = value
        }
    }
}
