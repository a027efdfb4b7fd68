package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Room;

/**
 * Interact with Firebase Database when a room is updated
 */
public interface IDBFirebaseRoomUpdateListener extends IDbFirebaseListener {

    /**
     * Triggered when the room has been updated
     *
     * @param room Room model
     */
    void onRoomUpdated(Room room);

}
