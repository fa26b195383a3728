/*
 * Converts the view's mResizeProperties through ResizeProperties.getConvertor and stores the
 * result's string form in the shared resizePropJson reference.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import kotlin.jvm.internal.Ref

internal class ResizePropertiesTask(
  private val `resizePropJson`: Ref.ObjectRef<String>,
  private val `view`: BellalinRenderView,
) {
  public suspend fun invokeCoroutine() {
    this.resizePropJson.element = ResizeProperties.getConvertor.convert(view.mResizeProperties).toString()
  }
}
