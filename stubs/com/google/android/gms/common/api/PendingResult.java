package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Play services pending result: holds a result computed at the call and hands it
 * to the callback later on the main thread.
 */
public class PendingResult<R> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Each call posts the result again, while the library allows only one callback per result.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
