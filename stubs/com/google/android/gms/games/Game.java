package com.google.android.gms.games;

import java.io.Serializable;

/**
 * Stand-in for the Play Games description of a game, passed as an intent extra.
 */
public final class Game implements Serializable {

    private final String applicationId;
    private final String displayName;

    public Game(String applicationId, String displayName) {
        this.applicationId = applicationId;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName + " (" + applicationId + ")";
    }
}
