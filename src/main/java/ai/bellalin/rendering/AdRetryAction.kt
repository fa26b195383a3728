/*
 * Hands the wrapped render view to BellalinRenderView.broadcastStateChangeOf when executed.
 */
package ai.bellalin.rendering

internal class AdRetryAction constructor(private val renderView: BellalinRenderView) {
    fun execute() {
        BellalinRenderView.broadcastStateChangeOf(renderView)
    }
}
