/*
 * Converts the view's mExpandProperties through ExpandProperties.getConvertor and stores the
 * result's string form in the shared expPropJson reference.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import kotlin.jvm.internal.Ref

internal class ExpandPropertiesTask(
  private val `expPropJson`: Ref.ObjectRef<String>,
  private val `view`: BellalinRenderView,
) {
  public suspend fun invokeCoroutine() {
    this.expPropJson.element = ExpandProperties.getConvertor.convert(view.mExpandProperties).toString()
  }
}
