/*
 * Sends one game message to a room participant through the Firebase Realtime Database and reports
 * the outcome to IDBRealTimeMltplMsgCallBack. Each send gets its own manager instance, so the
 * message id, the receiver and the Handler belong to that one message. The room id is checked
 * first. A query then checks whether the receiver's message node already holds the same string. If
 * it does not, after a 100 ms delay the request is announced, the receiver's lastActived is
 * stamped, a child listener is attached and the message is written. The listener reports STATUS_OK
 * once the receiver's message child holds a real message, and then removes itself.
 */
package com.brilenia.murlan.util.db;

import android.os.Handler;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.model.RealTimeMessage;

import java.util.Date;
import java.util.UUID;

public class DBMultiplayerMessagesMng {

    /**
     * Status codes for the message callback; this class itself reports only STATUS_OK and
     * STATUS_REAL_TIME_MESSAGE_SEND_FAILED.
     */
    public static final int STATUS_OK = 0;
    // error codes
    public static final int STATUS_REAL_TIME_MESSAGE_SEND_FAILED = 7001;
    public static final int STATUS_PARTICIPANT_NOT_CONNECTED = 7003;
    public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;

    private static final LocalLog log = new LocalLog(DBMultiplayerMessagesMng.class);
    /**
     * Receiver id used in the callbacks; it is set from messageReceiver before the query is
     * issued, so the cancel path and the child listener both report the right player.
     */
    public String msgReceiverPlayerId = "";
    /**
     * Id given to this send; it is assigned only in the delayed runnable, so it is still null if
     * the existence lookup is cancelled.
     */
    private String messageId;
    /**
     * Created together with the manager, so it posts to the looper of the thread that calls
     * sendReliableMessage; that thread must have a Looper.
     */
    private Handler msgHandler = new Handler();

    private DBMultiplayerMessagesMng() {
    }

    public static void sendReliableMessage(final IDBRealTimeMltplMsgCallBack msgCallBack,
                                   final String senderPlayerId,
                                   byte[] messageCode, final String roomId,
                                   final String messageReceiver) {
        // A fresh instance per call keeps messageId and msgReceiverPlayerId from being shared
        // between sends that overlap.
        DBMultiplayerMessagesMng messagesManager = new DBMultiplayerMessagesMng();
        messagesManager.verifyAndSendTheMessage(msgCallBack, senderPlayerId,
                messageCode, roomId, messageReceiver);
    }

