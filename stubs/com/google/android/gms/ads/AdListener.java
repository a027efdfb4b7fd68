package com.google.android.gms.ads;

/**
 * Stand-in for the ads listener: the ad stand-ins call these on the main thread; each does
 * nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
