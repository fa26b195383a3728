// Stand-in for the Open Measurement SDK: its activation state (active, application context, time of last
// activity). Records state only; nothing is measured.
package com.iab.omid.library.mesonai;

import android.content.Context;
import android.os.SystemClock;

public final class Omid {
    private static boolean active;
    private static Context appContext;
    private static long lastActivity;

    private Omid() {
    }

    public static boolean isActive() {
        return active;
    }

    /** Activates the SDK; a null context is accepted. */
    public static void activate(Context context) {
        // A null context is accepted here, unlike the OM SDK, which throws
        // IllegalArgumentException for one.
        active = true;
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void updateLastActivity() {
        lastActivity = SystemClock.uptimeMillis();
    }

    /** Back to the inactive state (for tests). */
    public static void reset() {
        active = false;
        appContext = null;
        lastActivity = 0;
    }
}
