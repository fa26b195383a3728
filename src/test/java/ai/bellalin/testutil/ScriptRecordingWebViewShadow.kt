package ai.bellalin.testutil

import android.app.Activity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the parts of the browser engine and window manager Robolectric leaves out: keeps every
 * script evaluated into a WebView (ShadowWebView keeps only the last one) and measures the WebView
 * to the size its parent offers, as the engine does. Use with
 * @Config(shadows = [ScriptRecordingWebViewShadow::class]).
 */
@Implements(WebView::class)
class ScriptRecordingWebViewShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    /** The engine sizes the view through WebView.PrivateAccess; Robolectric's engine does not. */
    private val privateAccess by lazy {
        Class.forName("android.webkit.WebView\$PrivateAccess").getDeclaredConstructor(WebView::class.java)
            .apply { isAccessible = true }.newInstance(realView)
    }

    private fun callPrivate(name: String, vararg args: Int): Any? =
        privateAccess.javaClass.getMethod(name, *Array(args.size) { Int::class.javaPrimitiveType })
            .invoke(privateAccess, *args.toTypedArray())

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        callPrivate("setMeasuredDimension", View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec))
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        callPrivate("super_setFrame", left, top, right, bottom) as Boolean

    companion object {
        fun scriptsOf(view: WebView): MutableList<String> =
            Shadow.extract<ScriptRecordingWebViewShadow>(view).scripts

        /** The window manager's word that the activity's window is shown (Robolectric never sends it). */
        fun showWindowOf(activity: Activity) {
            val root = activity.window.decorView.parent
            root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
        }
    }
}
