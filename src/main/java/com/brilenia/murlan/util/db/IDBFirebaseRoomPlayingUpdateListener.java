package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Room;

import java.util.List;

/**
 * Interact with Firebase Database while playing a room
 */
public interface IDBFirebaseRoomPlayingUpdateListener extends IDbFirebaseListener {

    /**
     * Triggered when Auto matching is active
     *
     * @param room Room model
     */
    void onRoomAutoMatching(Room room);

    /**
     * Triggered when the current player left the Room
     *
     * @param roomId id of the room left
     */
    void onLeftRoom(String roomId);

    /**
     * Triggered when one or more players left the Room or got disconnected
     *
     * @param room Room model
     * @param playersId list of players who left the Room
     */
    void onPeerLeft(Room room, List<String> playersId);

    /**
     * Triggered when one or more players got disconnected
     *
     * @param room Room model
     * @param playersId list of players who got disconnected
     */
    void onPlayersDisconnected(Room room, List<String> playersId);
}
