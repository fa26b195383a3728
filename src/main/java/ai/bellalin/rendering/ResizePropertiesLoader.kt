/*
 * Runs ResizePropertiesTask in the view's scope and suspends until it finishes, so resizePropJson
 * then holds the converted resize properties.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class ResizePropertiesLoader(
    private val `view`: BellalinRenderView,
    private val `resizePropJson`: Ref.ObjectRef<String>,
) {
  public suspend fun invokeCoroutine() {
    val job = BellalinRenderView.getScope(view).async {
      ResizePropertiesTask(resizePropJson, view).invokeCoroutine()
    }
    job.await()
  }
}
