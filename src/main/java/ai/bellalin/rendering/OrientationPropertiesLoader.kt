/*
 * Runs OrientationPropertiesTask in the view's scope and suspends until it finishes, so
 * orientPropJson then holds the converted orientation properties.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

internal class OrientationPropertiesLoader(
    private val `view`: BellalinRenderView,
    private val `orientPropJson`: Ref.ObjectRef<String>,
) {
  public suspend fun invokeCoroutine() {
    val job = BellalinRenderView.getScope(view).async {
      OrientationPropertiesTask(orientPropJson, view).invokeCoroutine()
    }
    job.await()
  }
}
