// Stand-in for the Open Measurement SDK: what counts as the impression.
package com.iab.omid.library.mesonai.adsession;

public enum ImpressionType {
    /**
     * The OM SDK has more values, such as LOADED.
     */
    DEFINED_BY_JAVASCRIPT, VIEWABLE
}
