package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for a Play Games player: id, display name and picture.
 */
public final class Player {

    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Local players earn no title: null.
     */
    public String getTitle() {
        return null;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
