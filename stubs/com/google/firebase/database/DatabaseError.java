package com.google.firebase.database;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * the reason a listener was cancelled (here only the loss of the database server's connection).
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
