package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brilenia.murlan.log.LocalLog;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import standin.Settings;

/**
 * Stand-in for the Play services sign-in client: connect() signs in this device's local player,
 * named by the murlan.player setting, with the account of the murlan.account setting, and calls
 * onConnected back later on the main thread. Such a sign-in never fails, so the connection
 * failure listener is never called.
 */
public class GoogleApiClient {

    private static final LocalLog log = new LocalLog(GoogleApiClient.class);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting;
    private boolean connected;
    private String accountName;
    private String playerName;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Signs in the local player; onConnected follows on the main thread. Does nothing while
     * connected or connecting.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // a disconnect() in the meantime cancels the sign-in
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                accountName = Settings.account();
                playerName = Settings.player();
                log.debug("[connect] signed in " + playerName + " (" + accountName + ")");
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    /**
     * Ends the session; a later connect() signs in again.
     */
    public void disconnect() {
        connecting = false;
        connected = false;
        accountName = null;
        playerName = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The account signed in on this client, null while not connected (used by the Games stand-in).
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * The display name of the player signed in on this client, null while not connected.
     */
    public String getPlayerName() {
        return playerName;
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Kept for the callers: the local sign-in never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Every service of the stand-in is always available, so the api asked for changes nothing.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The local player grants every scope, so the scope asked for changes nothing.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds with no api added, whereas the library's build throws IllegalStateException until
         * addApi has been called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
