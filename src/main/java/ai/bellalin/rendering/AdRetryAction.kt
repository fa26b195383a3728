package ai.bellalin.rendering

class AdRetryAction constructor(private val renderView: RenderView) {
    fun execute() {
        // Re-broadcasts the view's current state rather than moving it to a new one.
        RenderView.broadcastStateChangeOf(renderView)
    }
}
