// Stand-in for the host ad SDK's native ad container: the publisher's layout root for a native ad,
// with the ids of the views that show each asset (null where the publisher gives none).
package ai.bellalin.ads.containers

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BellalinNativeAdContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    var titleViewId: Int? = null
    var ratingViewId: Int? = null
    var descriptionViewId: Int? = null
    var ctaViewId: Int? = null
    var sponsoredViewId: Int? = null
    var iconViewId: Int? = null
    var adChoicesViewId: Int? = null
    var mediaViewId: Int? = null
}
