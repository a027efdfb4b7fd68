/*
 * Holds one player record for Firebase Realtime Database: ids, names, online flag, last activity
 * time and icon location. Firebase fills it through the no-arg constructor and setters. key and
 * the selection flag are @Exclude fields that exist only in memory. PlayersAdapter reads
 * displayName and isSelected to draw its rows.
 */
package com.brilenia.murlan.util.db.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.Date;

/**
 * DB model as a player
 */
public class Player implements Serializable {

    private String accountId;
    private String displayName;
    /**
     * Stored as given; nothing here derives it from displayName, so a caller that changes one must
     * set the other itself.
     */
    private String displayNameLower;
    private boolean isActive;
    private long lastActived;
    private String playerId;
    private String iconImageUri;
    /**
     * Excluded from storage; it stays null until setKey is called.
     */
    private String key;
    /**
     * Local UI state for the player list. Because it is excluded, a player read from the database
     * always starts with false.
     */
    private boolean isSelected;

    public Player() {
        /*@Required by FirebaseDB*/
    }

    /**
     * The iconImageUrl argument is stored in iconImageUri. lastActived is taken as milliseconds,
     * which is what getLastActivedDate expects.
     */
    public Player(String accountId, String displayName, String displayNameLower, boolean isActive, long lastActived, String playerId, String iconImageUrl) {
        this.accountId = accountId;
        this.displayName = displayName;
        this.displayNameLower = displayNameLower;
        this.isActive = isActive;
        this.lastActived = lastActived;
        this.playerId = playerId;
        this.iconImageUri = iconImageUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNameLower() {
        return displayNameLower;
    }

    public void setDisplayNameLower(String displayNameLower) {
        this.displayNameLower = displayNameLower;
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

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getIconImageUri() {
        return iconImageUri;
    }

    public void setIconImageUri(String iconImageUri) {
        this.iconImageUri = iconImageUri;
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
    public boolean isSelected() {
        return isSelected;
    }

    @Exclude
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Converts lastActived to a new Date on every call, so 1000 gives the instant one second after
     * the epoch. It is excluded so it is never written back as a field.
     */
    @Exclude
    public Date getLastActivedDate() {
        Date date = new Date();
        date.setTime(lastActived);
        return date;
    }
}
