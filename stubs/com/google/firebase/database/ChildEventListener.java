package com.google.firebase.database;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * told, on the main thread, of each child of a location: added (once per existing child when the
 * listener is added), changed or removed. previousChildName is the key of the child before it, null
 * for the first. onChildMoved is never raised (no caller listens to an ordered query).
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    /** Called when the connection to the database server is lost; the listener is then removed. */
    void onCancelled(DatabaseError databaseError);
}
