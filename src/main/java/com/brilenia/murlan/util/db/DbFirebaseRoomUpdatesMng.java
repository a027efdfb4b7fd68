/*
 * Watches one room node, rooms/<roomId>, and turns its changes into listener calls according to
 * the mode the factory chose. Flags pick one branch in onDataChange in a fixed order: a pending
 * connect, then a pending leave, then auto-matching, then playing. Otherwise the whole room goes
 * to onRoomUpdated. connectToRoom and leave only set a flag and touch lastUpdate; the change event
 * from that write runs the matching branch, which then rewrites this player's entry. Auto-matching
 * first finds or opens a quick room through a one-time query, and only then sets dbRef.
 */
package com.brilenia.murlan.util.db;

import android.app.Activity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Constants;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**######################################################
 * DbFirebaseRoomUpdatesMng class
 * @psrsm  Firebase Realtime DB
 * whenever there's an update on Room state, this class find out the
 * changes and notifies its listeners.
 #######################################################*/

public class DbFirebaseRoomUpdatesMng extends DbFirebaseMng {

    private static final LocalLog log = new LocalLog(DbFirebaseRoomUpdatesMng.class);

    /** The roomType of a room that waits for the players of a quick game. */
    private static final String ROOM_TYPE_QUICK = "quick";

    /**
     * Only one of the two listeners is set, depending on which constructor ran. onRoomUpdated only
     * reaches _listener; the other callbacks only reach _roomPlayingListener.
     */
    private IDBFirebaseRoomUpdateListener _listener;
    private IDBFirebaseRoomPlayingUpdateListener _roomPlayingListener;

    private Room room;
    private String myPlayerId;

    /**
     * Mode flags read by onDataChange. playing and autoMatching are set at construction;
     * connectingToRoom and leavingRoom are one-shot requests cleared by the branch that serves
     * them.
     */
    boolean playing = false;
    boolean connectingToRoom = false;
    boolean leavingRoom = false;
    boolean autoMatching = false;

    public static DbFirebaseRoomUpdatesMng getInstance(IDBFirebaseRoomUpdateListener listener,
                                                       Activity _activity,
                                                       String myPlayerId,
                                                       FirebaseDatabase _database,
                                                       Room room) {

        return new DbFirebaseRoomUpdatesMng(listener, _activity, myPlayerId, _database, room, false);

    }

    /**
     * Listens the same way as getInstance; prepareReference4Decline binds the same room node.
     */
    public static DbFirebaseRoomUpdatesMng getInstance4Decline(IDBFirebaseRoomUpdateListener listener,
                                                       Activity _activity,
                                                       String myPlayerId,
                                                       FirebaseDatabase _database,
                                                       Room room) {

        return new DbFirebaseRoomUpdatesMng(listener, _activity, myPlayerId, _database, room, true);

    }


    /**
     * Sets playing, so changes are checked for players who left instead of being sent to
     * onRoomUpdated.
     */
    public static DbFirebaseRoomUpdatesMng getInstanceWhilePlaying(IDBFirebaseRoomPlayingUpdateListener listener,
                                                       Activity _activity,
                                                       String myPlayerId,
                                                       FirebaseDatabase _database,
                                                       Room room) {

        return new DbFirebaseRoomUpdatesMng(listener, _activity, myPlayerId, _database, room);
    }


    /**
     * Quick game: takes a seat in a room that waits for players, or opens room (holding only this
     * player) when none waits. The listener is told onRoomAutoMatching once the room is full.
     */
    public static DbFirebaseRoomUpdatesMng getInstanceAutoMatching(IDBFirebaseRoomPlayingUpdateListener listener,
                                                       Activity _activity,
                                                       String myPlayerId,
                                                       FirebaseDatabase _database,
                                                       Room room) {

        return new DbFirebaseRoomUpdatesMng(listener, _activity, myPlayerId, _database, room, true);
    }


    /**
     * Used by getInstance and getInstance4Decline. The IDBFirebaseRoomUpdateListener type is what
     * picks this overload over the auto-matching one with the same parameter count.
     */
    protected DbFirebaseRoomUpdatesMng(IDBFirebaseRoomUpdateListener listener, Activity _activity,
                                       String myPlayerId, FirebaseDatabase _database, Room room, boolean isForDecline) {

        super(listener, _activity, _database);

        this._listener = listener;
        this.room = room;
        this.myPlayerId = myPlayerId;

        if (isForDecline) {
            prepareReference4Decline();
        } else {
            prepareReferenceDB();
        }
    }


