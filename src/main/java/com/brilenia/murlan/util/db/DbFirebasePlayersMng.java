/*
 * Keeps one player's record under players/<id> in the Firebase Realtime Database, and searches all
 * players by name. An instance from getInstance points dbRef at the signed-in player's node, read
 * from SharedPreferences, and listens to it. onDataChange caches the stored fields and reports
 * them to the listener, and createPlayerDB(boolean) then writes only the fields that differ from
 * that cache. An instance from getInstanceForSearch points dbRef at the whole players node and
 * only runs prefix searches. pause and resume detach and reattach the node listener, and the
 * paused flag makes every callback return early.
 */
package com.brilenia.murlan.util.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.model.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**######################################################
 * DbFirebasePlayersMng class, create and manage Firebase DB 
 * for tracking player's mode/status
 #######################################################*/

public class DbFirebasePlayersMng extends DbFirebaseMng {

    /**
     * Errors handed to IDBFirebasePlayerListener.onPlayerError; onCancelled only ever sends
     * PLAYER_CANCELLED.
     */
    public enum ERRORS {
        PLAYER_CANCELLED(1, "The player was cancelled")
        ;
        public int errorCode;
        public String errorMsg;
        ERRORS(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
    }

    private static final LocalLog log = new LocalLog(DbFirebasePlayersMng.class);

    private IDBFirebasePlayerListener _listener;

    private IDBFirebaseSearchPlayerListener _searchListener;

    /**
     * Results of the last search. The same list object is handed to the search listener and is
     * cleared by the next search, so a listener that keeps it sees it change.
     */
    private List<Player> dataCache = new ArrayList();

    String myIconImageUri;

    /**
     * Values last read from the player node by onDataChange. createPlayerDB(boolean) compares
     * against them so unchanged fields are not rewritten; a key missing from the node leaves them
     * null.
     */
    String dbDisplayName= "";
    String dbDisplayNameLower= "";
    String dbPlayerId = "";
    String dbAccountEmail = "";
    String dbAccountId = "";
    boolean isPlayerActive;
    boolean dbValueListenerWasAttached = false;

    /**
     * Reference to authorization/authorizedPlayers; only createPlayerDB() sets it, so only
     * instances from getInstance have it.
     */
    private DatabaseReference authDBRef;


    public static DbFirebasePlayersMng getInstance(IDBFirebasePlayerListener listener, Activity _activity, FirebaseDatabase _database,
                                                   String myIconImageUri) {

        return new DbFirebasePlayersMng(listener, _activity, _database, myIconImageUri);

    }

    /**
     * Search mode: dbRef is the players root and no value listener is attached, so only
     * searchPlayers gets results.
     */
    public static DbFirebasePlayersMng getInstanceForSearch(IDBFirebaseSearchPlayerListener searchListener, Activity _activity, FirebaseDatabase _database) {

        return new DbFirebasePlayersMng(searchListener, _activity, _database);
    }


    protected DbFirebasePlayersMng(IDBFirebasePlayerListener listener, Activity _activity, FirebaseDatabase _database,
                                   String myIconImageUri) {

        super(listener, _activity, _database);

        this._listener = listener;
        this.myIconImageUri = myIconImageUri;

        createPlayerDB();
    }

    protected DbFirebasePlayersMng(IDBFirebaseSearchPlayerListener listener, Activity _activity, FirebaseDatabase _database) {

        super(listener, _activity, _database);

        this._searchListener = listener;

        getPlayersReference();

    }

    /**
     * Reads the Google id saved in SharedPreferences, which defaults to an empty string, and binds
     * dbRef to players/<id> only if dbRef is not set yet. onPlayerCreated is reported and the
     * value listener attached only when a player listener exists. The listener's first callback
     * brings the stored values that createPlayerDB(boolean) compares against.
     */
    protected void createPlayerDB() {

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String googleId = sharedPref.getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");

        authDBRef = database.getReference("authorization/authorizedPlayers");

        if (dbRef == null) {

            dbRef = database.getReference("players/" + googleId);

            if (_listener != null) {
                _listener.onPlayerCreated(googleId);
                dbRef.addValueEventListener(this);
            }
        }
    }


    protected void getPlayersReference() {

        if (dbRef == null) {
            dbRef = database.getReference("players");
        }
    }

