/*
 * Carries one game message between players: the sender id, the text, a byte copy of that text and
 * a reliability type. Only the type value RELIABLE counts as reliable. The byte copy and the
 * reliability accessors are @Exclude, so they are never written to the database.
 */
package com.brilenia.murlan.util.db.model;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.database.Exclude;

import java.io.Serializable;

/**
 * DB model as a realtime message
 */
public class RealTimeMessage implements Serializable {

    public static final int UNRELIABLE = 0;
    public static final int RELIABLE = 1;

    private String msgSenderId;
    private String msgString;
    private byte[] msgByte;
    private int messageType;

    public RealTimeMessage() {
        /*@Required by FirebaseDB*/
    }

    /**
     * Both strings must be non-null, or Preconditions.checkNotNull throws NullPointerException.
     * msgByte is derived only here, using the platform default charset. setMessageString does not
     * refresh it, and an object built by Firebase through the no-arg constructor has a null
     * msgByte until setMessageData is called.
     */
    public RealTimeMessage(String msgSenderId, String msgString, int messageType) {
        this.msgSenderId = Preconditions.checkNotNull(msgSenderId);
        this.msgString = Preconditions.checkNotNull(msgString);
        this.msgByte = msgString.getBytes();
        this.messageType = messageType;
    }

    public String getSenderParticipantId() {
        return msgSenderId;
    }

    public void setSenderParticipantId(String msgSenderId) {
        this.msgSenderId = msgSenderId;
    }

    public String getMessageString() {
        return msgString;
    }

    public void setMessageString(String msgString) {
        this.msgString = msgString;
    }

    @Exclude
    public byte[] getMessageData() {
        return msgByte;
    }

    @Exclude
    public void setMessageData(byte[] msgByte) {
        this.msgByte = msgByte;
    }

    /**
     * Any type other than 1 counts as unreliable: the default 0 or a value such as 2 both give
     * false.
     */
    @Exclude
    public boolean isReliable() {
        return messageType == RELIABLE;
    }

    @Exclude
    public void setReliable(boolean isReliable) {
        this.messageType = isReliable ? RELIABLE : UNRELIABLE;
    }

    @Override
    public String toString() {
        return "\nmsgSenderId: " + msgSenderId
                + "\nmessageString: " + msgString
                + "\nmessageType: " + messageType
                + "\nisReliable: " + isReliable()
                + "\nmsgByte: " + msgByte
                + "\n";
    }
}
