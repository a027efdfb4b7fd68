package com.brilenia.murlan.util.db;

/**
 * Interact with Firebase Database when multiple realtime messages are ready
 */
public interface IDBRealTimeMltplMsgCallBack {

    /**
     * Triggered when db receive the request to send realtime message
     *
     * @param playerKey player key who requested to send realtime message
     * @param roomKey room key of the current session
     * @param msg message to send
     */
    void onSendMessageRequested(String playerKey, String roomKey, String msg);

    /**
     * Triggered when multiple realtime message were successfully sent
     *
     * @param statusCode status of the sendding request
     * @param roomReliableSentKey room's reliable key of the current session
     * @param tokenId message id
     */
    void onRealTimeMessageSent(int statusCode, String roomReliableSentKey, String tokenId);
}
