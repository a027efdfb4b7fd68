/*
 * Describes one player's entry inside a Room: identity, invite answer, online flag, last activity
 * time, icon, an optional nested RealTimeMessage and a status number. Three constructors fill more
 * and more fields. status starts at -1 unless the full constructor or setStatus supplies one, and
 * Firebase leaves it at -1 when the stored entry has none. isConnectedToRoom is derived from the
 * invite answer and excluded from storage.
 */
package com.brilenia.murlan.util.db.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.Date;

/**
 * DB model as a Room Player
 */
public class RoomPlayer implements Serializable {

    private String playerId;
    private String displayName;
    private String inviteAccepted;
    private boolean isActive;
    private long lastActived;
    private String iconImageUri;
    private RealTimeMessage message;
    /**
     * -1 is the value for every object not given a status: the no-arg, three-argument and
     * seven-argument constructors all leave it unchanged.
     */
    private int status = -1;

    public RoomPlayer() {
        /*@Required by FirebaseDB*/
    }

    /**
     * Starts a new entry with inviteAccepted "W", isActive false, lastActived set to the current
     * time in milliseconds and message null. isConnectedToRoom therefore reports false until
     * inviteAccepted is changed to "Y".
     */
    public RoomPlayer(String playerId, String displayName, String iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
        this.inviteAccepted = "W";
        this.isActive = false;
        this.lastActived = (new Date()).getTime();

    }

    public RoomPlayer(String playerId, String displayName, String inviteAccepted, boolean isActive, long lastActived, String iconImageUri, RealTimeMessage message) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.inviteAccepted = inviteAccepted;
        this.isActive = isActive;
        this.lastActived = lastActived;
        this.iconImageUri = iconImageUri;
        this.message = message;
    }

    public RoomPlayer(String playerId, String displayName, String inviteAccepted, boolean isActive, long lastActived, String iconImageUri, RealTimeMessage message, int status) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.inviteAccepted = inviteAccepted;
        this.isActive = isActive;
        this.lastActived = lastActived;
        this.iconImageUri = iconImageUri;
        this.message = message;
        this.status = status;
    }


    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInviteAccepted() {
        return inviteAccepted;
    }

    public void setInviteAccepted(String inviteAccepted) {
        this.inviteAccepted = inviteAccepted;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public long getLastActived() {
        return lastActived;
    }

    public void setLastActived(long lastActived) {
        this.lastActived = lastActived;
    }

    public String getIconImageUri() {
        return iconImageUri;
    }

    public void setIconImageUri(String iconImageUri) {
        this.iconImageUri = iconImageUri;
    }

    public RealTimeMessage getMessage() {
        return message;
    }

    public void setMessage(RealTimeMessage message) {
        this.message = message;
    }

    /**
     * True only for the exact value "Y"; "W", lowercase "y" and any other value give false.
     * inviteAccepted must be non-null, or equals throws NullPointerException, which is what
     * happens for an object from the no-arg constructor whose field was never set.
     */
    @Exclude
    public boolean isConnectedToRoom() {
        return (inviteAccepted.equals("Y"));
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Calls isConnectedToRoom, so it has the same non-null requirement on inviteAccepted. The
     * nested message is not included in the output.
     */
    @Override
    public String toString() {
        return "\nplayerId: " + playerId
                + "\ndisplayName: " + displayName
                + "\ninviteAccepted: " + inviteAccepted
                + "\nisActive: " + isActive
                + "\nlastActived: " + lastActived
                + "\niconImageUri: " + iconImageUri
                + "\nisConnectedToRoom: " + isConnectedToRoom()
                + "\nstatus: " + status
                + "\n";
    }
}
