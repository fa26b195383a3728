/*
 * Builds an OMID ad session for an ad rendered in a WebView, where the page's own JavaScript
 * defines the creative type, declares the impression and owns both impression and media events. It
 * overrides createAdEvents from OmidSessionTracker and stores the new session in the inherited
 * adSession field.
 */
package ai.bellalin.rendering

import android.webkit.WebView
import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.AdSessionConfiguration
import com.iab.omid.library.mesonai.adsession.AdSessionContext
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner

class AdSessionStarter : OmidSessionTracker() {
    override fun createAdEvents() {
        // Create an AdSessionConfiguration from the CreativeType, ImpressionType, Owner, and
        // isolateVerificationScripts arguments.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.DEFINED_BY_JAVASCRIPT,
            ImpressionType.DEFINED_BY_JAVASCRIPT,
            Owner.JAVASCRIPT,
            Owner.JAVASCRIPT,
            false
        )
        // viewState must be non-null and its adView must be a WebView before this runs; otherwise
        // the !! or the cast below throws.
        val adWebView = viewState!!.adView
        // WebView-based ads
        adSession = AdSession.createAdSession(
            adSessionConfiguration,
            AdSessionContext.createHtmlAdSessionContext(
                partner,
                adWebView as WebView,
                null,
                ""
            )
        )
    }
}
