/*
 * Manages game invitations kept under invitesBox/<id> in the Firebase Realtime Database, in one of
 * three modes chosen by the factory used. Inbox mode builds the player's own box from saved
 * preferences, listens to it, and offers one valid OPEN invite at a time to
 * IDBFirebaseInvitationListener, queuing any others. Invite mode writes an OPEN invite for a room
 * into another player's box. Search mode listens to a given box and hands every valid invite to
 * IDBFirebaseSearchInvitationListener. In both listening modes expired invites are removed through
 * declineInvite without notifying listeners (in search mode non-OPEN ones too), and pause and
 * resume gate the callbacks through the shared paused flag.
 */
package com.brilenia.murlan.util.db;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.model.Invitation;
import com.brilenia.murlan.util.db.model.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DbFirebaseInvitationsMng extends DbFirebaseMng implements ChildEventListener {

    private static final LocalLog log = new LocalLog(DbFirebaseInvitationsMng.class);

    /**
     * Added in minutes to the current time to get the expiry cutoff, so an invite stamped more
     * than five minutes ago counts as expired.
     */
    private static final int INVITE_MINUTES_DIFF_LIMIT = -5;

    private IDBFirebaseInvitationListener _listener;
    private IDBFirebaseSearchInvitationListener _searchListener;
    /**
     * Working lists refilled at each change event: room ids of expired inbox invites here, invalid
     * search results in invToDelete.
     */
    private LinkedList<String> invIdToDelete = new LinkedList<>();
    /**
     * Handed to the search listener as the same instance, not a copy, and cleared at the next
     * event.
     */
    private List<Invitation> dataCache = new ArrayList<>();
    private List<Invitation> invToDelete = new ArrayList<>();

    /**
     * Room ids of valid invites seen in inbox mode, in arrival order; created on first use, so it
     * stays null in the other modes.
     */
    private LinkedList<String> invitationIds;
    /**
     * Box whose invites are read and removed: the saved Google id in inbox mode, the given id in
     * search mode.
     */
    private String invitesBoxId;
    // Actual invitation Id
    private String actualInviteId;
    // player and roomId for inviting friends
    private Player player;
    private String roomId;

    Query fbSearchQuery;
    /**
     * True once searchInvites has registered dbSearchRef, which pause and resume then detach and
     * reattach.
     */
    private boolean searching;
    private DatabaseReference dbSearchRef;

    protected DbFirebaseInvitationsMng(IDBFirebaseInvitationListener listener, Activity activity,
                                     FirebaseDatabase database) {
        super(listener, activity, database);
        log.debug("init 3");
        _listener = listener;
        createInvitesInboxDB();
    }

    protected DbFirebaseInvitationsMng(Player player, String roomId, Activity activity,
                                     FirebaseDatabase database) {
        super(null, activity, database);
        log.debug("init 1");
        this.player = player;
        this.roomId = roomId;
        inviteFriend();
    }

    protected DbFirebaseInvitationsMng(IDBFirebaseSearchInvitationListener listener,
                                     Activity activity, FirebaseDatabase database, String invitesBoxId, boolean search) {
        super(listener, activity, database);
        // The listener's class name is logged before anything else, so the listener must not be
        // null.
        log.debug("instantiating new DbFirebaseInvitationsMng for searching invitations. Listener: " + listener.getClass().getName());
        this.invitesBoxId = invitesBoxId;
        _searchListener = listener;
        searchInvites();
    }

    public static DbFirebaseInvitationsMng getInstance(Activity activity, FirebaseDatabase database) {
        // Inbox mode with no listener: the box is created and listened to, but nothing is
        // reported.
        return new DbFirebaseInvitationsMng(null, activity, database);
    }

    public static DbFirebaseInvitationsMng getInstance(IDBFirebaseInvitationListener listener, Activity activity, FirebaseDatabase database) {
        return new DbFirebaseInvitationsMng(listener, activity, database);
    }

    public static DbFirebaseInvitationsMng getInstanceAndInvite(Player player, String roomId,
                                                                Activity activity, FirebaseDatabase database) {
        return new DbFirebaseInvitationsMng(player, roomId, activity, database);
    }

    public static DbFirebaseInvitationsMng getInstanceForSearchInvites(IDBFirebaseSearchInvitationListener listener,
                                                                       Activity activity, FirebaseDatabase database,
                                                                       String invitesBoxId, boolean searchEnabled) {
        return new DbFirebaseInvitationsMng(listener, activity, database, invitesBoxId, searchEnabled);
    }

    // Creates the invites box of this player in the DB and listens to it
    protected void createInvitesInboxDB() {
        // The stored Google id becomes the box id and the key in the box path.
        String prefKey = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");
        invitesBoxId = prefKey;

        // Only the first creation on this instance reports onInviteDBCreated; a later call
        // re-creates the box quietly.
        boolean firstTime = false;
        if (dbRef == null)
            firstTime = true;

        // A repeat call detaches this object from the previous reference before attaching it to
        // the new one.
        if (dbRef != null) {
            dbRef.removeEventListener((ValueEventListener) this);
            dbRef.removeEventListener((ChildEventListener) this);
        }

        dbRef = database.getReference("invitesBox/" + prefKey);

        // We complete the new invite DB row.
        completeInvitationInboxDB();

        if (firstTime && _listener != null)
            _listener.onInviteDBCreated(prefKey);

        // We set the listener for the database.
        // This will be notified when any invitation is received by this game client running in this device.
        dbRef.addValueEventListener(this);
        // The child listener drives invite handling through onChildChanged; the value listener
        // only logs.
        dbRef.addChildEventListener(this);

        // Initialize the last updated of the invites box
        dbRef.child("invites").child("lastUpdate").setValue(new Date().getTime());
    }

    // Writes the invites box id and the player's display name into the invites box
    private void completeInvitationInboxDB() {
        String displayName = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                getString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", "");

        dbRef.child("invitesBoxId").setValue(invitesBoxId);

        dbRef.child("displayName").setValue(displayName);
    }

    public void inviteFriend() {
        // The invite is keyed by room id inside the invited player's box, so a second invite to
        // the same room replaces the first.
        final DatabaseReference inviteRef = database.getReference("invitesBox/" + player.getPlayerId() + "/invites/" + roomId);
        String displayName = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                getString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", "");

        final HashMap<String, Object> inviteValues = new HashMap<>();
        inviteValues.put("inviteHostName", displayName);
        inviteValues.put("roomId", roomId);
        inviteValues.put("inviteTimeMillis", new Date().getTime());
        inviteValues.put("inviteStatus", INVITATION_STATUS.OPEN.name());

        // The old entry is deleted now and the new one written 100 ms later on this thread's
        // Handler, so the two writes happen in that order.
        inviteRef.setValue(null);
        Handler inviteHandler = new Handler();
        inviteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inviteRef.setValue(inviteValues);
            }
        }, 100);
    }

    public void acceptInvite(String roomId) {
        // The entry is removed and the room leaves the queue, but unlike declineInvite the next
        // queued invite is not re-stamped.
        dbRef.child("invites/" + roomId).removeValue();
        actualInviteId = null;
        if (invitationIds != null && !invitationIds.isEmpty())
            invitationIds.remove(roomId);
        if (_listener != null)
            _listener.onInviteAccepted(roomId, invitesBoxId);
    }

    public void declineInvite(String roomName) {
        declineInvite(roomName, true);
    }

    public void declineInvite(String roomName, boolean notifyListeners) {
        // Cleared first, even when the checks below return early, so the next invite seen in the
        // inbox can be offered.
        actualInviteId = null;
        if (invitesBoxId == null || invitesBoxId.isEmpty()) {
            log.debug("[declineInvite] " + "invitesBoxId is null or empty.");
            return;
        }

        if (roomName == null || roomName.isEmpty()) {
            log.debug("[declineInvite] " + "roomName is null or empty.");
            return;
        }

        // dbRef is repointed to this box; listeners registered earlier are not moved by this
        // reassignment.
        dbRef = database.getReference("invitesBox/" + invitesBoxId);
        dbRef.child("invites/" + roomName).removeValue();
        if (invitationIds != null && !invitationIds.isEmpty()) {
            invitationIds.remove(roomName);
            // With invites still queued, the first gets a fresh inviteTimeMillis, which restarts
            // its five-minute window. That change reaches onChildChanged, which picks an invite to
            // offer now that actualInviteId is null. No declined callback is made.
            if (!invitationIds.isEmpty()) {
                String actualInvites = invitationIds.get(0);
                dbRef.child("invites/" + actualInvites).child("inviteTimeMillis").setValue(new Date().getTime());
                return;
            }
        }

        // Cleanup of expired invites passes false so no declined callback fires for them.
        if (!notifyListeners)
            return;

        // The inbox listener is told first, otherwise the search listener; in invite mode neither
        // is set.
        if (_listener != null)
            _listener.onInviteDeclined(roomName, invitesBoxId);
        else if (_searchListener != null)
            _searchListener.onInviteDeclined(roomName, invitesBoxId);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        log.debug("[onDataChange] Player DB: " + dataSnapshot.getKey() + ": " + dataSnapshot.getValue());
    }

    @Override
    public void onCancelled(DatabaseError error) {
        if (paused) {
            return;
        }
        log.debug(error.getMessage());
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        log.debug("[onChildAdded] s: " + s);
        log.debug("[onChildAdded] dataValue: " + dataSnapshot);

        if (paused) {
            return;
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        log.debug("[onChildChanged] s: " + s);
        log.debug("[onChildChanged] dataSnapshot: " + dataSnapshot);

        if (paused) {
            return;
        }

        // In search mode the whole event goes to manageEventForSearchInvites; the inbox logic
        // below runs for any other listener, including a null one.
        if (listener instanceof IDBFirebaseSearchInvitationListener) {
            manageEventForSearchInvites(dataSnapshot);
            return;
        }

        // Only the invites child holds a map; the invitesBoxId and displayName children are
        // strings and are ignored.
        if (!(dataSnapshot.getValue() instanceof HashMap)) {
            return;
        }

        invIdToDelete.clear();
        HashMap<String, Object> lastInviteData = null;
        String invHostName = null;
        String invRoomName = null;

        HashMap<String, Object> dataValue = (HashMap<String, Object>) dataSnapshot.getValue();
        log.debug("[onChildChanged] s: " + s);
        log.debug("[onChildChanged] dataValue: " + dataValue);
        if (dataValue == null || dataValue.isEmpty())
            return;

        // Scans the invites map, which also holds lastUpdate as a number; that entry and any other
        // value that is not a map are skipped.
        for (Map.Entry<String, Object> invite : dataValue.entrySet()) {
            if (!(invite.getValue() instanceof HashMap))
                continue;

            // Check if the invite is still valid
            invHostName = (String) ((HashMap) invite.getValue()).get("inviteHostName");
            invRoomName = (String) ((HashMap) invite.getValue()).get("roomId");
            String status = (String) ((HashMap) invite.getValue()).get("inviteStatus");
            Long dateMillisLong = (Long) ((HashMap) invite.getValue()).get("inviteTimeMillis");

            Calendar expiryCutoff = Calendar.getInstance();
            expiryCutoff.add(Calendar.MINUTE, INVITE_MINUTES_DIFF_LIMIT);

            // Entries without a host, a room or an OPEN status are skipped but left in the
            // database.
            if (invHostName == null ||
                    invHostName.isEmpty() ||
                    invRoomName == null ||
                    invRoomName.isEmpty() ||
                    status == null ||
                    !(status.equals(INVITATION_STATUS.OPEN.name()))) {
                continue;
            }

            // Example: at 12:00 the cutoff is 11:55; an invite stamped 11:58 is kept and ends the
            // scan, while one stamped 11:52 is queued for deletion. The first valid entry in the
            // map's iteration order wins, and invHostName and invRoomName keep its values.
            if (!isInvitationExpiredOrNotValid(dateMillisLong, status, expiryCutoff)) {
                lastInviteData = (HashMap<String, Object>) invite.getValue();
                break;
            }

            invIdToDelete.add(invRoomName);
        }

        // Each declineInvite call also clears actualInviteId, so the valid invite found below is
        // reported again even if it was already on offer.
        if (!invIdToDelete.isEmpty()) {
            for(String inv: invIdToDelete)
                declineInvite(inv, false);
        }

        if (lastInviteData == null
                || lastInviteData.isEmpty()) {
            return;
        }

        if (invitationIds == null)
            invitationIds = new LinkedList<>();

        // The invite on offer is picked again at each change of the inbox: it is queued once.
        if (!invitationIds.contains(invRoomName))
            invitationIds.add(invRoomName);

        // Only one invite is offered at a time; the others wait in invitationIds until
        // actualInviteId is cleared by an accept or a decline.
        if (actualInviteId == null) {
            actualInviteId = invRoomName;
            if (_listener != null)
                _listener.onInvitationReceived(invRoomName, invHostName);
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        if (paused) {
            return;
        }
        log.debug("[onChildRemoved] dataValue: " + dataSnapshot);
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        if (paused) {
            return;
        }
        log.debug("[onChildMoved] s: " + s);
        log.debug("[onChildMoved] dataValue: " + dataSnapshot);
    }

    public void searchInvites() {
        log.debug("[searchInvites] INIT with invitesBoxId: " + invitesBoxId);
        // Listen to changes of the invites box
        log.debug("[searchInvites] " + "initializing dbSearchRef...");
        // Set before registering, so pause and resume know dbSearchRef is in use.
        searching = true;
        if (dbSearchRef != null) {
            dbSearchRef.removeEventListener((ChildEventListener) this);
        }

        dbSearchRef = database.getReference("invitesBox/" + invitesBoxId);
        dbSearchRef.addChildEventListener(this);
        // When the box already has an invites child, this touch changes it, so a first search
        // result is delivered.
        dbSearchRef.child("invites/lastUpdate").setValue(new Date().getTime());

        log.debug("[searchInvites] " + "END");
    }

    private void manageEventForSearchInvites(DataSnapshot dataSnapshot) {
        log.debug("[manageEventForSearchInvites] " + "INIT");
        dataCache.clear();
        invToDelete.clear();
        Calendar expiryCutoff = Calendar.getInstance();
        expiryCutoff.add(Calendar.MINUTE, INVITE_MINUTES_DIFF_LIMIT);

        // Iterates the children of the changed node, which in this box is the invites map from
        // room id to invite.
        if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                log.debug("[manageEventForSearchInvites] ds: " + ds);
                // Plain values such as lastUpdate are not invites.
                if (ds.getValue() instanceof String || ds.getValue() instanceof Long) {
                    continue;
                }

                Invitation inv = ds.getValue(Invitation.class);
                // The database key is the room id, which is used later to delete the invite.
                inv.setKey(ds.getKey());

                log.debug("search invitations " + inv);

                if (isInvitationExpiredOrNotValid(inv, expiryCutoff)) {
                    invToDelete.add(inv);
                    continue;
                }

                dataCache.add(inv);
            }
        }

        // Invites that are expired or not OPEN are removed without a declined callback;
        // invitationIds is null in this mode, so each removal ends at the notify check.
        if (!invToDelete.isEmpty())
            for (Invitation inv : invToDelete) {
                declineInvite(inv.getKey(), false);
            }

        ((IDBFirebaseSearchInvitationListener) listener).onInvitesSearchResult(dataCache);
        log.debug("[manageEventForSearchInvites] " + "END");
    }

    /**
     * Counts as expired or invalid when the invite date is before the cutoff or its status is not
     * OPEN.
     */
    private boolean isInvitationExpiredOrNotValid(Invitation inv, Calendar expiryCutoff) {
        Calendar invitationDate = Calendar.getInstance();
        invitationDate.setTime(inv.getInviteDate());

        log.debug("search invitations " + inv);

        return invitationDate.before(expiryCutoff) ||
                !INVITATION_STATUS.OPEN.name().equals(inv.getInviteStatus());
    }

    private boolean isInvitationExpiredOrNotValid(Long dateMillisLong, String status, Calendar expiryCutoff) {
        // An invite with no timestamp is judged by status alone, so an OPEN one without a time is
        // kept.
        if (dateMillisLong == null) {
            log.debug("invitation received time millis is null and status is " + status);
            return !INVITATION_STATUS.OPEN.name().equals(status);
        }
        Calendar dateMillisCal = Calendar.getInstance();
        dateMillisCal.setTimeInMillis(dateMillisLong);
        log.debug("invitation received status: " + status + " and date: " + dateMillisCal);
        if (dateMillisCal.before(expiryCutoff) ||
                !INVITATION_STATUS.OPEN.name().equals(status))
            return true;

        return false;
    }

    /**
     * Callbacks return early while paused. The search's listener is taken off while paused and
     * put back by resume; the inbox listeners stay registered.
     */
    public void pause() {
        paused = true;
        if (searching) {
            dbSearchRef.removeEventListener((ChildEventListener) this);
        }
    }

    public void resume() {
        // Reattaches only after a pause while searching, so a resume without a pause does not
        // register a second listener.
        if (paused && searching) {
            dbSearchRef.addChildEventListener(this);
        }
        paused = false;
    }

    /**
     * A status is stored as the constant's name; the checks here compare only against OPEN.
     */
    public enum INVITATION_STATUS {OPEN, ACCEPTED, DECLINED}

    public enum ERRORS {
        /**
         * The enum's single constant, pairing error code 1 with its message.
         */
        INVITE_CANCELLED(1, "The invite was cancelled");

        public int errorCode;
        public String errorMsg;

        ERRORS(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
    }
}
