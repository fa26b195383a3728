/*
 * Holds an optional View, a text reason and a purpose category, all mutable and nullable,
 * defaulting to null.
 */
package ai.bellalin.rendering

import android.view.View

data class ObstructionView(
    var view: View? = null,
    var reason: String? = null,
    var purpose: ObstructionPurpose? = null,
) {
    enum class ObstructionPurpose {
        VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
    }
}
