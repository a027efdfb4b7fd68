/*
 * Creates a room, or joins one through an invitation. The Room-taking factory clears
 * rooms/<roomId>, writes the room 100 ms later, watches it and reports onNewRoomCreated. The
 * invitation factory only prepares a DbFirebaseInvitationsMng. join then watches
 * rooms/<invitationId> and touches the node to cause a change event. The first event marks this
 * player as accepted, accepts the invitation and reports onRoomJoined.
 */
package com.brilenia.murlan.util.db;

import android.app.Activity;
import android.os.Handler;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;
import java.util.Date;

/**######################################################
 * DbFirebaseRoomsMng class, create and manage Firebase DB room for the game
 #######################################################*/

public class DbFirebaseRoomsMng extends DbFirebaseMng {

    private static final LocalLog log = new LocalLog(DbFirebaseRoomsMng.class);

    private IDBFirebaseRoomListener _listener;
    /**
     * Only one of the two listeners is set, depending on which constructor ran.
     */
    private IDBFirebaseCreateNewRoomListener _createNewRoomListener;

    private Room room;
    /**
     * Set only for the invitation path; onDataChange uses it to accept the invitation after
     * joining.
     */
    DbFirebaseInvitationsMng dbInvitaionMng;

    private String playerId;
    private String invitationId;
    private int maxPlayersNumber;

    /**
     * Set by join and cleared on the first room event after it, whether or not this player is
     * found there.
     */
    boolean joiningToRoom;


    public static DbFirebaseRoomsMng getInstance(IDBFirebaseCreateNewRoomListener listener,
                                                 Activity _activity,
                                                 FirebaseDatabase _database,
                                                 Room room) {

        return new DbFirebaseRoomsMng(listener, _activity, _database, room);
    }

    public static DbFirebaseRoomsMng getInstance(IDBFirebaseRoomListener listener,
                                                 Activity _activity, String invitationId,
                                                 FirebaseDatabase _database,
                                                 int playersCount,
                                                 int maxPlayersNumber) {

        return new DbFirebaseRoomsMng(listener, _activity, invitationId, _database, playersCount, maxPlayersNumber);
    }

    protected DbFirebaseRoomsMng(IDBFirebaseCreateNewRoomListener listener, Activity _activity,
                                 FirebaseDatabase _database,
                                 Room room) {

        super(listener, _activity, _database);

        this._createNewRoomListener = listener;
        this.room = room;
        this.maxPlayersNumber = room.getMaxPlayersNumber();

        createNewRoomDB();
    }

    protected DbFirebaseRoomsMng(IDBFirebaseRoomListener listener, Activity _activity, String invitationId,
                                 FirebaseDatabase _database, int playersCount, int maxPlayersNumber) {

        super(listener, _activity, _database);

        this.invitationId = invitationId;
        this._listener = listener;
        this.maxPlayersNumber = maxPlayersNumber;

        prepareDbRefInvitation();
    }

    protected void createNewRoomDB() {

        if (room.getRoomId() == null || room.getRoomId().isEmpty()) {
            log.debug("[createNewRoomDB] room id is null or empty. Returning without creting new room.");
            _createNewRoomListener.onNewRoomCreateError(room);
            return;
        }

        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + room.getRoomId());
        // Deletes whatever is stored under this id, so no old players or fields carry into the new
        // room.
        dbRef.setValue(null);
        dbRef = database.getReference("rooms/" + room.getRoomId());
        final DbFirebaseRoomsMng valueListener = this;
        // The room write, the listener and onNewRoomCreated run 100 ms later on the thread that
        // built this manager. onNewRoomCreated follows the write request, not a server
        // confirmation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                dbRef.setValue(room);
                dbRef.addValueEventListener(valueListener);

                _createNewRoomListener.onNewRoomCreated(room);
            }
        }, 100);

    }

    protected void prepareDbRefInvitation() {

        dbInvitaionMng = DbFirebaseInvitationsMng.getInstance(activity, database);
    }


    /**
     * The invitation id doubles as the room id. The flag is set before the listener is attached,
     * so the first snapshot is taken as the join.
     */
    public void join(String playerId) {

        this.playerId = playerId;

        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + invitationId);

        log.debug("[join] invitationId: " + invitationId + " maxPlayersNumber: " + maxPlayersNumber);

        joiningToRoom = true;

        // trigger the events
        dbRef.child("players/" + this.playerId + "/message").setValue(new RealTimeMessage("", "STARTER", RealTimeMessage.RELIABLE));

        dbRef.addValueEventListener(this);
        // Touching lastUpdate causes one more change event on the room.
        dbRef.child("lastUpdate").setValue(new Date().getTime());
    }


    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (paused) {
            return;
        }

        Room roomDB = dataSnapshot.getValue(Room.class);
        if (roomDB == null) {
            return;
        }
        roomDB.setRoomId(dataSnapshot.getKey());

        log.debug("[onDataChange] room: " + roomDB);

        // After the join, later room changes are read but produce no callback.
        if (joiningToRoom) {

            // Cleared at once, so a join is tried only on this first snapshot; if the player is
            // missing from it, onRoomJoined is never called.
            joiningToRoom = false;

            RoomPlayer player = null;
            int i = -1;
            // The list copy holds the same RoomPlayer objects, so the setters below also change
            // roomDB. onRoomJoined therefore receives the room with this player already marked
            // accepted.
            for (RoomPlayer crtPlayer : new ArrayList<>(roomDB.getPlayers().values())) {
                i++;
                if (crtPlayer.getPlayerId().equals(playerId)) {
                    player = crtPlayer;
                    break;
                }
            }
            log.debug("[onDataChange] player index: " + i);
            if (player != null) {
                log.debug("[onDataChange] joining to the room: " + i);

                player.setInviteAccepted("Y");
                player.setStatus(2);
                player.setLastActived(new Date().getTime());
                dbRef.child("players").child(player.getPlayerId()).setValue(player);

                dbInvitaionMng.acceptInvite(invitationId);

                _listener.onRoomJoined(roomDB);
            }
            return;
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

        if (paused) {
            return;
        }

    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
