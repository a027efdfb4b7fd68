package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services result callback: receives the result of a PendingResult.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
