// Stand-in for the host ad SDK's native image view: where the publisher wants a native ad image
// (icon, AdChoices); the renderer fills it with its own child views.
package ai.bellalin.ads.containers

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BellalinImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle)
