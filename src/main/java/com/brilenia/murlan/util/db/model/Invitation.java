/*
 * Holds one invitation as read from or written to Firebase Realtime Database: host name, status,
 * creation time in milliseconds and room id. Firebase builds it through the no-arg constructor and
 * fills it through the setters. The members marked @Exclude live only in memory and are never
 * written, though Java serialization still includes key and listPosition.
 */
package com.brilenia.murlan.util.db.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.Date;

/**
 * DB model as an Invitation
 */
public class Invitation implements Serializable {

    private String inviteHostName;
    private String inviteStatus;
    private long inviteTimeMillis;
    private String roomId;
    /**
     * Not part of the stored data; it stays null until a caller sets it with setKey after reading.
     */
    private String key; // parent node key
    /**
     * Set by InvitationsAdapter.getView each time the row is drawn, so it holds the last drawn
     * position, not anything from the database.
     */
    private int listPosition; // requests list position

    public Invitation() {
        /*@Required by FirebaseDB*/
    }

    public Invitation(String inviteHostName, String inviteStatus, long inviteTimeMillis, String roomId) {
        this.inviteHostName = inviteHostName;
        this.inviteStatus = inviteStatus;
        this.inviteTimeMillis = inviteTimeMillis;
        this.roomId = roomId;
    }

    public String getInviteHostName() {
        return inviteHostName;
    }

    public void setInviteHostName(String inviteHostName) {
        this.inviteHostName = inviteHostName;
    }

    public String getInviteStatus() {
        return inviteStatus;
    }

    public void setInviteStatus(String inviteStatus) {
        this.inviteStatus = inviteStatus;
    }

    public long getInviteTimeMillis() {
        return inviteTimeMillis;
    }

    public void setInviteTimeMillis(long inviteTimeMillis) {
        this.inviteTimeMillis = inviteTimeMillis;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    @Exclude
    public int getListPosition() {
        return listPosition;
    }

    @Exclude
    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    /**
     * Builds a new Date on every call from inviteTimeMillis; an unset value of 0 gives the epoch
     * instant. It is excluded so Firebase does not store a derived inviteDate field beside the
     * millisecond value.
     */
    @Exclude
    public Date getInviteDate() {
        Date invDate = new Date();
        invDate.setTime(inviteTimeMillis);
        return invDate;
    }

    @Override
    public String toString() {
        return "\ninviteHostName: " + inviteHostName
                + "\ninviteStatus: " + inviteStatus
                + "\ninviteTimeMillis: " + inviteTimeMillis
                + "\nroomId: " + roomId
                + "\nkey: " + key
                + "\ninvite date: " + getInviteDate()
                + "\nlistPosition: " + listPosition
                + "\n";
    }
}
