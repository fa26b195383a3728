// Stand-in for the Open Measurement SDK: a measurement session. Records its configuration and context,
// whether it started and finished, the ad view and the friendly obstructions; measures nothing.
package com.iab.omid.library.mesonai.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<FriendlyObstruction> friendlyObstructions = new ArrayList<>();
    private WeakReference<View> adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /** Throws IllegalArgumentException when either argument is null. */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        // Activation is not checked here; the OM SDK throws IllegalStateException when
        // Omid.isActive() is false.
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new AdSession(configuration, context);
    }

    public void start() {
        started = true;
    }

    /** Ends the session and lets go of the ad view and the obstructions. */
    public void finish() {
        finished = true;
        adView = null;
        friendlyObstructions.clear();
    }

    public void registerAdView(View view) {
        adView = view == null ? null : new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        // Every call appends an entry, even for a view already added; the OM SDK registers a view
        // once and validates the reason text.
        friendlyObstructions.add(new FriendlyObstruction(view, purpose, detailedReason));
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public AdSessionContext getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public View getAdView() {
        return adView == null ? null : adView.get();
    }

    public List<FriendlyObstruction> getFriendlyObstructions() {
        return Collections.unmodifiableList(friendlyObstructions);
    }

    /** A view registered as a friendly obstruction, with its purpose and reason. */
    public static final class FriendlyObstruction {
        private final WeakReference<View> view;
        private final FriendlyObstructionPurpose purpose;
        private final String detailedReason;

        FriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
            this.view = new WeakReference<>(view);
            this.purpose = purpose;
            this.detailedReason = detailedReason;
        }

        public View getView() {
            return view.get();
        }

        public FriendlyObstructionPurpose getPurpose() {
            return purpose;
        }

        public String getDetailedReason() {
            return detailedReason;
        }
    }
}
