// Stand-in for the Open Measurement SDK: a video ad's VAST properties sent with the loaded event
// (skippable, autoplay, position).
package com.iab.omid.library.mesonai.adsession.media;

public final class VastProperties {
    private final boolean skippable;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        return new VastProperties(false, isAutoPlay, position);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public Position getPosition() {
        return position;
    }
}
