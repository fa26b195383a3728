// Stand-in for the Open Measurement SDK: a session's ad events. Records the first loaded event (with its
// VAST properties, if any) and the first impression; later calls are ignored.
package com.iab.omid.library.mesonai.adsession;

import com.iab.omid.library.mesonai.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;
    private boolean loaded;
    private VastProperties vastProperties;
    private boolean impressionOccurred;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /** Throws IllegalArgumentException when adSession is null. */
    public static AdEvents createAdEvents(AdSession adSession) {
        // Only null is rejected; the OM SDK also throws IllegalStateException when the session
        // already has AdEvents or has finished.
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        loaded = true;
    }

    public void loaded(VastProperties vastProperties) {
        if (!loaded) {
            loaded = true;
            this.vastProperties = vastProperties;
        }
    }

    public void impressionOccurred() {
        // Sets the flag unconditionally, whereas the OM SDK throws IllegalStateException when the
        // session has not started.
        impressionOccurred = true;
    }

    public AdSession getAdSession() {
        return adSession;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public VastProperties getVastProperties() {
        return vastProperties;
    }

    public boolean isImpressionOccurred() {
        return impressionOccurred;
    }
}
