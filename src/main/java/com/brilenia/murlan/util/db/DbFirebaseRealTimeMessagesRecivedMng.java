/*
 * Receives game messages for this player from one slot,
 * rooms/<roomId>/players/<myPlayerId>/message, which senders overwrite. Each new value that
 * carries a sender and real text is queued and handed to the listener, and any backlog is drained
 * on a Handler in 200 ms steps. pause only drops arriving values; the database listener stays
 * attached.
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

import java.util.LinkedList;

/**######################################################
 * DbFirebaseRealTimeMessagesRecivedMng class
 * @psrsm  Firebase Realtime DB
 * @description Manage the retrieved messages for the room players.
 #######################################################*/

public class DbFirebaseRealTimeMessagesRecivedMng extends DbFirebaseMng {

    private static final LocalLog log = new LocalLog(DbFirebaseRealTimeMessagesRecivedMng.class);

    private IDBRealTimeMessageReceivedListener _listener;

    /**
     * Queue of messages not yet handed to the listener, oldest first.
     */
    LinkedList<RealTimeMessage> messagesReceived = new LinkedList();
    /**
     * Created without a Looper argument, so it posts to the thread that built this manager.
     */
    private Handler msgHandler = new Handler();

    private Room room;
    private String myPlayerId;


    public static DbFirebaseRealTimeMessagesRecivedMng getInstance(IDBRealTimeMessageReceivedListener listener,
                                                               Activity _activity,
                                                               String myPlayerId,
                                                               FirebaseDatabase _database,
                                                               Room room) {

        return new DbFirebaseRealTimeMessagesRecivedMng(listener, _activity, myPlayerId, _database, room);
    }


    protected DbFirebaseRealTimeMessagesRecivedMng(IDBRealTimeMessageReceivedListener listener, Activity _activity,
                                            String myPlayerId, FirebaseDatabase _database, Room room) {

        super(listener, _activity, _database);

        this._listener = listener;
        this.room = room;
        this.myPlayerId = myPlayerId;

        prepareReferences();
    }


    /**
     * The old listener is removed before dbRef is replaced, so calling this again never leaves two
     * listeners feeding the queue.
     */
    protected void prepareReferences() {

        if (dbRef != null) {
            dbRef.removeEventListener(this);
        }
        dbRef = database.getReference("rooms/" + room.getRoomId() + "/players/" + myPlayerId + "/message");
        dbRef.addValueEventListener(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (paused) {
            return;
        }

        log.debug("[onDataChange] INIT with dataSnapshot: " + dataSnapshot);

        RealTimeMessage rtMessage = dataSnapshot.getValue(RealTimeMessage.class);
        // Skips deleted or half-written values, and the "STARTER" placeholder that
        // DbFirebaseRoomsMng.join writes into the slot before any real message.
        if (rtMessage != null
                && rtMessage.getSenderParticipantId() != null
                && !rtMessage.getSenderParticipantId().isEmpty()
                && rtMessage.getMessageString() != null
                && !rtMessage.getMessageString().isEmpty()
                && !rtMessage.getMessageString().equals("STARTER") )
        {
            log.debug("[onDataChange] RealTimeMessage: " + rtMessage);

            // The listener also gets the text as bytes, encoded with the platform default charset.
            rtMessage.setMessageData(rtMessage.getMessageString().getBytes());
            messagesReceived.add(rtMessage);
            processMessagesRecived();
        }

        log.debug("[onDataChange] " + "END");
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        log.debug("[onDataChange] " + "DO NOTHING.");
    }


    /**
     * Delivers the oldest message at once and, if more remain, schedules another run 200 ms later.
     * Each arrival also calls this directly, so the oldest waiting message goes out at once rather
     * than waiting for the delayed run.
     */
    private void processMessagesRecived() {

        if (!messagesReceived.isEmpty()) {

            RealTimeMessage msg = messagesReceived.remove(0);
            _listener.onRealTimeMessageReceived(msg);

            if (!messagesReceived.isEmpty()) {

                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processMessagesRecived();
                    }
                }, 200L);

            }
        }
    }

    /**
     * Messages arriving while paused are dropped, not queued; messages already queued keep being
     * delivered.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
