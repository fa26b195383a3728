// Stand-in for the host ad SDK's native media view: where the publisher wants the native ad's media
// (image or video); the renderer fills it with its own child views.
package ai.bellalin.ads.containers

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BellalinMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle)
