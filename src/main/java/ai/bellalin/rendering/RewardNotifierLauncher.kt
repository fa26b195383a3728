/*
 * Exposes RewardNotifier as a suspending call on one render view, returning its Deferred.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.Deferred

internal class RewardNotifierLauncher(private val renderView: BellalinRenderView) {

    /**
     * Returns the Deferred unawaited, so the callback may still be pending.
     */
    suspend operator fun invoke(): Deferred<Unit> = RewardNotifier.invoke(renderView)
}
