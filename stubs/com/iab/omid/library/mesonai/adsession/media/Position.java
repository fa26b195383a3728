// Stand-in for the Open Measurement SDK: where a video ad plays relative to content.
package com.iab.omid.library.mesonai.adsession.media;

public enum Position {
    /**
     * The OM SDK also has PREROLL, MIDROLL, POSTROLL.
     */
    STANDALONE
}
