package com.brilenia.murlan.util.db;

/**
 * Interact with Firebase Database when multiple realtime messages are ready
 */
public interface IDBRealTimeMltplMsgCallBack {

    /**
     * Triggered when db receive the request to send realtime message
     *
     * @param messageId id given to the message to send
     * @param messageBody message to send
     * @param receiverPlayerId id of the player the message is sent to
     */
    void onSendMessageRequested(String messageId, String messageBody, String receiverPlayerId);

    /**
     * Triggered when multiple realtime message were successfully sent
     *
     * @param statusCode status of the sendding request
     * @param messageId message id
     * @param receiverPlayerId id of the player the message was sent to
     */
    void onRealTimeMessageSent(int statusCode, String messageId, String receiverPlayerId);
}
