/*
 * Runs ExpandPropertiesTask in the view's scope and suspends until it finishes, so expPropJson
 * then holds the converted expand properties.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class ExpandPropertiesLoader(
    private val `view`: BellalinRenderView,
    private val `expPropJson`: Ref.ObjectRef<String>,
) {
  public suspend fun invokeCoroutine() {
    val job = BellalinRenderView.getScope(view).async {
      ExpandPropertiesTask(expPropJson, view).invokeCoroutine()
    }
    job.await()
  }
}
