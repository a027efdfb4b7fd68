package com.brilenia.murlan.util.db;

import com.brilenia.murlan.util.db.model.RealTimeMessage;

/**
 * Interact with Firebase Database when realtime message is received
 */
public interface IDBRealTimeMessageReceivedListener extends IDbFirebaseListener {

    /**
     * Triggered when a realtime message is received
     *
     * @param msg the RealTimeMessage object
     */
    void onRealTimeMessageReceived(RealTimeMessage msg);

}
