/*
 * Moves a render view into a full-screen activity and back again. With a valid URL, expand builds
 * a new inline render view that loads it; otherwise it takes the current view out of its parent,
 * leaves a placeholder in its slot and hands the view itself over. Either way the view is
 * registered with BellalinFullScreenActivity, and the index it returns is sent in the start
 * intent. restoreInline puts the original view back at the saved index and removes the
 * placeholder, which it finds by MAX_VIEW_ID. The parent and index are recorded on the first
 * expand only.
 */
package ai.bellalin.rendering

import ai.bellalin.common.utils.Logger
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.RelativeLayout

internal class ExpandableRenderView(private val renderView: BellalinRenderView) {

    /**
     * Parent and child index from the first expand, kept across later expands so restoreInline
     * returns the view to that first slot.
     */
    private var originalParent: ViewGroup? = null
    private var placeholderIndex = 0
    private var usingUrl = false

    companion object{
        private val tag = ExpandableRenderView::class.java.simpleName
    }

    init {
        usingUrl = false
    }

    fun expand(url: String?, expandProperties: ExpandProperties)
    {
        // Only the first expand records the parent, and the view must be attached at that point or
        // the !! on the next line throws.
        if (originalParent == null) {
            originalParent = renderView.parent as ViewGroup?
            placeholderIndex = originalParent!!.indexOfChild(renderView)
        }
        var index = 0
        // URLUtil.isValidUrl returns false for null, so a null url always takes the placeholder
        // branch.
        usingUrl = URLUtil.isValidUrl(url)
        if (usingUrl) {
            try {
                // The new view links back to renderView through setOriginalRenderView; any failure
                // here returns before an activity is started, which leaves the original view in
                // place.
                val expandedBrowserRendering = BellalinRenderView(AdContainer.PlacementType.PLACEMENT_TYPE_INLINE, RenderingMetaInfo(), null)
                expandedBrowserRendering.setupWebView()
                expandedBrowserRendering.setOriginalRenderView(renderView)
                expandedBrowserRendering.loadUrl(url!!)
                index = BellalinFullScreenActivity.registerContainer(expandedBrowserRendering)
                expandedBrowserRendering.updateCustomClose(expandProperties.useCustomClose == true)
            } catch (e: Exception) {
                Logger.iLog(tag, "Exception while initializing Expanded browser $e")
                return
            }
        } else {
            // The placeholder goes in before the view is registered, so the original layout keeps
            // the view's size while the view is shown full screen.
            insertPlaceholder(originalParent!!)
            index = BellalinFullScreenActivity.registerContainer(renderView)
        }
        // The index tells the activity which registered container to show.
        val intent = Intent(renderView.getContainerContext(), BellalinFullScreenActivity::class.java).apply {
            putExtra(BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE, BellalinFullScreenActivity.ACTIVITY_TYPE_AD)
            putExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE, BellalinFullScreenActivity.CONTAINER_TYPE_HTML)
            putExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_INDEX, index)
        }
        AppContextHolder.startActivity(renderView.getContainerContext(), intent)
    }

    fun restoreInline() {
        // Only a view with no original render view is restored, and the URL-loaded copy made in
        // expand has one set, so restoring that copy does nothing.
        if(renderView.getOriginalRenderView() == null){
            if (originalParent != null) {
                val rootView = originalParent!!.rootView
                if (rootView != null) {
                    val placeHolder = rootView.findViewById<View>(BellalinRenderView.MAX_VIEW_ID)
                    (renderView.parent as ViewGroup?)?.removeView(renderView)
                    (placeHolder?.parent as? ViewGroup)?.removeView(placeHolder)
                    // New RelativeLayout params sized to the parent's current width and height are
                    // used rather than the view's earlier params.
                    originalParent!!.addView(renderView, placeholderIndex, RelativeLayout.LayoutParams(originalParent!!.width, originalParent!!.height))
                    renderView.onRestoredToInline()
                }
            }
        }
    }

    /**
     * The placeholder takes the view's current pixel size and the MAX_VIEW_ID id, so restoreInline
     * can find it from the root view; it is added at placeholderIndex before the view is removed.
     */
    fun insertPlaceholder(renderViewParent: ViewGroup) {
        val placeHolder = FrameLayout(renderView.getContainerContext())
        val placeHolderParams = ViewGroup.LayoutParams(renderView.width, renderView.height)
        placeHolder.id = BellalinRenderView.MAX_VIEW_ID
        renderViewParent.addView(placeHolder, placeholderIndex, placeHolderParams)
        renderViewParent.removeView(renderView)
    }
}
