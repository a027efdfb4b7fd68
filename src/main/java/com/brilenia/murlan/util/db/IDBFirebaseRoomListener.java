package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

/**
 * Interact with Firebase Database when a Room event is ready
 */
public interface IDBFirebaseRoomListener extends IDBFirebaseInvitationListener {

    /**
     * Triggered when a player joined the Room
     *
     * @param room Room model
     */
    void onRoomJoined(Room room);

    /**
     * Triggered when a player left the Room
     *
     * @param player RoomPlayer model
     */
    void onRoomPlayerLeft(RoomPlayer player);

}
