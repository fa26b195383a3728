/*
 * Robolectric shadow for WebView. It records each script passed to evaluateJavascript in scripts
 * before ShadowWebView handles it, and it sends setFrame straight to View's own implementation
 * through a reflector, so layout gives the view real bounds. Tests reach the list through
 * scriptsOf, which works only when this shadow is registered for the view, and call showWindowOf
 * to mark the window as shown.
 */
package ai.bellalin.testutil

import android.app.Activity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Plays the parts of the browser engine Robolectric leaves out: keeps every script evaluated into a
 * WebView (ShadowWebView keeps only the last one) and gives a laid-out WebView the frame its parent
 * lays out (Robolectric hands it to an engine that is not there, leaving it 0x0). Use with
 * @Config(shadows = [ScriptRecordingWebViewShadow::class]).
 */
@Implements(WebView::class)
class ScriptRecordingWebViewShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @RealObject
    private lateinit var webView: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Calling super keeps ShadowWebView's own behaviour, including its record of the last
        // script.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, webView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    companion object {
        fun scriptsOf(view: WebView): MutableList<String> =
            Shadow.extract<ScriptRecordingWebViewShadow>(view).scripts

        /** The window manager's word that the activity's window is shown (Robolectric never sends it). */
        fun showWindowOf(activity: Activity) {
            val root = activity.window.decorView.parent
            // The decor view's parent is the window's view root, and dispatchAppVisibility is
            // looked up by reflection on that parent's runtime class and called with true.
            root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
        }
    }
}
