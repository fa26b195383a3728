/*
 * Runs the blockable click action on the view's scope and suspends until that job completes.
 */
package ai.bellalin.rendering

internal class BlockableActionLauncher(
    private val renderView: BellalinRenderView,
    private val action: String,
) {

    suspend operator fun invoke() {
        BlockableActionSender.invoke(renderView, action).await()
    }
}
