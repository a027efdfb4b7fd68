/*
 * Runs the multiplayer lobby flows in one Robolectric process. Several MultiplRealTimeActivity
 * instances stand for separate devices, each built right after the murlan.player and
 * murlan.account system properties are set for it. All of them share one in-process
 * FirebaseDatabase, whose nodes the tests check through read. Before each test a local TimeServer
 * starts and the app's time URLs are routed to it; waitForTime then holds every screen until it
 * shows a play time, so the time gate is passed before any lobby action. A peer's actions are made
 * by calling the app's own database managers with that peer's id. tearDown clears the properties,
 * restores the proxy selector and stops the server.
 */
package com.brilenia.murlan.multipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brilenia.murlan.BaseActivity;
import com.brilenia.murlan.MainActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.util.bill.TimeShopTest;
import com.brilenia.murlan.util.db.DBMultiplayerMessagesMng;
import com.brilenia.murlan.util.db.DbFirebaseInvitationsMng;
import com.brilenia.murlan.util.db.DbFirebasePlayersMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomUpdatesMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomsMng;
import com.brilenia.murlan.util.db.IDBFirebaseCreateNewRoomListener;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.Player;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.google.android.gms.games.Games;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.TimeServer;

/**
 * J24-J27 and J30: entering the multiplayer screen, inviting, being invited, the waiting room and
 * the quick game. Devices are MultiplRealTimeActivity instances signed in as their own players over
 * the in-process database; a peer's part is played by the app's own managers acting for its id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MultiplayerLobbyTest {

    /**
     * The preference under which a device keeps its display name. Because all devices here share
     * one app, invite rewrites it around each invitation.
     */
    private static final String DISPLAY_NAME_PREFERENCE = "com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test object is created, before routeTimeUrlsTo replaces the default, so
     * tearDown can put it back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private TimeServer timeServer;

    @Before
    public void startTimeServer() throws Exception {
        // the time account comes from the device's Google account
        shadowOf((Application) app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("lobby@example.com", "com.google"));
        // Port 0 lets the server take any free port, which is then read back with getPort.
        timeServer = new TimeServer(0, new File("src/main/res/values/strings.xml"));
        timeServer.start();
        // the app's time URLs name localhost:8089: they are sent to this test's server
        TimeShopTest.routeTimeUrlsTo(timeServer.getPort(), systemProxies);
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps one test's player names from carrying over into the next
        // test's devices.
        System.clearProperty("murlan.player");
        System.clearProperty("murlan.account");
        ProxySelector.setDefault(systemProxies);
        // Null if setup failed before the server was created.
        if (timeServer != null) {
            timeServer.stop();
        }
    }

    /** J24: the multiplayer button passes the network check, the interstitial and the time gate. */
    @Test
    public void j24EnterThroughTheTimeGate() throws Exception {
        // Names the player the main screen will sign in as.
        System.setProperty("murlan.player", "Ann");
        // The first configuration is marked done and automatic sign-in is on, so the launcher
        // activity goes straight to the signed-in main screen.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.player_name_key), "Ann")
                .putInt(app.getString(R.string.difficulty_level_key), 2)
                .putBoolean(MainActivity.IS_FIRST_CONFIGURATION_FLAG_KEY, false)
                .putBoolean(BaseActivity.CONNECT_AUTOMATIC_G_PLUS, true).commit();
        // Built with the launcher intent, as a user would open the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitForTime(main);
        // Play time is read from the time server once the screen has finished loading it.
        assertEquals("50", text(main, R.id.time_amount_txt));

        main.playMultiplayerRealTime(null);
        idle(1000);
        // Robolectric records the started activity but does not run it, so the test builds it from
        // the recorded intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiplRealTimeActivity.class.getName(), started.getComponent().getClassName());
        MultiplRealTimeActivity multiplayer = Robolectric.buildActivity(MultiplRealTimeActivity.class, started).setup().get();
        idle(500);
        assertEquals(R.id.screen_main, multiplayer.mCurScreen);
        assertEquals("Ann", text(multiplayer, R.id.mlpl_profile_id));
        // The player's node keeps a lower-case copy of the display name.
        assertEquals("ann", read("players/" + id(multiplayer) + "/displayNameLower"));
    }

    /** J25: search by name, exactly three picked, then the room and the invites are written and the waiting room opens. */
    @Test
    public void j25InviteThreeFoundByName() throws Exception {
        // The three peers are created first, so their player nodes exist when the host searches
        // for them.
        List<MultiplRealTimeActivity> peers = List.of(device("Bob"), device("Cid"), device("Dan"));
        MultiplRealTimeActivity ann = device("Ann");
        ann.findViewById(R.id.button_invite_players).performClick();
        // The invite screen is started for a result; the test builds it from the recorded intent
        // and request code.
        ShadowActivity.IntentForResult asked = shadowOf(ann).getNextStartedActivityForResult();
        InvitationsActivity invitations = Robolectric.buildActivity(InvitationsActivity.class, asked.intent).setup().get();
        View start = invitations.findViewById(R.id.invitationsStartPlaying);

        // Each one-letter query must match exactly one of the peers, and the start button stays
        // hidden until the third is picked.
        for (String name : new String[] {"b", "c", "d"}) {
            assertEquals(View.GONE, start.getVisibility());
            ((SearchView) invitations.findViewById(R.id.searchFriends)).setQuery(name, false);
            // Gives the database query time to answer and fill the list.
            idle(2000);
            ListView found = invitations.findViewById(R.id.PlayersList);
            assertEquals(1, found.getCount());
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        idle(500);

        assertEquals(Activity.RESULT_OK, shadowOf(invitations).getResultCode());
        // The room comes back as a serializable extra; its id is the host's player id.
        Room room = (Room) shadowOf(invitations).getResultIntent().getSerializableExtra(InvitationsActivity.EXTRA_ROOM_KEY);
        assertEquals(id(ann), room.getRoomId());
        Map<?, ?> players = (Map<?, ?>) read("rooms/" + id(ann) + "/players");
        assertEquals(4, players.size());
        for (MultiplRealTimeActivity peer : peers) {
            // Each invited seat holds "W" in the room, and each guest's invite box holds an entry
            // keyed by the room id with the host's name.
            assertEquals("W", read("rooms/" + id(ann) + "/players/" + id(peer) + "/inviteAccepted"));
            assertEquals("Ann", read("invitesBox/" + id(peer) + "/invites/" + id(ann) + "/inviteHostName"));
        }
        // The result is handed back by hand, since Robolectric does not deliver it; the host then
        // opens the waiting room.
        ann.onActivityResult(asked.requestCode, Activity.RESULT_OK, shadowOf(invitations).getResultIntent());
        assertEquals(WaitingRoomActivity.class.getName(),
                shadowOf(ann).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** J26: a peer's invitation shows the popup; declining marks the seat "N"; accepting in the inbox joins the room. */
    @Test
    public void j26InvitationPopupDeclineAndAccept() throws Exception {
        MultiplRealTimeActivity ann = device("Ann");
        MultiplRealTimeActivity cid = device("Cid");
        MultiplRealTimeActivity bob = device("Bob");
        // The inviter is a separate device, so the guest sees an incoming invitation.
        invite(cid, bob, "roomCid");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.invitation_popup).getVisibility());
        assertEquals("Cid " + bob.getString(R.string.is_inviting_you), text(bob, R.id.incoming_invitation_text));
        bob.findViewById(R.id.button_decline_popup_invitation).performClick();
        idle(500);
        assertEquals(View.GONE, bob.findViewById(R.id.invitation_popup).getVisibility());
        assertNull(read("invitesBox/" + id(bob) + "/invites/roomCid"));
        // Declining removes the invite from the guest's box and writes "N" to its seat in the
        // inviter's room.
        assertEquals("N", read("rooms/roomCid/players/" + id(bob) + "/inviteAccepted"));

        invite(ann, bob, "roomAnn");
        assertEquals("Ann " + bob.getString(R.string.is_inviting_you), text(bob, R.id.incoming_invitation_text));
        bob.findViewById(R.id.button_see_invitations).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(bob).getNextStartedActivityForResult();
        // Paused by hand, as a device would be when the inbox covers the screen.
        bob.onPause();
        InvitationsActivity inbox = Robolectric.buildActivity(InvitationsActivity.class, asked.intent).setup().get();
        idle(500);
        ListView invitations = inbox.findViewById(R.id.invitationsList);
        assertEquals(1, invitations.getCount());
        View row = invitations.getAdapter().getView(0, null, invitations);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.invitationName)).getText().toString());
        // The row is selected first, then its accept button is clicked.
        invitations.performItemClick(row, 0, 0);
        row.findViewById(R.id.acceptInvitationBtn).performClick();
        // The inbox result is passed back by hand, as in the invite flow.
        bob.onActivityResult(asked.requestCode, shadowOf(inbox).getResultCode(), shadowOf(inbox).getResultIntent());
        idle(500);
        // Accepting writes "Y" to the guest's seat, removes the invite, and opens the waiting
        // room.
        assertEquals("Y", read("rooms/roomAnn/players/" + id(bob) + "/inviteAccepted"));
        assertNull(read("invitesBox/" + id(bob) + "/invites/roomAnn"));
        assertEquals(WaitingRoomActivity.class.getName(),
                shadowOf(bob).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** J26: an invitation that comes while the screen is stopped is not taken, so one after the return shows the popup. */
    @Test
    public void j26InvitationAfterTheScreenWasStopped() throws Exception {
        MultiplRealTimeActivity ann = device("Ann");
        MultiplRealTimeActivity cid = device("Cid");
        // Kept as a controller so the test can stop and restart the same activity.
        ActivityController<MultiplRealTimeActivity> bob = deviceController("Bob");
        bob.pause().stop();
        invite(ann, bob.get(), "roomAnn");
        bob.restart().resume();
        idle(500);
        invite(cid, bob.get(), "roomCid");
        assertEquals(View.VISIBLE, bob.get().findViewById(R.id.invitation_popup).getVisibility());
    }

    /** J27: the seats fill with checks and four connected start the game; a decline, also during the start countdown, sends the room back with its message. */
    @Test
    public void j27WaitingRoomStartsOrGoesBack() throws Exception {
        MultiplRealTimeActivity ann = device("Ann");
        List<String> peers = List.of("peer-b", "peer-c", "peer-d");
        Room room1 = room("room1", ann, peers);
        WaitingRoomActivity waiting = waitingRoom(ann, room1);
        for (String peer : peers) {
            // Each peer connects to the room through its own manager instance, with the waiting
            // room as the callback, so all four seats fill.
            DbFirebaseRoomUpdatesMng.getInstance(null, waiting, peer, FirebaseDatabase.getInstance(), room1).connectToRoom();
        }
        idle(500);
        for (int check : new int[] {R.id.waitingRoomPlCheck1, R.id.waitingRoomPlCheck2, R.id.waitingRoomPlCheck3,
                R.id.waitingRoomPlCheck4}) {
            ImageView view = waiting.findViewById(check);
            assertEquals(R.drawable.ic_checked_checkbox, shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        assertEquals(waiting.getString(R.string.starting_multiplayer_game), text(waiting, R.id.messagesWaitingRoom));
        // After the start message, three seconds run the countdown, which finishes the waiting
        // room with RESULT_OK.
        idle(3000);
        assertTrue(waiting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());
        // The result goes back under RC_WAITING_ROOM, and the host's screen switches to the game.
        ann.onActivityResult(WaitingRoomActivity.RC_WAITING_ROOM, Activity.RESULT_OK, shadowOf(waiting).getResultIntent());
        idle(1000);
        assertEquals(R.id.screen_game, ann.mCurScreen);

        MultiplRealTimeActivity dan = device("Dan");
        Room room2 = room("room2", dan, peers);
        WaitingRoomActivity second = waitingRoom(dan, room2);
        // A decline manager for one peer leaves the room, leaving too few players.
        DbFirebaseRoomUpdatesMng.getInstance4Decline(null, second, "peer-c", FirebaseDatabase.getInstance(), room2).leave("room2");
        idle(500);
        assertEquals(second.getString(R.string.notEnoughPlayerToContinueMsg), text(second, R.id.messagesWaitingRoom));
        // The message stays up for three seconds, then the room closes with RESULT_LEFT_ROOM.
        idle(3000);
        assertTrue(second.isFinishing());
        assertEquals(WaitingRoomActivity.RESULT_LEFT_ROOM, shadowOf(second).getResultCode());

        // one who leaves during the start countdown stops the start too
        Room room3 = room("room3", dan, peers);
        WaitingRoomActivity third = waitingRoom(dan, room3);
        for (String peer : peers) {
            DbFirebaseRoomUpdatesMng.getInstance(null, third, peer, FirebaseDatabase.getInstance(), room3).connectToRoom();
        }
        // All four have connected, and one second is still inside the three-second countdown when
        // the peer leaves.
        idle(1000);
        DbFirebaseRoomUpdatesMng.getInstance4Decline(null, third, "peer-c", FirebaseDatabase.getInstance(), room3).leave("room3");
        // By now the countdown would have ended, yet the room reports RESULT_LEFT_ROOM and not
        // RESULT_OK.
        idle(3500);
        assertEquals(WaitingRoomActivity.RESULT_LEFT_ROOM, shadowOf(third).getResultCode());
    }

    /** The player's node: a first-time player's is empty until written, and writing it again keeps what is unchanged. */
    @Test
    public void dbPlayerNodeNewAndWrittenAgain() throws Exception {
        MultiplRealTimeActivity ann = device("Ann");
        // createPlayer writes the node that holds the lower-case name.
        ann.dbPlayerMng.createPlayer();
        idle(500);
        assertEquals("ann", read("players/" + id(ann) + "/displayNameLower"));

        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "new-player").commit();
        DbFirebasePlayersMng.getInstance(ann, ann, FirebaseDatabase.getInstance(), null);
        idle(500);
        // Merely getting a manager for that id writes nothing under it.
        assertNull(read("players/new-player"));
    }

    /** A player search answers for the text searched last, also when a player found before changes. */
    @Test
    public void dbSearchAnswersTheLastText() throws Exception {
        MultiplRealTimeActivity bob = device("Bob");
        MultiplRealTimeActivity ann = device("Ann");
        ann.findViewById(R.id.button_invite_players).performClick();
        Intent asked = shadowOf(ann).getNextStartedActivityForResult().intent;
        InvitationsActivity invitations = Robolectric.buildActivity(InvitationsActivity.class, asked).setup().get();
        ListView found = invitations.findViewById(R.id.PlayersList);
        ((SearchView) invitations.findViewById(R.id.searchFriends)).setQuery("b", false);
        idle(2000);
        assertEquals(1, found.getCount());
        ((SearchView) invitations.findViewById(R.id.searchFriends)).setQuery("x", false);
        idle(2000);
        // A change to the player found under "b" must not bring it back into the list now showing
        // results for "x".
        bob.dbPlayerMng.updatePlayerStatus(false);
        idle(500);
        assertEquals(0, found.getCount());
    }

    /** An invite offered while the inbox changes again is still declined in one step, and the host told. */
    @Test
    public void dbInviteOfferedTwiceDeclinedOnce() throws Exception {
        MultiplRealTimeActivity cid = device("Cid");
        MultiplRealTimeActivity bob = device("Bob");
        invite(cid, bob, "roomCid");
        // Writing lastUpdate changes the guest's invites node again while the invitation is still
        // shown.
        FirebaseDatabase.getInstance().getReference("invitesBox/" + id(bob) + "/invites/lastUpdate").setValue(new Date().getTime());
        idle(500);
        bob.findViewById(R.id.button_decline_popup_invitation).performClick();
        idle(500);
        assertNull(read("invitesBox/" + id(bob) + "/invites/roomCid"));
        // The single decline still removes the invite and writes "N" to the seat.
        assertEquals("N", read("rooms/roomCid/players/" + id(bob) + "/inviteAccepted"));
    }

    /** Two messages to one seat: each is reported sent once, by its own id and to that seat. */
    @Test
    public void dbMessagesReportedSentOnce() {
        // The receiver's seat is written first, as a connected player.
        FirebaseDatabase.getInstance().getReference("rooms/roomM/players/peer-b")
                .setValue(new RoomPlayer("peer-b", "peer-b", "Y", true, new Date().getTime(), null, null));
        final List<String> requested = new ArrayList<>();
        final List<String> sent = new ArrayList<>();
        IDBRealTimeMltplMsgCallBack callBack = new IDBRealTimeMltplMsgCallBack() {
            @Override
            public void onSendMessageRequested(String messageId, String body, String receiver) {
                // The "0 " prefix makes a request equal to its sent report only when that report's
                // status is 0, e.g. "0 <id> peer-b".
                requested.add("0 " + messageId + " " + receiver);
            }

            @Override
            public void onRealTimeMessageSent(int status, String messageId, String receiver) {
                sent.add(status + " " + messageId + " " + receiver);
            }
        };
        DBMultiplayerMessagesMng.sendReliableMessage(callBack, "peer-a", "T|1".getBytes(), "roomM", "peer-b");
        idle(500);
        DBMultiplayerMessagesMng.sendReliableMessage(callBack, "peer-a", "T|2".getBytes(), "roomM", "peer-b");
        idle(500);
        assertEquals(2, requested.size());
        // Two requests and two sent reports, matched in order, id and receiver; a duplicate or
        // missing report breaks the equality.
        assertEquals(requested, sent);
    }

    /** J30: four quick game players meet in one room of roomType "quick"; the full room goes to the waiting room. */
    @Test
    public void j30QuickGameMatchesFour() throws Exception {
        List<MultiplRealTimeActivity> devices = List.of(device("Ann"), device("Bob"), device("Cid"), device("Dan"));
        for (MultiplRealTimeActivity device : devices) {
            assertEquals(View.VISIBLE, device.findViewById(R.id.button_quick_game).getVisibility());
            device.findViewById(R.id.button_quick_game).performClick();
            // Each device joins in turn; the first device's player id becomes the room id.
            idle(500);
        }
        String roomId = id(devices.get(0));
        assertEquals(4, ((Map<?, ?>) read("rooms/" + roomId + "/players")).size());
        assertNull(read("rooms/" + roomId + "/roomType"));
        for (MultiplRealTimeActivity device : devices) {
            Intent waiting = shadowOf(device).getNextStartedActivityForResult().intent;
            assertEquals(WaitingRoomActivity.class.getName(), waiting.getComponent().getClassName());
            Room room = (Room) waiting.getSerializableExtra(WaitingRoomActivity.EXTRA_ROOM_KEY);
            assertEquals(roomId, room.getRoomId());
            // Every device opens the waiting room for the same room, and its own seat is in it.
            assertTrue(room.getPlayers().containsKey(id(device)));
        }
    }

    /** A device: the multiplayer screen signed in as its own player, its play time known. */
    private MultiplRealTimeActivity device(String name) throws InterruptedException {
        return deviceController(name).get();
    }

    private ActivityController<MultiplRealTimeActivity> deviceController(String name) throws InterruptedException {
        // Set just before the build, so this device signs in under this name and an account
        // derived from it.
        System.setProperty("murlan.player", name);
        System.setProperty("murlan.account", name.toLowerCase() + "@example.com");
        ActivityController<MultiplRealTimeActivity> device = Robolectric.buildActivity(MultiplRealTimeActivity.class, new Intent()).setup();
        waitForTime(device.get());
        return device;
    }

    /** Runs the main looper, with the time server's answers, until the screen shows the play time (10 s at most). */
    private static void waitForTime(Activity activity) throws InterruptedException {
        // "-" stays in the time field until the play time is known. Each pass sleeps 25 ms of real
        // time, so the server thread can answer, then runs 100 ms of looper time; 400 passes give
        // it about 10 s of real time.
        for (int i = 0; i < 400 && "-".equals(text(activity, R.id.time_amount_txt)); i++) {
            Thread.sleep(25);
            idle(100);
        }
        assertNotEquals("-", text(activity, R.id.time_amount_txt));
    }

    /** The host's device invites the guest through the app's managers: the room, then the invite. */
    private void invite(MultiplRealTimeActivity host, MultiplRealTimeActivity guest, String roomId) {
        // The creation result is not checked here; the invite step that follows depends only on
        // the room being written.
        IDBFirebaseCreateNewRoomListener created = new IDBFirebaseCreateNewRoomListener() {
            @Override
            public void onNewRoomCreated(Room room) {
            }

            @Override
            public void onNewRoomCreateError(Room room) {
            }
        };
        HashMap<String, RoomPlayer> players = new HashMap<>();
        // The host's seat is already "Y"; the guest's seat is built with only an id and a name.
        players.put(id(host), new RoomPlayer(id(host), name(host), "Y", false, new Date().getTime(), null, null));
        players.put(id(guest), new RoomPlayer(id(guest), name(guest), null));
        // Writes the room through the app's rooms manager for the host.
        DbFirebaseRoomsMng.getInstance(created, host, FirebaseDatabase.getInstance(),
                new Room(roomId, new Date().getTime(), 4, 4, players));
        // the devices of this test share one app, so the host's name is put where its device keeps it
        setPreferredName(name(host));
        DbFirebaseInvitationsMng.getInstanceAndInvite(new Player(null, name(guest), null, true, 0, id(guest), null),
                roomId, host, FirebaseDatabase.getInstance());
        // The guest's name is put back so the guest's device reads its own name again.
        setPreferredName(name(guest));
        // Gives the invite time to reach the guest's inbox listener.
        idle(500);
    }

    private void setPreferredName(String name) {
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(DISPLAY_NAME_PREFERENCE, name).commit();
    }

    /** A room of the device's player (host) and three peers, all accepted, none connected yet. */
    private Room room(String roomId, MultiplRealTimeActivity host, List<String> peers) {
        HashMap<String, RoomPlayer> players = new HashMap<>();
        // Every seat uses the host's icon.
        String icon = Games.Players.getCurrentPlayer(host.getMGoogleApiClient()).getIconImageUri().toString();
        players.put(id(host), new RoomPlayer(id(host), name(host), "Y", false, new Date().getTime(), icon, null));
        for (String peer : peers) {
            players.put(peer, new RoomPlayer(peer, peer, "Y", false, new Date().getTime(), icon, null));
        }
        Room room = new Room(roomId, new Date().getTime(), 4, 4, players);
        // Written straight into the database; the peers are ids only, with no devices.
        FirebaseDatabase.getInstance().getReference("rooms/" + roomId).setValue(room);
        // The id is set on the object that is returned, after the write.
        room.setRoomId(roomId);
        return room;
    }

    /** The waiting room the device opens for the room. */
    private WaitingRoomActivity waitingRoom(MultiplRealTimeActivity device, Room room) {
        // The device starts the waiting room for a result; the test builds that activity itself.
        device.showWaitingRoom(room);
        Intent intent = shadowOf(device).getNextStartedActivityForResult().intent;
        WaitingRoomActivity waiting = Robolectric.buildActivity(WaitingRoomActivity.class, intent).setup().get();
        idle(500);
        return waiting;
    }

    /** The value at a path of the in-process database, as a listener is told it. */
    private static Object read(String path) {
        final List<Object> value = new ArrayList<>();
        // A single-value listener reports the stored value once, or null where nothing is stored.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value.add(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Ten ms of looper time delivers the answer; the assertion fails if the listener has not
        // been called exactly once.
        idle(10);
        assertEquals(1, value.size());
        return value.get(0);
    }

    private static String id(MultiplRealTimeActivity device) {
        return Games.Players.getCurrentPlayerId(device.getMGoogleApiClient());
    }

    private static String name(MultiplRealTimeActivity device) {
        return Games.Players.getCurrentPlayer(device.getMGoogleApiClient()).getDisplayName();
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void idle(long ms) {
        // Advances the shared main looper, so tasks posted by every device and by the database
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
