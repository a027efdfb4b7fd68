package com.google.android.gms.analytics;

import com.brilenia.murlan.log.LocalLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an analytics tracker: each hit sent, with the screen name set, goes to the log.
 */
public class Tracker {

    private static final LocalLog log = new LocalLog(Tracker.class);

    private final int configResId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(hit);
        if (screenName != null) {
            params.put("screenName", screenName);
        }
        // This stub only writes the hit to the local log, while the real Tracker sends hits to
        // Google Analytics.
        log.debug("[send] tracker " + configResId + " (advertising id " + advertisingIdCollection + "): " + params);
    }
}
