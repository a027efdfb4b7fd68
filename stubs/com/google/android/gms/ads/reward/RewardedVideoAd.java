package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import standin.Settings;

/**
 * Stand-in for the rewarded video ad: loadAd makes it loaded later on the main thread
 * (onRewardedVideoAdLoaded); show() uses up the loaded ad and plays it through at once on the
 * main thread: opened, started, completed, rewarded with the minutes of the murlan.reward
 * setting (10 by default), closed.
 */
public class RewardedVideoAd {

    /** The type of the reward: minutes of play time. */
    private static final String REWARD_TYPE = "minutes";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the unit id and never fails to load, unlike the library, which loads the named unit
     * and may report a failure.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Loads only while a listener is set, which the library's load does not require.
                if (listener != null) {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem(Integer.parseInt(Settings.get("murlan.reward", "10")), REWARD_TYPE));
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Nothing plays in the background, so there is nothing to pause.
     */
    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /**
     * Drops the listener and the loaded ad: no event follows.
     */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
