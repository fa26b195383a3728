/*
 * Writes the view's position JSON string into currPosJson from a coroutine in the view's scope,
 * with no separate task class.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class PositionLoader(
    private val `view`: BellalinRenderView,
    private val `currPosJson`: Ref.ObjectRef<String>,
) {
  public suspend fun invokeCoroutine() {
    val job = BellalinRenderView.getScope(view).async {
      currPosJson.element = view.getPositionJson().toString()
    }
    // Awaiting means currPosJson is set before this returns, and any exception from the write is
    // rethrown here.
    job.await()
  }
}
