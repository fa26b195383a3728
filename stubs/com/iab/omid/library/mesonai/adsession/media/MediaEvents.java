// Stand-in for the Open Measurement SDK: a session's video playback events. Records each event, in order,
// as its name with its arguments (e.g. "start(30.0, 1.0)", "firstQuartile").
package com.iab.omid.library.mesonai.adsession.media;

import com.iab.omid.library.mesonai.adsession.AdSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaEvents {
    private final AdSession adSession;
    private final List<String> events = new ArrayList<>();

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /** Throws IllegalArgumentException when adSession is null. */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        // Only null is checked; the OM SDK also requires a NATIVE media events owner and an
        // unstarted session.
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        // Any values are recorded; the OM SDK rejects a duration of zero or less and a volume
        // outside 0 to 1.
        record("start(" + duration + ", " + mediaPlayerVolume + ")");
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void bufferStart() {
        record("bufferStart");
    }

    public void bufferFinish() {
        record("bufferFinish");
    }

    public void skipped() {
        record("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        record("volumeChange(" + mediaPlayerVolume + ")");
    }

    public void playerStateChange(PlayerState playerState) {
        record("playerStateChange(" + playerState + ")");
    }

    public void adUserInteraction(InteractionType interactionType) {
        record("adUserInteraction(" + interactionType + ")");
    }

    public AdSession getAdSession() {
        return adSession;
    }

    public List<String> getEvents() {
        return Collections.unmodifiableList(events);
    }

    private void record(String event) {
        events.add(event);
    }
}
