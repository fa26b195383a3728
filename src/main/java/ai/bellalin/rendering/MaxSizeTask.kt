/*
 * Writes the string form of getSizeJsonOf for the view into the shared maxSizeJson reference.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref

internal class MaxSizeTask(
    private val `maxSizeJson`: Ref.ObjectRef<String>,
    private val `view`: BellalinRenderView,
) {
  public suspend fun invokeCoroutine() {
    this.maxSizeJson.element = BellalinRenderView.getSizeJsonOf(view).toString()
  }
}