    protected DbFirebaseRoomUpdatesMng(IDBFirebaseRoomPlayingUpdateListener listener, Activity _activity,
                                       String myPlayerId, FirebaseDatabase _database, Room room) {

        super(listener, _activity, _database);

        this._roomPlayingListener = listener;
        this.room = room;
        this.myPlayerId = myPlayerId;

        prepareReferenceWhilePlaying();
    }

    /**
     * The boolean is stored as autoMatching, so the true from getInstanceAutoMatching turns on the
     * full-room check.
     */
    protected DbFirebaseRoomUpdatesMng(IDBFirebaseRoomPlayingUpdateListener listener, Activity _activity,
                                       String myPlayerId, FirebaseDatabase _database, Room room, boolean autoMatching) {

        super(listener, _activity, _database);

        this._roomPlayingListener = listener;
        this.room = room;
        this.myPlayerId = myPlayerId;
        this.autoMatching = autoMatching;

        prepareReferenceAutoMatching();
    }

    protected void prepareReferenceDB() {

        // Detaching first keeps a rebuild from leaving a listener on the old reference.
        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + room.getRoomId());
        dbRef.addValueEventListener(this);
    }


    protected void prepareReference4Decline() {

        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + room.getRoomId());
        dbRef.addValueEventListener(this);
    }

    protected void prepareReferenceWhilePlaying() {

        playing = true;

        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + room.getRoomId());
        dbRef.addValueEventListener(this);
    }


    protected void prepareReferenceAutoMatching() {

        // Kept because inside the anonymous listener, this is that listener, not the manager.
        final DbFirebaseRoomUpdatesMng valueListener = this;
        // One-time read of all rooms whose type is "quick". The first room whose players map is
        // smaller than its maximum is taken; otherwise this manager's own room id stays. With a
        // maximum of 4, a room with 3 players is taken and one with 4 is passed over.
        database.getReference(Constants.ROOMS_DB_KEY).orderByChild(Constants.ROOMS_DB_TYPE_KEY).equalTo(ROOM_TYPE_QUICK)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String roomId = room.getRoomId();
                for (DataSnapshot waitingRoom : dataSnapshot.getChildren()) {
                    Room roomDB = waitingRoom.getValue(Room.class);
                    if (roomDB.getPlayers() != null && roomDB.getPlayers().size() < roomDB.getMaxPlayersNumber()) {
                        roomId = waitingRoom.getKey();
                        break;
                    }
                }
                log.debug("[prepareReferenceAutoMatching] quick game room: " + roomId);

                dbRef = database.getReference(Constants.ROOMS_DB_KEY + "/" + roomId);
                // Opening its own room writes the whole Room, then marks it quick so later queries
                // find it. Joining another room adds only this player's RoomPlayer entry, taken
                // from the local room's players map.
                if (roomId.equals(room.getRoomId())) {
                    dbRef.setValue(room);
                    dbRef.child(Constants.ROOMS_DB_TYPE_KEY).setValue(ROOM_TYPE_QUICK);
                } else {
                    dbRef.child(Constants.ROOMS_DB_PLAYERS_KEY).child(myPlayerId).setValue(room.getPlayers().get(myPlayerId));
                }
                // dbRef stays unset until this answer arrives, so connectToRoom and leave need it
                // to have run first.
                dbRef.addValueEventListener(valueListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                log.debug("[prepareReferenceAutoMatching] " + databaseError.getMessage());
            }
        });
    }

    /**
     * Stamps lastUpdate only to cause a change event; the connect itself happens in onDataChange.
     * If this player is not in the room yet, the flag stays set and each later change retries.
     */
    public void connectToRoom() {

        log.debug("[connectToRoom] myPlayerId: " + myPlayerId);

        connectingToRoom = true;
        dbRef.child("lastUpdate").setValue(new Date().getTime());
    }


    /**
     * roomId is only logged; the leave acts on the room dbRef already watches.
     */
    public void leave(String roomId) {

        log.debug("[leave] leaving room with id: " + roomId);

        leavingRoom = true;
        dbRef.child("lastUpdate").setValue(new Date().getTime());
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        // A leave asked for (from onStop/onDestroy, after onPause) is still carried out.
        if (paused && !leavingRoom) {
            return;
        }

        // A deleted room gives null and is ignored. The key is copied in because it is not part of
        // the stored value.
        Room roomDB = dataSnapshot.getValue(Room.class);
        if (roomDB == null) {
            return;
        }
        roomDB.setRoomId(dataSnapshot.getKey());

        log.debug("[onDataChange] room: " + roomDB);

        if (connectingToRoom) {

            RoomPlayer player = null;
            int i = -1;
            // Linear search by player id; i is only for logging. The setters below change the
            // RoomPlayer object inside roomDB, and the write puts it back under
            // players/<playerId>.
            for (RoomPlayer crtPlayer : new ArrayList<>(roomDB.getPlayers().values())) {
                i++;
                if (crtPlayer.getPlayerId().equals(myPlayerId)) {
                    player = crtPlayer;
                    break;
                }
            }
            log.debug("[onDataChange] player index: " + i);
            if (player != null) {
                log.debug("[onDataChange] connecting to the room: " + i);

                // Cleared before writing, so the change event caused by this write falls through
                // to the later branches.
                connectingToRoom = false;

                player.setActive(true);
                // Status 2 is the same value DbFirebaseRoomsMng.join sets when a player accepts.
                player.setStatus(2);
                player.setLastActived(new Date().getTime());

                dbRef.child("players").child(player.getPlayerId()).setValue(player);

            }

        } else if (leavingRoom) {

            // Cleared up front, so only the first change after leave() is handled as a leave.
            leavingRoom = false;

            RoomPlayer player = null;
            int i = -1;
            for (RoomPlayer crtPlayer : new ArrayList<>(roomDB.getPlayers().values())) {
                i++;
                if (crtPlayer.getPlayerId().equals(myPlayerId)) {
                    player = crtPlayer;
                    break;
                }
            }
            log.debug("[onDataChange] player index: " + i);
            if (player != null) {
                log.debug("[onDataChange] leaving the room: " + i);

                connectingToRoom = false;

                player.setActive(false);
                player.setInviteAccepted("N");
                player.setLastActived(new Date().getTime());
                dbRef.child("players").child(player.getPlayerId()).setValue(player);


            } else {
                // onLeftRoom fires only when this player is no longer listed in the room.
                if (_roomPlayingListener != null) {
                    _roomPlayingListener.onLeftRoom(roomDB.getRoomId());
                }
            }
            return;

        } else if (autoMatching) {

            // A full room stops waiting: no one else finds it, and its players go to the waiting room.
            if (roomDB.getPlayers() != null && roomDB.getPlayers().size() >= roomDB.getMaxPlayersNumber()) {
                // Cleared first so the listener hears about the full room only once. Every
                // member's manager sees the same full room and also removes the type key. Example:
                // maximum 4, a fourth player arrives, and size 4 >= 4.
                autoMatching = false;
                dbRef.child(Constants.ROOMS_DB_TYPE_KEY).removeValue();
                _roomPlayingListener.onRoomAutoMatching(roomDB);
            }
            return;

        } else if (playing) {

            // find out what's going on. Find out if some player's left before match ends
            Calendar tenMinutesAgo = Calendar.getInstance();
            // A player counts as gone when marked inactive, when inviteAccepted is "N", or when
            // lastActived is more than ten minutes old; e.g. last active eleven minutes ago. This
            // player is included in the check, and onPeerLeft is called on every change while any
            // such player remains.
            tenMinutesAgo.add(Calendar.MINUTE, -10);
            ArrayList<RoomPlayer> currentRoomPlayers = new ArrayList<>(roomDB.getPlayers().values());
            ArrayList<String> inactivePlayerIds = new ArrayList<>();
            for (RoomPlayer crtPlayer : currentRoomPlayers) {
                if (!crtPlayer.isActive() || crtPlayer.getInviteAccepted().equals("N")) {
                    inactivePlayerIds.add(crtPlayer.getPlayerId());
                } else { // check if player is still active

                    Calendar crtPlayerCal = Calendar.getInstance();
                    crtPlayerCal.setTimeInMillis(crtPlayer.getLastActived());

                    if (crtPlayerCal.before(tenMinutesAgo)) {
                        inactivePlayerIds.add(crtPlayer.getPlayerId());
                    }
                }
            }
            if (!inactivePlayerIds.isEmpty()) {
                _roomPlayingListener.onPeerLeft(roomDB, inactivePlayerIds);
            }

            return;
        }

        if (_listener != null) {
            _listener.onRoomUpdated(roomDB);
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
