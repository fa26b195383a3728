/*
 * Converts the view's mOrientationProperties through OrientationProperties.getConvertor and stores
 * the result's string form in the shared orientPropJson reference for the loader.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import kotlin.jvm.internal.Ref

internal class OrientationPropertiesTask(
  private val `orientPropJson`: Ref.ObjectRef<String>,
  private val `view`: BellalinRenderView,
) {
  public suspend fun invokeCoroutine() {
    this.orientPropJson.element = OrientationProperties.getConvertor.convert(view.mOrientationProperties).toString()
  }
}
