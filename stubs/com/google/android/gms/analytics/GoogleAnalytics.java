package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service of the app: makes the trackers.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker configured by the xml resource of that id.
     */
    public Tracker newTracker(int configResId) {
        // Reads no xml resource, and the id is only logged.
        return new Tracker(configResId);
    }
}
