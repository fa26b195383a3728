// Stand-in for the Open Measurement SDK: the player's size state.
package com.iab.omid.library.mesonai.adsession.media;

public enum PlayerState {
    MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN
}