    private void verifyAndSendTheMessage(final IDBRealTimeMltplMsgCallBack msgCallBack,
                                         final String senderPlayerId, byte[] messageCode,
                                         final String roomId, final String messageReceiver) {

        // Without a room there is no path to write to, so failure is reported at once with a
        // throwaway UUID, because no messageId exists yet.
        if (roomId == null || roomId.isEmpty()) {
            log.error("[verifyAndSendTheMessage] roomId is null or empty.");
            msgCallBack.onRealTimeMessageSent(STATUS_REAL_TIME_MESSAGE_SEND_FAILED, UUID.randomUUID().toString(),
                    messageReceiver);
            return;
        }

        // 1: Reference to the database
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference dbRoomMessageReceiverRef = database.getReference("rooms/" + roomId + "/players/" + messageReceiver);

        msgReceiverPlayerId = messageReceiver;
        // The bytes are turned into text with the platform default charset; that text is both the
        // query value and the stored messageString.
        final RealTimeMessage msg = new RealTimeMessage(senderPlayerId, new String(messageCode), RealTimeMessage.RELIABLE);

        // Compares the receiver's stored messageString with this one, so an identical message
        // already in place is not written a second time.
        Query queryMessageExist = dbRoomMessageReceiverRef.child("message").child("messageString").
                orderByValue().equalTo(msg.getMessageString());

        queryMessageExist.addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                log.debug("dbRoomMessageReceiverRef query onDataChange. dataSnapshot: " + dataSnapshot);
                // A match ends the send quietly: neither onSendMessageRequested nor
                // onRealTimeMessageSent is called for it.
                if (dataSnapshot.exists()) {
                    log.debug("The message exists I will not write it again.");
                    return;
                }

                // The request is announced and written 100 ms later on msgHandler's thread, not
                // inside the database callback.
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageId = UUID.randomUUID().toString();

                        msgCallBack.onSendMessageRequested(messageId, msg.getMessageString(), msgReceiverPlayerId);

                        sendTheMessage(msgCallBack, database, dbRoomMessageReceiverRef, msg, roomId, messageReceiver);
                    }
                }, 100);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                log.debug("Database error: " + databaseError);
                // A null snapshot makes manageRoomPlayerMessageEvent report
                // STATUS_REAL_TIME_MESSAGE_SEND_FAILED, here with a null messageId.
                manageRoomPlayerMessageEvent(msgCallBack, messageId, null, null);
            }
        }));
    }

    private void sendTheMessage(final IDBRealTimeMltplMsgCallBack msgCallBack,
                                final FirebaseDatabase database,
                                final DatabaseReference dbRoomMessageReceiverRef,
                                final RealTimeMessage msg, final String roomId, final String messageReceiver) {
        // 2: Reference to the room player lastActived property.
        final DatabaseReference dbRoomPlayerLastActived = database.getReference("rooms/" + roomId + "/players/" + messageReceiver);

        // 3: Write the updated value to the lastActived property
        dbRoomPlayerLastActived.child("lastActived").setValue(new Date().getTime());


        // 4: Listener to listen for the messages, taken off once this message is reported sent
        dbRoomMessageReceiverRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                log.debug("onChildAdded msg");
                // Added and changed events go through the same check; the listener detaches itself
                // only after the success callback, so events for other children leave it attached.
                if (manageRoomPlayerMessageEvent(msgCallBack, messageId, dataSnapshot, s))
                    dbRoomMessageReceiverRef.removeEventListener(this);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                log.debug("onChildChanged msg");
                if (manageRoomPlayerMessageEvent(msgCallBack, messageId, dataSnapshot, s))
                    dbRoomMessageReceiverRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Written after the listener is attached, so the event for this write reaches the
        // listener.
        dbRoomMessageReceiverRef.child("message").setValue(msg);
    }

    /**
     * True once the message is reported sent.
     */
    private boolean manageRoomPlayerMessageEvent(IDBRealTimeMltplMsgCallBack msgCallBack,
                                              String msgId, DataSnapshot dataSnapshot, String s) {
        log.debug("[manageRoomPlayerMessageEvent] dataSnapshot: " + dataSnapshot + " s: " + s);
        // The receiver's other children (the lastActived write in sendTheMessage among them) are
        // no answer to the message.
        if (dataSnapshot != null && !"message".equals(dataSnapshot.getKey())) {
            return false;
        }
        // A null snapshot comes only from the cancelled lookup; it and a missing message child
        // both count as failure, but they keep the listener attached.
        if (dataSnapshot == null || !dataSnapshot.exists()) {
            msgCallBack.onRealTimeMessageSent(STATUS_REAL_TIME_MESSAGE_SEND_FAILED, msgId, msgReceiverPlayerId);
            return false;
        }

        RealTimeMessage realtimeMessage = dataSnapshot.getValue(RealTimeMessage.class);
        // An empty string or the STARTER placeholder, in any letter case, is not taken as this
        // message, so no callback is made and listening goes on.
        if (realtimeMessage == null || realtimeMessage.getMessageString() == null ||
                realtimeMessage.getMessageString().isEmpty() ||
                realtimeMessage.getMessageString().equalsIgnoreCase("STARTER")) {
            return false;
        }

        // Example: the receiver's message child now holds messageString "A1"; the key is message
        // and the value is non-empty and not STARTER, so STATUS_OK is reported with this send's
        // messageId.
        msgCallBack.onRealTimeMessageSent(STATUS_OK, msgId, msgReceiverPlayerId);
        return true;
    }
}
