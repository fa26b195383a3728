/*
 * Runs DefaultPositionTask in the view's scope and suspends until it finishes, so defPosJson then
 * holds the parent position JSON.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class DefaultPositionLoader(
    private val `view`: BellalinRenderView,
    private val `defPosJson`: Ref.ObjectRef<String>,
) {
  public suspend fun invokeCoroutine() {
    val job = BellalinRenderView.getScope(view).async {
      DefaultPositionTask(defPosJson, view).invokeCoroutine()
    }
    job.await()
  }
}
