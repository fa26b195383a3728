// Stand-in for the Open Measurement SDK: a user interaction with a video ad.
package com.iab.omid.library.mesonai.adsession.media;

public enum InteractionType {
    /**
     * The OM SDK also has INVITATION_ACCEPTED.
     */
    CLICK
}
