/*
 * Pairs a billing response code with its message; only code 0 is success, so every other code,
 * negative ones included, is a failure, and toString shows both for logs.
 */
package com.brilenia.murlan.util.bill.util;

/**
 * The outcome of a billing operation: a response code (0 for success) and a message.
 */
public class IabResult {

    /** The response code of a successful operation. */
    public static final int OK = 0;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
