/*
 * Callbacks from DbFirebaseRoomsMng room creation: onNewRoomCreated once the room write is
 * requested and watched, onNewRoomCreateError when the room id is null or empty.
 */
package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.Room;

/**######################################################
 * IDBFirebaseCreateNewRoomListener Interface
 * Notifies about the creation of a new Room.
 #######################################################*/

public interface IDBFirebaseCreateNewRoomListener extends IDbFirebaseListener {

    public void onNewRoomCreated(Room room);

    public void onNewRoomCreateError(Room room);

}
