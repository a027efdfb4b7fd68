package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brilenia.murlan.log.LocalLog;

/**
 * Stand-in for the full-screen interstitial ad: loadAd makes it loaded later on the main thread
 * (onAdLoaded); show() uses up the loaded ad, then onAdClosed follows on the main thread, as if the
 * user had closed it at once.
 */
public class InterstitialAd {

    private static final LocalLog log = new LocalLog(InterstitialAd.class);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The listener is read when each event is delivered, so one set after loadAd still hears it.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs no ad unit id and never fails to load, unlike the library, which throws when loadAd
     * comes before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            log.warn("[show] ad " + adUnitId + " is not loaded yet");
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
