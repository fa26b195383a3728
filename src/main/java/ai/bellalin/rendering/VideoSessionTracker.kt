/*
 * Overrides createAdEvents of OmidSessionTracker to store in adSession an OM session for video on
 * the view state's WebView.
 */
package ai.bellalin.rendering

import android.webkit.WebView
import com.iab.omid.library.mesonai.adsession.AdSession
import com.iab.omid.library.mesonai.adsession.AdSessionConfiguration
import com.iab.omid.library.mesonai.adsession.AdSessionContext
import com.iab.omid.library.mesonai.adsession.CreativeType
import com.iab.omid.library.mesonai.adsession.ImpressionType
import com.iab.omid.library.mesonai.adsession.Owner

/**
 * Builds an HTML OM ad session for a video creative whose JavaScript defines the impression and
 * owns both event sources.
 */
class VideoSessionTracker : OmidSessionTracker() {
    /**
     * Replaces adSession on every call; the HTML context is built from partner, the view state's
     * WebView and no content URL.
     */
    override fun createAdEvents() {
        // The arguments are, in order: creative type, impression type, impression owner, media
        // events owner, and false for isolating verification scripts.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.VIDEO,
            ImpressionType.DEFINED_BY_JAVASCRIPT,
            Owner.JAVASCRIPT,
            Owner.JAVASCRIPT,
            false
        )
        // Throws if viewState is null or its adView is not a WebView.
        adSession = AdSession.createAdSession(
            adSessionConfiguration,
            AdSessionContext.createHtmlAdSessionContext(
                partner,
                viewState!!.adView as WebView,
                null,
                ""
            )
        )
    }
}
