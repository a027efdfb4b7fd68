package com.brilenia.murlan.util.bill.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * Set from the constructor's result, so getResult() returns the same IabResult whose message
     * became this exception's message.
     */
    IabResult mResult;

    /**
     * Constructor.
     *
     * @param r The result (error) that caused this exception to be thrown.
     */
    public IabException(IabResult r) {
        // No underlying cause; the message still comes from r.
        this(r, null);
    }

    /**
     * Constructor.
     *
     * @param response The response code (error) that caused this exception to be thrown.
     * @param message  String message for the exception.
     */
    public IabException(int response, String message) {
        // Wraps the code and message in a new IabResult so getResult() works the same for every
        // constructor.
        this(new IabResult(response, message));
    }

    /**
     * Constructor.
     *
     * @param r     The result (error) that caused this exception to be thrown.
     * @param cause The cause of the exception.
     */
    public IabException(IabResult r, Exception cause) {
        // r must be non-null: its message is read before mResult is assigned.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * Constructor.
     *
     * @param response The response code (error) that caused this exception to be thrown.
     * @param message  String message for the exception.
     * @param cause    The cause of the exception.
     */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Gets the IAB result (error) that caused this exception to be thrown.
     *
     * @return The IAB result (error) that caused this exception to be thrown.
     */
    public IabResult getResult() {
        return mResult;
    }
}
