package com.google.firebase.database;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * told, on the main thread, the data at a location or query once when added and again after each
 * write that changes it.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Called when the connection to the database server is lost; the listener is then removed. */
    void onCancelled(DatabaseError databaseError);
}
