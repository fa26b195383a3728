/*
 * Writes the string form of the view's parent position JSON into the shared defPosJson reference.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref

internal class DefaultPositionTask(
  private val `defPosJson`: Ref.ObjectRef<String>,
  private val `view`: BellalinRenderView,
) {
  public suspend fun invokeCoroutine() {
    this.defPosJson.element = view.getParentPositionJson().toString()
  }
}
