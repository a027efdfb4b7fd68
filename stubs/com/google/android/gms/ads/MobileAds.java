package com.google.android.gms.ads;

import android.content.Context;

import com.brilenia.murlan.log.LocalLog;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the ads entry point: initialization and the rewarded video ad.
 */
public final class MobileAds {

    private static final LocalLog log = new LocalLog(MobileAds.class);

    private MobileAds() {
    }

    /**
     * The stand-in ads need no set-up; the app id is only logged.
     */
    public static void initialize(Context context, String applicationId) {
        log.debug("[initialize] " + applicationId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Each call gives a new ad, while the library returns a singleton.
        return new RewardedVideoAd();
    }
}
