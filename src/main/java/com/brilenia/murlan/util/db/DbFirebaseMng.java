/*
 * Abstract base for the database managers. It holds the listener, the current DatabaseReference,
 * the Activity used for preferences and the database, and leaves ValueEventListener's callbacks to
 * its subclasses.
 */
package com.brilenia.murlan.util.db;

import android.app.Activity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public abstract class DbFirebaseMng implements ValueEventListener {

    protected IDbFirebaseListener listener;
    protected DatabaseReference dbRef;
    protected Activity activity;
    protected FirebaseDatabase database;
    /**
     * Set by the subclasses' pause and resume; their callbacks check it and return early while it
     * is true.
     */
    protected boolean paused = false;

    protected DbFirebaseMng(IDbFirebaseListener listener, Activity activity, FirebaseDatabase database) {
        this.listener = listener;
        this.activity = activity;
        this.database = database;
    }

    protected void setListener(IDbFirebaseListener listener) {
        this.listener = listener;
    }

}
