// Stand-in for the Open Measurement SDK: who reports a kind of event (the creative's JavaScript, the app, nobody).
package com.iab.omid.library.mesonai.adsession;

public enum Owner {
    JAVASCRIPT, NATIVE, NONE
}
