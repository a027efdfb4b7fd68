/*
 * Describes a game room stored in Firebase Realtime Database: player-count bounds, last update
 * time and a map of RoomPlayer entries, each nesting its own data. The room id is @Exclude, so it
 * is not stored inside the room record. A caller must set it with setRoomId after reading.
 */
package com.brilenia.murlan.util.db.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;

/**
 * DB model as a Room
 */
public class Room implements Serializable {

    private String roomId;
    private int minPlayersNumber;
    private int maxPlayersNumber;
    private long lastUpdate;
    /**
     * Keyed by String. The constructor and the setter keep the given map itself, and getPlayers
     * returns that same map, so changes made through any of them show in this Room. It stays null
     * when Firebase reads a room that has no players field.
     */
    private HashMap<String, RoomPlayer> players;

    public Room() {
        /*@Required by FirebaseDB*/
    }

    /**
     * No check links minPlayersNumber to maxPlayersNumber or to the size of the players map;
     * callers must keep those consistent.
     */
    public Room(String roomId, long lastUpdate, int minPlayersNumber, int maxPlayersNumber, HashMap<String, RoomPlayer> players) {
        this.roomId = roomId;
        this.lastUpdate = lastUpdate;
        this.minPlayersNumber = minPlayersNumber;
        this.maxPlayersNumber = maxPlayersNumber;
        this.players = players;
    }

    @Exclude
    public String getRoomId() {
        return roomId;
    }

    @Exclude
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getMinPlayersNumber() {
        return minPlayersNumber;
    }

    public void setMinPlayersNumber(int minPlayersNumber) {
        this.minPlayersNumber = minPlayersNumber;
    }

    public int getMaxPlayersNumber() {
        return maxPlayersNumber;
    }

    public void setMaxPlayersNumber(int maxPlayersNumber) {
        this.maxPlayersNumber = maxPlayersNumber;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public HashMap<String, RoomPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(HashMap<String, RoomPlayer> players) {
        this.players = players;
    }

    /**
     * The players map prints through HashMap.toString, which calls RoomPlayer.toString for each
     * entry.
     */
    @Override
    public String toString() {
        return "\nroomId: " + roomId
                + "\nminPlayersNumber: " + minPlayersNumber
                + "\nmaxPlayersNumber: " + maxPlayersNumber
                + "\nlastUpdate: " + lastUpdate
                + "\nplayers: " + players
                + "\n";
    }


}