    /**
     * Writes the player's record in one updateChildren call. isActive ("Y" or "N") and lastActived
     * (epoch milliseconds now) are always sent, and iconImageUri whenever it is not null. Id,
     * name, lower-case name, email and account id are sent only when non-empty and different from
     * what onDataChange last cached; e.g. stored "Ana" and preference "Ana" sends no name keys. It
     * needs authDBRef, so it works only on an instance from getInstance.
     */
    protected void createPlayerDB(boolean status) {

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String googleId = sharedPref.getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");
        String googleDisplayName = sharedPref.getString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", "");
        String accountEmail = sharedPref.getString("com.brilenia.murlan.EMAIL.PREFERENCE", "");
        String accountId = sharedPref.getString("com.brilenia.murlan.ACCOUNT.PREFERENCE", "");

        HashMap<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("isActive", (status) ? "Y" : "N");
        userInfoMap.put("lastActived", new Date().getTime());

        if (!googleId.isEmpty()  && !googleId.equals(dbPlayerId) ) {
            userInfoMap.put("playerId", googleId);
        }
        if (!googleDisplayName.isEmpty()  && !googleDisplayName.equals(dbDisplayName) ) {
            userInfoMap.put("displayName", googleDisplayName);
            userInfoMap.put("displayNameLower", googleDisplayName.toLowerCase());
        }
        if (myIconImageUri != null) {
            userInfoMap.put("iconImageUri", myIconImageUri);
        }
        if (!accountEmail.isEmpty()  && !accountEmail.equals(dbAccountEmail) ) {
            userInfoMap.put("email", accountEmail);
        }
        if (!accountId.isEmpty()  && !accountId.equals(dbAccountId) ) {
            userInfoMap.put("accountId", accountId);
        }

        // mark the player as authorized
        authDBRef.child(googleId).child(activity.getString(R.string.player_auth_key)).setValue(true);
        // only the fields put above change: the stored ones left out (unchanged) stay
        dbRef.updateChildren(userInfoMap);
    }


    /**
     * Two separate setValue calls, so listeners may see isActive change before lastActived.
     */
    public void updatePlayerStatus(boolean status) {
        dbRef.child("isActive").setValue((status) ? "Y" : "N");
        dbRef.child("lastActived").setValue(new Date().getTime());
    }

    public void createPlayer() {

        createPlayerDB(true);
    }


    public void searchPlayers(String str, final ProgressBar loader) {

        if (str == null || str.isEmpty()) { return; }

        loader.setVisibility(View.VISIBLE);

        dbRef.orderByChild("displayNameLower")
                .startAt(str.toLowerCase())
                .endAt(str.toLowerCase() + "\uf8ff")
                .limitToFirst(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // While paused the result is dropped: the loader stays visible and the listener is
                // not called.
                if (paused) {
                    return;
                }
                log.debug("Search players onDataChange dataSnapshot: " + dataSnapshot);

                // Cleared before filling, so a search with no match reports an empty list.
                dataCache.clear();
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0 ) {
                    for (DataSnapshot dtSnapshot : dataSnapshot.getChildren()) {

                        Player playerDB = dtSnapshot.getValue(Player.class);
                        // The node key is not part of the deserialized value, so it is set
                        // separately.
                        playerDB.setKey(dtSnapshot.getKey());
                        dataCache.add(playerDB);
                    }
                }
                loader.setVisibility(View.INVISIBLE);
                _searchListener.onSearchResult(dataCache);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                if (paused) {
                    return;
                }
                log.debug("Search players onCancelled: " + databaseError.getMessage());
                // On failure the cache is not cleared, so the listener gets the previous search's
                // results again.
                loader.setVisibility(View.INVISIBLE);

                _searchListener.onSearchResult(dataCache);
            }
        });

    }



    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (paused) {
            return;
        }
        log.debug("Player DB: " + dataSnapshot.getKey()+ ": " + dataSnapshot.getValue());

        // a player whose node is not written yet has no value: nothing is stored
        HashMap<String, String> userInfoMap = dataSnapshot.exists() ? (HashMap<String, String>) dataSnapshot.getValue()
                : new HashMap<String, String>();
        // The value is read as a plain map. Keys absent from the node give null here, and a later
        // createPlayerDB(boolean) then sends those fields again.
        dbPlayerId = userInfoMap.get("playerId");
        dbDisplayName = userInfoMap.get("displayName");
        dbDisplayNameLower = userInfoMap.get("displayNameLower");
        dbAccountEmail = userInfoMap.get("email");
        dbAccountId = userInfoMap.get("accountId");

        String isActiveStr = userInfoMap.get("isActive");
        // Active only when the stored flag is exactly "Y"; a missing flag counts as inactive.
        isPlayerActive = (isActiveStr != null) ? isActiveStr.equals("Y") : false;

        if (_listener != null) {
            _listener.onPlayerUpdated(dbPlayerId, dbDisplayName, isPlayerActive);
        }

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

        if (paused) {
            return;
        }
        log.debug(databaseError.getMessage());

        // Any exception from the listener call is swallowed; in search mode _listener is null, so
        // the call ends here.
        try {
            _listener.onPlayerError(ERRORS.PLAYER_CANCELLED);
        } catch (Exception castException) {
            // don't do anything
        }

    }


    /**
     * The player's value listener is taken off while paused and put back by resume, so a manager
     * whose screen is gone is no longer kept and called by the database.
     */
    public void pause() {
        paused = true;
        if (_listener != null) {
            dbRef.removeEventListener(this);
        }
    }

    public void resume() {
        // Reattaching only after a pause keeps a second resume, or a resume with no pause, from
        // registering the listener twice and getting every change twice.
        if (paused && _listener != null) {
            dbRef.addValueEventListener(this);
        }
        paused = false;
    }
}
