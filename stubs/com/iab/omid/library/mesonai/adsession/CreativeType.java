// Stand-in for the Open Measurement SDK: the kind of creative a session measures.
package com.iab.omid.library.mesonai.adsession;

public enum CreativeType {
    /**
     * The OM SDK also has HTML_DISPLAY and AUDIO.
     */
    DEFINED_BY_JAVASCRIPT, NATIVE_DISPLAY, VIDEO
}
