package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class PositionLoader(
    private val `view`: RenderView,
    private val `currPosJson`: Ref.ObjectRef<String>,
) {
  /**
   * Writes the result into currPosJson instead of returning it; await rethrows any failure.
   */
  public suspend fun invokeCoroutine() {
    val job = RenderView.getScope(view).async {
      currPosJson.element = view.currentPositionJson.toString()
    }
    job.await()
  }
}
