// Stand-in for the Open Measurement SDK: why a view over the ad is not counted as hiding it.
package com.iab.omid.library.mesonai.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
}
