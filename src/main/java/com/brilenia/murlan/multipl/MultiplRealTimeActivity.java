/*
 * Runs the multiplayer screen of the card game. It signs the user in through the Games API client,
 * then reaches a shared room in one of three ways: quick auto-matching, an invitation chosen in
 * InvitationsActivity, or accepting the invitation popup. It hands that room to
 * WaitingRoomActivity. When the waiting room returns OK, onAllPlayersConnectedToRoom stores the
 * room and creates the Firebase room-update and message managers, and startPlayersAndGame lets the
 * player elected by isServer create players and start MultiPlayerGamePlay. Lifecycle methods pause
 * and resume the Firebase listeners through paired flags, switchToScreen shows one screen at a
 * time and drives a wake lock, and rewarded ads add play time through the billing helper.
 */
package com.brilenia.murlan.multipl;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.firebase.database.FirebaseDatabase;
import com.brilenia.murlan.R;
import com.brilenia.murlan.game.MultiPlayerGamePlay;
import com.brilenia.murlan.game.Player;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.util.BaseGameUtils;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.bill.ActivityInappBillUtil;
import com.brilenia.murlan.util.bill.util.Inventory;
import com.brilenia.murlan.util.db.DbFirebaseInvitationsMng;
import com.brilenia.murlan.util.db.DbFirebasePlayersMng;
import com.brilenia.murlan.util.db.DbFirebaseRealTimeMessagesRecivedMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomUpdatesMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomsMng;
import com.brilenia.murlan.util.db.IDBFirebaseInvitationListener;
import com.brilenia.murlan.util.db.IDBFirebasePlayerListener;
import com.brilenia.murlan.util.db.IDBFirebaseRoomListener;
import com.brilenia.murlan.util.db.IDBFirebaseRoomPlayingUpdateListener;
import com.brilenia.murlan.util.db.IDBRealTimeMessageReceivedListener;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is passed as the listener to the Firebase managers it creates, to the Games client
 * and to its own buttons, and the rewarded video ad reports to it. These callbacks all run on this
 * one instance and share its fields, so a change to one flow can affect the state another flow
 * reads.
 */
public class MultiplRealTimeActivity extends Activity implements IDBFirebasePlayerListener, IDBFirebaseInvitationListener,
                                                                    IDBFirebaseRoomListener, IDBRealTimeMessageReceivedListener,
                                                                    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                                                                    View.OnClickListener, IDBFirebaseRoomPlayingUpdateListener, RewardedVideoAdListener {

    private static final LocalLog log = new LocalLog(MultiplRealTimeActivity.class);
    /**
     * Request codes that onActivityResult matches. RC_WAITING_ROOM is used both to launch the
     * waiting room and to route its result.
     */
    final static int RC_SELECT_PLAYERS = 10000;
    final static int RC_INVITATION_INBOX = 10001;
    final static int RC_WAITING_ROOM = 10002;

    /**
     * Request code for the sign-in resolution started by BaseGameUtils.resolveConnectionFailure.
     * An OK result reconnects the client.
     */
    private static final int RC_SIGN_IN = 9001;



    private GoogleApiClient mGoogleApiClient;

    /**
     * Set while a sign-in resolution is under way, so later onConnectionFailed calls are ignored
     * until onActivityResult(RC_SIGN_IN) clears it.
     */
    private boolean mResolvingConnectionFailure = false;

    /**
     * True after the user taps sign in. It lets onConnectionFailed start one resolution, and is
     * reset there and in the sign-in result.
     */
    private boolean mSignInClicked = false;

    /**
     * Lets the first connection failure start the sign-in flow without a tap. It is cleared after
     * that attempt, so later failures only show the sign-in screen unless the user taps sign in.
     */
    private boolean mAutoStartSignInFlow = true;

    /**
     * Set only in onAllPlayersConnectedToRoom and cleared by leaveRoom. A non-empty value is what
     * makes leaveRoom leave the room in the database instead of just showing the main screen.
     */
    String mRoomId = null;

    /**
     * Not changed in this class. While it is true, switchToScreen shows the invitation popup only
     * on the main screen.
     */
    boolean mMultiplayer = true;

    /**
     * Room sizes. Auto-match, invite and decline rooms are built with MIN_PLAYERS and MAX_PLAYERS,
     * both four. MIN_HUMAN_PLAYERS, which is three, is passed to InvitationsActivity and is the
     * threshold below which updateRoom ends a running game.
     */
    public static final int MIN_PLAYERS = 4;
    public static final int MIN_HUMAN_PLAYERS = 3;
    public static final int MAX_PLAYERS = 4;
    /**
     * Snapshot of the room's players, rebuilt from Room.getPlayers() in
     * onAllPlayersConnectedToRoom and in updateRoom. It is null until a room has been reached, and
     * isServer and the engine iterate it.
     */
    ArrayList<RoomPlayer> mParticipants = null;

    /**
     * This user's Games player id, set in setMultiplayerProfileInfo after connecting. It keys this
     * player in new rooms and is the id compared against others in isServer.
     */
    String mMyId = null;

    String myDisplayName = null;
    String myIconImageUri = null;

    /**
     * Invitation currently offered in the popup. Its presence is what makes switchToScreen show
     * the popup; accepting, declining or onInvitationRemoved clear it.
     */
    String mIncomingInvitationId = null;

    byte[] mMsgBuf = new byte[2];

    /**
     * Read by onStart, onRestart, onStop, updateRoom and startPlayersAndGame to tell whether a
     * game is running. It is cleared by leaveRoom and notEnoughParticipants.
     */
    public boolean mPlaying = false;
    /**
     * Mirrors onPause and onResume. While it is set, onInvitationReceived ignores invitations and
     * leaveRoom leaves the basic listeners paused.
     */
    private boolean paused = false;

    /**
     * Result of isServer, stored by startPlayersAndGame. Only the initiator creates the players
     * and starts the game, and resetGameVars sets it back to false.
     */
    public boolean amITheInitiator = false;


    private MultiPlayerGamePlay gamePlay;

    private DbFirebaseRealTimeMessagesRecivedMng dbRealTimeMessagesRecivedMng;

    /**
     * Two room-update managers. The first follows the room during play: it is created in
     * onAllPlayersConnectedToRoom and paused and resumed with the activity. The second is created
     * for each declined invitation to leave that room.
     */
    private DbFirebaseRoomUpdatesMng dbRoomPlayingUpdatesMng;
    private DbFirebaseRoomUpdatesMng dbRoomDeclinedMng;
    /**
     * Extras for an invitation that launched the activity. They are removed from the intent in
     * onCreate and consumed once, in onConnected or acceptInvitePosted.
     */
    String comingFrom;
    String extInvId;
    protected FirebaseDatabase database;
    public DbFirebasePlayersMng dbPlayerMng;
    public DbFirebaseInvitationsMng dbInvitesMng;
    public DbFirebaseRoomsMng dbRoomsMng;
    public Room room;
    public ActivityInappBillUtil mBillUtil;
    public Inventory inventory;
    /**
     * Id of the visible screen from SCREENS, or -1 before the first switchToScreen call. quitGame,
     * onBackPressed and updateRoom branch on it.
     */
    public int mCurScreen = -1;
    /**
     * Sibling screens in one layout. After each switchToScreen call exactly one of them is
     * visible.
     */
    static final int[] SCREENS = {
            R.id.screen_game, R.id.screen_main, R.id.screen_sign_in,
            R.id.screen_wait
    };
    /**
     * Buttons that get this activity as click listener only in postOnCreate, together with the
     * Inventory. Until postOnCreate runs, they have no listener from this class.
     */
    static final int[] CLICKABLES = {
            R.id.button_accept_popup_invitation, R.id.button_decline_popup_invitation,
            R.id.button_invite_players, R.id.button_quick_game, R.id.button_see_invitations,
            R.id.button_sign_in, R.id.button_sign_out
    };

    /**
     * Product keys for the four time packs, filled in onCreate from string resources.
     */
    public ArrayList<String> skuList = new ArrayList<>();

    /**
     * Paired flags that stop pause or resume of the basic listeners from running twice in a row.
     * Each helper sets its own flag and clears the other, so lifecycle methods call it only when
     * the opposite action came last.
     */
    private boolean dbBasicListenersResumed = false;
    private boolean dbBasicListenersPaused = false;

    /**
     * Set while a quick-game or invitation join is pending, and cleared by onRoomAutoMatching and
     * onRoomJoined. While it is set, onInvitationReceived does not replace the current flow with a
     * popup.
     */
    private boolean joiningToRoom = false;

    static final int GAME_DURATION = 20;

    /**
     * resetGameVars sets this back to GAME_DURATION, and leaveRoom sets it to zero.
     */
    int mSecondsLeft = -1;

    int mScore = 0;
    /**
     * Scores keyed by player id. updatePeerScoresDisplay reads them, treating a missing id as 0,
     * and resetGameVars clears them together with the finished set.
     */
    Map<String,Integer> mParticipantScore = new HashMap<String, Integer>();

    Set<String> mFinishedParticipants = new HashSet<String>();

    private final Object mLock = new Object();




    /**
     * Rewarded ad state. rewardedAdLoaded gates the resume in onResume, and adRewarded with
     * rewardItem carry a reward from onRewarded to the popup shown in onRewardedVideoAdClosed.
     */
    private RewardedVideoAd mRewardedVideoAd;
    public boolean rewardedAdLoaded = false;
    public boolean adRewarded = false;
    RewardItem rewardItem = null;

    /**
     * Builds everything that does not need a signed-in player: the full-screen window, the SKU
     * list, the Firebase handle, the rewarded ad, the game engine, the Games client and the
     * billing helper. The connection itself is started later, in onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_multiplayer_rt);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        keepScreenOn();

        skuList.add(this.getString(R.string.prod_time_low_key));
        skuList.add(this.getString(R.string.prod_time_medium_key));
        skuList.add(this.getString(R.string.prod_time_high_key));
        skuList.add(this.getString(R.string.prod_time_super_key));

        database = FirebaseDatabase.getInstance();
        // Ad setup failures are logged and swallowed. mRewardedVideoAd may then stay null, which
        // loadRewardedAd, onPause and onDestroy check before using it.
        try {
            MobileAds.initialize(this, this.getString(R.string.admob_app_id));
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            loadRewardedAd(null);
        } catch (Exception e) {
            log.error("Error getting package manager", e);
        }

        // Extras are read once, then removed from the same Intent object. restartActivity
        // relaunches with getIntent(), so without the removal a restart would accept the same
        // external invitation again.
        Intent intent = getIntent();
        comingFrom = intent.getStringExtra("comingFrom");
        extInvId = intent.getStringExtra("inviteId");
        if(null != comingFrom && !comingFrom.isEmpty()) {
            intent.removeExtra("comingFrom");
        }
        if(null != extInvId && !extInvId.isEmpty()) {
            intent.removeExtra("inviteId");
        }

        // The engine is created here because switchToScreen calls into gamePlay on every call,
        // including from onStart.
        gamePlay = new MultiPlayerGamePlay(MultiplRealTimeActivity.this);
        gamePlay.initialize();

        // Registers this activity for connect, suspend and failure callbacks. onConnected is where
        // the profile and the Firebase player managers are set up.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        this.mBillUtil = new ActivityInappBillUtil(this, 1);
    }

    /**
     * Called with the billing Inventory. It stores the inventory and only then attaches this
     * activity as click listener to each CLICKABLES button.
     */
    public void postOnCreate(Inventory inventory){
        log.debug( "[postOnCreate] " + "INIT");
        try {
            this.inventory = inventory;
            for (int id : CLICKABLES) {
                findViewById(id).setOnClickListener(this);
            }
        } finally {
            log.debug( "[postOnCreate] " + "END");
        }
    }
    /**
     * Routes the CLICKABLES buttons. Each button that enters a room (accept, quick game, invite,
     * inbox) first asks mBillUtil.canPlayMultiplayer(), and a false answer makes the tap do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sign_in:
                if (!BaseGameUtils.verifySampleSetup(MultiplRealTimeActivity.this, R.string.app_id)) {
                    log.warn("*** Warning: setup problems detected. Sign in may not work!");
                }

                log.debug("Sign-in button clicked");
                // Marks the attempt as user-started, so a failure reported to onConnectionFailed
                // starts the resolution flow.
                mSignInClicked = true;
                mGoogleApiClient.connect();


                break;

            case R.id.button_sign_out:
                log.debug("Sign-out button clicked");
                mSignInClicked = false;
                // Signs out through the still-connected client, then disconnects and shows the
                // sign-in screen.
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                switchToScreen(R.id.screen_sign_in);
                break;

            case R.id.button_accept_popup_invitation:
                if(this.mBillUtil.canPlayMultiplayer()) {
                    acceptInviteToRoom(mIncomingInvitationId);
                    // Cleared after accepting, so later switchToScreen calls no longer show the
                    // popup.
                    mIncomingInvitationId = null;
                }

                break;

            case R.id.button_quick_game:
                if(this.mBillUtil.canPlayMultiplayer()) {
                    startQuickGame();
                }
                break;

            case R.id.button_invite_players:
                if(this.mBillUtil.canPlayMultiplayer()) {
                    switchToScreen(R.id.screen_wait);
                    // Opens the invitation picker with this player's id, name and icon, passing
                    // three as both the minimum and maximum human count. Its result comes back
                    // through onActivityResult.
                    startActivityForResult(InvitationsActivity.build(getApplicationContext(),
                            InvitationsActivity.REQUEST_CODE.RC_SELECT_PLAYERS, this.mMyId, this.myDisplayName, this.myIconImageUri, MIN_HUMAN_PLAYERS, MIN_HUMAN_PLAYERS),
                            InvitationsActivity.REQUEST_CODE.RC_SELECT_PLAYERS.requestCode);
                }
                break;

            case R.id.button_see_invitations:
                if(this.mBillUtil.canPlayMultiplayer()) {
                    switchToScreen(R.id.screen_wait);
                    startActivityForResult(InvitationsActivity.build(getApplicationContext(),
                            InvitationsActivity.REQUEST_CODE.RC_INVITATION_INBOX, this.mMyId, this.myDisplayName, this.myIconImageUri, MIN_HUMAN_PLAYERS, MIN_HUMAN_PLAYERS),
                            InvitationsActivity.REQUEST_CODE.RC_INVITATION_INBOX.requestCode);
                }
                break;
            case R.id.button_decline_popup_invitation:
                // Declining does not check billing, and the id is cleared so the popup stays
                // hidden on the next screen switch.
                declineInvitationToRoom(mIncomingInvitationId);
                mIncomingInvitationId = null;
                break;

        }
    }

    /**
     * Takes a seat in a quick game room that waits for players (or opens one); onRoomAutoMatching
     * shows the waiting room once four are in.
     */
    void startQuickGame() {
        switchToScreen(R.id.screen_wait);
        keepScreenOn();
        resetGameVars();
        // Blocks incoming invitation popups until onRoomAutoMatching clears the flag.
        this.joiningToRoom = true;
        // The new room holds only this player, keyed by mMyId, and is sized MIN_PLAYERS to
        // MAX_PLAYERS, that is four to four.
        HashMap<String, RoomPlayer> players = new HashMap<>();
        players.put(mMyId, new RoomPlayer(mMyId, myDisplayName, "Y", false, new Date().getTime(), myIconImageUri, null));
        // The returned manager is not kept. Only its callback to onRoomAutoMatching is used.
        DbFirebaseRoomUpdatesMng.getInstanceAutoMatching(this, this, mMyId, this.database,
                new Room(mMyId, new Date().getTime(), MIN_PLAYERS, MAX_PLAYERS, players));
    }


    /**
     * Dispatches the results of the player picker, the invitation inbox, the waiting room and the
     * sign-in resolution by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        log.debug("[onActivityResult] requestCode: " + requestCode);

        switch (requestCode) {
            case RC_SELECT_PLAYERS:
                handleSelectPlayersResult(responseCode, intent);
                break;
            case RC_INVITATION_INBOX:
                handleInvitationInboxResult(responseCode, intent);
                break;
            case RC_WAITING_ROOM:
                // OK from the waiting room: the room is stored first because startPlayersAndGame
                // returns early while mParticipants is null or empty.
                if (responseCode == Activity.RESULT_OK) {

                    log.debug("Starting game (waiting room returned OK).");

                    onAllPlayersConnectedToRoom(intent);

                    startPlayersAndGame();

                } else if (responseCode == WaitingRoomActivity.RESULT_LEFT_ROOM) {
                    log.debug("player indicated that they want to leave the room.");
                    restartActivity();
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    log.debug("Dialog was cancelled (user pressed back key, for instance)");
                    restartActivity();
                } else {
                    log.debug("I don't know wat to do I leave the room? responseCode: " + responseCode);
                }
                break;
            case RC_SIGN_IN:
                log.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                        + responseCode + ", intent=" + intent);
                // Both sign-in flags are cleared. With mAutoStartSignInFlow already false, a later
                // failure starts a resolution only after a new tap.
                mSignInClicked = false;
                mResolvingConnectionFailure = false;
                if (responseCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                } else {
                    BaseGameUtils.showActivityResultError(this,requestCode,responseCode, R.string.signin_other_error);
                }
                break;
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * On OK, takes the room created by InvitationsActivity from the result extras, resets game
     * state and opens the waiting room for it. Any other result goes back to the main or sign-in
     * screen.
     */
    private void handleSelectPlayersResult(int response, Intent intent) {
        if (response != Activity.RESULT_OK) {
            log.warn("*** select players UI cancelled, " + response);
            switchToMainScreen();
            return;
        }

        log.debug("Select players UI succeeded.");

        Room roomCreated = (Room) intent.getSerializableExtra(InvitationsActivity.EXTRA_ROOM_KEY);
        log.debug("roomCreated: " + roomCreated);
        switchToScreen(R.id.screen_wait);
        keepScreenOn();
        resetGameVars();
        log.debug("Room created, waiting for it to be ready...");
        showWaitingRoom(roomCreated);
    }

    /**
     * On OK, reads the chosen invitation id from the "invitation" extra and joins that room
     * through acceptInviteToRoom. Otherwise it returns to the main or sign-in screen.
     */
    private void handleInvitationInboxResult(int response, Intent intent) {
        if (response != Activity.RESULT_OK) {
            log.warn("*** invitation inbox UI cancelled, " + response);
            switchToMainScreen();
            return;
        }

        log.debug("Invitation inbox UI succeeded.");
        String invitationId = intent.getExtras().getString("invitation");

        acceptInviteToRoom(invitationId);

    }

    /**
     * Creates the room manager for the invitation id with four as the room size and asks it to add
     * mMyId. The manager then reports back through onRoomJoined, which opens the waiting room.
     * joiningToRoom is set before join, so invitations arriving meanwhile are ignored.
     */
    private void acceptInviteToRoom(String invId) {
        log.debug("Accepting invitation: " + invId);

        switchToScreen(R.id.screen_wait);
        this.dbRoomsMng = DbFirebaseRoomsMng.getInstance(MultiplRealTimeActivity.this, MultiplRealTimeActivity.this, invId, this.database, MIN_PLAYERS, MAX_PLAYERS);

        keepScreenOn();
        resetGameVars();
        this.joiningToRoom = true;
        this.dbRoomsMng.join(mMyId);
    }

    /**
     * Tells the invitation manager to decline, then hides the popup. The caller clears
     * mIncomingInvitationId.
     */
    private void declineInvitationToRoom(String invId) {
        log.debug("[declineInvitationToRoom] " + "INIT");
        try {
            this.dbInvitesMng.declineInvite(invId);
            findViewById(R.id.invitation_popup).setVisibility(View.GONE);
        }finally {
            log.debug("[declineInvitationToRoom] " + "END");
        }
    }

    /**
     * Keeps the screen on if a game is running. The basic listeners are resumed only when the last
     * action on them was not already a resume, and the in-play room manager is resumed whenever it
     * exists.
     */
    @Override
    public void onRestart() {
        log.debug("[onRestart] " + "INIT");
        try {
            if (mPlaying) {
                keepScreenOn();
            }
            if(!dbBasicListenersResumed) {
                resumeDbBasicListeners();
            }
            if(null != this.dbRoomPlayingUpdatesMng) this.dbRoomPlayingUpdatesMng.resume();

            super.onRestart();
        } finally {
            log.debug("[onRestart] " + "END");
        }
    }

    /**
     * Clears paused, so invitations are accepted again and leaveRoom may resume listeners. The ad
     * is resumed only after one has loaded.
     */
    @Override
    public void onResume() {
        log.debug("[onResume] " + "INIT");
        try {
            super.onResume();

            this.paused = false;

            if (mRewardedVideoAd != null && this.rewardedAdLoaded) {
                mRewardedVideoAd.resume(this);
            }

            if(!dbBasicListenersResumed) {
                resumeDbBasicListeners();
            }

            if(null != this.dbRoomPlayingUpdatesMng) this.dbRoomPlayingUpdatesMng.resume();
        } finally {
            log.debug("[onResume] " + "END");
        }
    }

    /**
     * Sets the flags before touching the managers, so the guards in onRestart and onResume skip a
     * second resume in the same cycle. Managers that are still null are skipped, since they exist
     * only after sign-in, a join or a decline.
     */
    private void resumeDbBasicListeners() {
        this.dbBasicListenersResumed = true;
        this.dbBasicListenersPaused = false;

        if (null != this.dbPlayerMng) this.dbPlayerMng.resume();
        if (null != this.dbInvitesMng) this.dbInvitesMng.resume();
        if (null != this.dbRoomsMng) this.dbRoomsMng.resume();
        if (null != this.dbRoomDeclinedMng) this.dbRoomDeclinedMng.resume();
    }

    /**
     * Sets paused before pausing the listeners, so invitations arriving from now on are ignored.
     * The in-play room manager is paused separately because it is not one of the basic managers.
     */
    @Override
    public void onPause() {
        log.debug("[onPause] " + "INIT");
        try {
            this.paused = true;

            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.pause(this);
            }

            if(!this.dbBasicListenersPaused) {
                pauseDbBasicListeners();
            }

            if(null != this.dbRoomPlayingUpdatesMng) this.dbRoomPlayingUpdatesMng.pause();

            super.onPause();
        } finally {
            log.debug("[onPause] " + "END");
        }
    }

    /**
     * Pauses the player, invitation and decline managers.
     */
    private void pauseDbBasicListeners() {
        this.dbBasicListenersPaused = true;
        this.dbBasicListenersResumed = false;

        if (null != this.dbPlayerMng) this.dbPlayerMng.pause();
        if (null != this.dbInvitesMng) this.dbInvitesMng.pause();
        if (null != this.dbRoomDeclinedMng) this.dbRoomDeclinedMng.pause();
    }

    /**
     * When no game is running, any room held is left and the wait or sign-in screen is shown
     * depending on the connection. During a game nothing is left, so play can continue after the
     * activity returns.
     */
    @Override
    public void onStop() {
        log.debug("**** got onStop");

        if(!mPlaying) {
            leaveRoom();
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                switchToScreen(R.id.screen_wait);
            } else {
                switchToScreen(R.id.screen_sign_in);
            }
        }
        super.onStop();
    }

    /**
     * Shows the wait screen first. If the client is already connected, it goes straight to the
     * game or main screen; otherwise connect() leads to onConnected or onConnectionFailed.
     */
    @Override
    public void onStart() {
        switchToScreen(R.id.screen_wait);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            log.warn("GameHelper: client was already connected on onStart()");
            if(mPlaying) {
                switchToScreen(R.id.screen_game);
            } else {
                switchToMainScreen();
            }
        } else {
            log.debug("Connecting client.");
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    /**
     * Leaves any room before destroying the ad, clearing the keep-screen-on flag and ending
     * billing operations.
     */
    @Override
    protected void onDestroy() {
        log.debug("[onDestroy] " + "INIT");
        try {
            leaveRoom();
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.destroy(this);
            }
            stopKeepingScreenOn();
            if (mBillUtil != null) {
                mBillUtil.onDestroyBillOperations();
            }

            super.onDestroy();
        } finally {
            log.debug("[onDestroy] " + "END");
        }
    }

    /**
     * Stops the chronometer and clears mPlaying before anything else. The room is left in the
     * database only when mRoomId is set. The basic listeners paused by startPlayersAndGame or
     * onPause are resumed at the end, unless the screen is paused (from onStop or onDestroy):
     * then onRestart or onResume resumes them.
     */
    void leaveRoom() {
        log.debug("Leaving room.");
        // The chronometer is stopped before mPlaying is cleared, so no timed game step runs
        // against a room that is being left.
        if(null != this.gamePlay) this.gamePlay.stopChronometer();
        this.mPlaying = false;
        mSecondsLeft = 0;
        if (mRoomId != null && !mRoomId.isEmpty()) {
            switchToScreen(R.id.screen_wait);
            if(null != dbRoomPlayingUpdatesMng) {
                dbRoomPlayingUpdatesMng.leave(mRoomId);
            }
            this.room = null;
            this.mRoomId = null;
        } else {
            switchToMainScreen();
        }
        if (!this.paused) {
            resumeDbBasicListeners();
        }
    }

    /**
     * Opens WaitingRoomActivity for the room under RC_WAITING_ROOM. Its OK result leads to
     * onAllPlayersConnectedToRoom and startPlayersAndGame.
     */
    void showWaitingRoom(Room room) {
        startActivityForResult(WaitingRoomActivity.build(getApplicationContext(), RC_WAITING_ROOM, room, this.mMyId), RC_WAITING_ROOM);
    }

    /**
     * Pads to at least three digits and clamps negatives to zero. For example, 7 gives "007", 42
     * gives "042", 1234 stays "1234" and -5 gives "000".
     */
    String formatScore(int i) {
        if (i < 0) i = 0;
        String s = String.valueOf(i);
        return s.length() == 1 ? "00" + s : s.length() == 2 ? "0" + s : s;
    }

    /**
     * Only the invitation shown in the popup matters. After clearing it, redrawing the current
     * screen hides the popup, because switchToScreen shows it only while mIncomingInvitationId is
     * set.
     */
    @Override
    public void onInvitationRemoved(String invitationId) {
        if(null != this.mIncomingInvitationId && this.mIncomingInvitationId.equals(invitationId)) {
            this.mIncomingInvitationId = null;
            switchToScreen(this.mCurScreen);
        }
    }

    /**
     * After sign-in, fills the profile and creates the Firebase player and invitation managers. It
     * then either handles an invitation that launched the activity or shows the main screen.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        log.debug("onConnected() called. Sign in successful!");
        log.debug("Sign-in succeeded.");
        setMultiplayerProfileInfo();

        if(null != this.comingFrom && this.comingFrom.equals("inviteFromExt") && null != this.extInvId && !this.extInvId.isEmpty()) {
            log.debug("onConnected: invite from external!");
            // If billing data loading has been started, the invitation is handed to the billing
            // helper with setInvitePending instead of being accepted now. acceptInvitePosted is
            // the public entry that accepts it later.
            if(null != this.mBillUtil && this.mBillUtil.loadDataCalled){
                this.mBillUtil.setInvitePending(this.extInvId);
            } else {
                // Otherwise the invitation is accepted only when multiplayer is allowed, and the
                // extras are cleared either way, so this path uses the invitation at most once.
                if(this.mBillUtil.canPlayMultiplayer()) {
                    findViewById(R.id.invitation_popup).setVisibility(View.GONE);
                    acceptInviteToRoom(this.extInvId);
                }
                this.comingFrom = null;
                this.extInvId = null;
            }
        }else{
            switchToMainScreen();
        }
    }

    /**
     * Accepts a deferred external invitation. The extras are cleared only when the billing check
     * lets the acceptance go ahead.
     */
    public void acceptInvitePosted(String extInvId) {
        log.debug("[acceptInvitePosted] " + "INIT");
        try {
            if(this.mBillUtil.canPlayMultiplayer()) {
                acceptInviteToRoom(extInvId);
                this.comingFrom = null;
                this.extInvId = null;
            }
        } finally {
            log.debug("[acceptInvitePosted] " + "END");
        }
    }

    /**
     * Reconnects right away, without waiting.
     */
    @Override
    public void onConnectionSuspended(int i) {
        log.debug("onConnectionSuspended() called. Trying to reconnect.");
        mGoogleApiClient.connect();

    }

    /**
     * Starts at most one resolution at a time, and only for the first automatic attempt or after a
     * sign-in tap. The sign-in screen is shown unless a resolution is already running.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.debug("onConnectionFailed() called, result: " + connectionResult);

        if (mResolvingConnectionFailure) {
            log.debug("onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }

        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
                    connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error));
        }

        switchToScreen(R.id.screen_sign_in);
    }

    /**
     * Returns to the main or sign-in screen and asks the engine to submit points to the
     * leaderboard.
     */
    @Override
    public void onLeftRoom(String roomId) {

        log.debug("onLeftRoom, roomId " + roomId);
        switchToMainScreen();

        this.gamePlay.sendPointsToLeaderboard();
    }


    /**
     * Shows an error dialog, then restarts the activity after 4000 ms. If the restart throws, the
     * main or sign-in screen is shown instead.
     */
    void showGameError() {
        try {
            BaseGameUtils.makeSimpleDialog(MultiplRealTimeActivity.this, MultiplRealTimeActivity.this.getString(R.string.game_problem)).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        restartActivity();
                    } catch (Exception e) {
                        log.warn("[showGameError] Error restarting activity", e);
                        switchToMainScreen();
                    }
                }
            }, 4000);
        } catch (Exception e) {
            log.error("[showGameError]", e);
        }

    }


    /**
     * Shows who left, then recounts the connected players through updateRoom, which can end the
     * game.
     */
    @Override
    public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        log.debug("[onPeerLeft] room: " + room + " | peersWhoLeft: " + peersWhoLeft);
        gamePlay.onPlayerLeftShowMessage(room, peersWhoLeft);
        updateRoom(room);
    }

    /**
     * Clears joiningToRoom so invitations can show again, then opens the waiting room for the
     * matched room.
     */
    @Override
    public void onRoomAutoMatching(Room room) {
        log.debug("[onRoomAutoMatching] room: " + room);
        this.joiningToRoom = false;
        showWaitingRoom(room);
    }

    /**
     * Same handling as onPeerLeft, for players the room manager reports as disconnected.
     */
    @Override
    public void onPlayersDisconnected(Room room, List<String> players) {
        log.debug("[onPeersDisconnected] room: " + room + " | players: " + players);
        gamePlay.onPlayerLeftShowMessage(room, players);
        updateRoom(room);
    }


    /**
     * Refreshes mParticipants from the room when one is given, otherwise keeps the last list, and
     * counts the players whose isConnectedToRoom is true. With four or more the game screen is
     * shown; during play with fewer than three the game ends. For example, one of four
     * disconnected gives 3, which does nothing, while two disconnected give 2 and end a running
     * game.
     */
    void updateRoom(Room room) {
        log.debug("updating room");
        if (room != null) {
            mParticipants = new ArrayList<RoomPlayer>(room.getPlayers().values());
        }
        if (mParticipants != null) {
            int connectedPlayers = 0;
            for (RoomPlayer p : mParticipants) {
                if (p.isConnectedToRoom()) ++connectedPlayers;
            }
            if (connectedPlayers >= MIN_PLAYERS) {
                if(this.mCurScreen != R.id.screen_game) {
                    switchToScreen(R.id.screen_game);
                }
            } else if (mPlaying && connectedPlayers < MIN_HUMAN_PLAYERS) {
                notEnoughParticipants();
            }
        }
    }

    /**
     * Shows the not-enough-players message and clears mPlaying at once, so onStop and updateRoom
     * already treat the game as over. After 4000 ms it dismisses the dialog and calls
     * quitGame(null), which acts only on the game or wait screen.
     */
    private void notEnoughParticipants() {
        log.debug("[notEnoughParticipants] " + "INIT");

        try {
            log.debug("[notEnoughParticipants] " + "TODO exit from the game and show message...");
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_msg_popup);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            LinearLayout msgListView = dialog.findViewById(R.id.msgListView);

            TextView msgText = dialog.findViewById(R.id.msgText);
            msgText.setText(this.getString(R.string.notEnoughPlayerToContinueMsg));
            log.debug("[notEnoughParticipants] " + "2 or less humans connected. Not enough players.");

            // Adds one white line of text under the main message.
            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            tv.setText(this.getString(R.string.lastPlayerLeftMsg));
            msgListView.addView(tv);

            this.mPlaying = false;

            dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
            dialog.show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        dialog.dismiss();
                        quitGame(null);
                    } catch (Exception e) {
                        log.warn("[notEnoughParticipants] run error in dismiss dialog", e);
                    }
                }
            }, 4000);

        } finally {
            log.debug("[notEnoughParticipants] " + "INIT");
        }



    }


    /**
     * Clears per-game state before a new room: the timer, the scores, the finished set, the
     * initiator flag and the engine's own game state.
     */
    void resetGameVars() {
        mSecondsLeft = GAME_DURATION;
        mScore = 0;
        mParticipantScore.clear();
        mFinishedParticipants.clear();
        this.amITheInitiator = false;
        this.gamePlay.resetAllGame();
    }

    /**
     * Layout click handler; the engine does the work and the activity only logs around it.
     */
    public void startGame(View view) {
        log.debug("[startGame] INIT");
        try {
            this.gamePlay.startGame(view);
        } finally {
            log.debug("[startGame] END");
        }
    }


    /**
     * Does nothing outside the game and wait screens. Otherwise it leaves the room, shows the main
     * screen and restarts the activity.
     */
    public void quitGame(View view) {
        log.debug("[quitGame] INIT");
        try {
            if( this.mCurScreen == R.id.screen_game || this.mCurScreen == R.id.screen_wait) {
                leaveRoom();
                switchToScreen(R.id.screen_main);
                restartActivity();
            }
        } finally {
            log.debug("[quitGame] END");
        }
    }


    /**
     * Layout click handler forwarding the view to the engine's pass action.
     */
    public void passHand(View view) {
        log.debug("[passHand] INIT");
        try {
            this.gamePlay.passHand(view);
        } finally {
            log.debug("[passHand] END");
        }
    }
    /**
     * Layout click handler forwarding to the engine's swap-with-last action.
     */
    public void changeCardWithLast(View view) {
        log.debug("[changeCardWithLast] INIT");
        try {
            this.gamePlay.changeCardWithLast(view);
        } finally {
            log.debug("[changeCardWithLast] END");
        }
    }

    /**
     * Layout click handler forwarding to the engine's card-change action.
     */
    public void changeCards(View view) {
        log.debug("[changeCards] INIT");
        try {
            this.gamePlay.changeCards(view);
        } finally {
            log.debug("[changeCards] END");
        }
    }

    /**
     * Layout click handler forwarding to the engine's throw action.
     */
    public void throwCard(View view) {
        log.debug("[throwCard] INIT");
        try {
            this.gamePlay.throwCard(view);
        } finally {
            log.debug("[throwCard] END");
        }
    }



    /**
     * Passes each message to the engine together with the current id, client, room id and
     * participant list; all processing happens there.
     */
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {
        log.debug("message recived. processing it...");
        this.gamePlay.processMessageReceived(message, mMyId, mGoogleApiClient, mRoomId, mParticipants);
    }

    /**
     * On the main screen, back finishes the activity; elsewhere a yes/no popup asks first.
     * Confirming during a game resumes the basic listeners if needed, leaves the room and restarts
     * the activity. Confirming on any other screen only finishes it.
     */
    @Override
    public void onBackPressed() {
                if(this.mCurScreen == R.id.screen_main) {
                    finish();
                } else {
                    final Dialog dialog = Utilities.prepareYesNoPopup(this, this.getString(R.string.exitConfirmMsg));
                    ImageView koImage = dialog.findViewById(R.id.ko_image);
                    ImageView okImage = dialog.findViewById(R.id.ok_image);
                    koImage.setVisibility(View.VISIBLE);
                    okImage.setVisibility(View.VISIBLE);
                    koImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    okImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MultiplRealTimeActivity.this.mCurScreen == R.id.screen_game) {
                                if (!MultiplRealTimeActivity.this.dbBasicListenersResumed) {
                                    resumeDbBasicListeners();
                                }
                                leaveRoom();
                                switchToScreen(R.id.screen_main);
                                dialog.dismiss();
                                restartActivity();
                            } else {
                                dialog.dismiss();
                                finish();
                            }
                        }
                    });
                    dialog.show();
                }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows only screenId among SCREENS and records it in mCurScreen. Entering the game hides the
     * menu frame, lets the engine run its queued timed operations and takes the wake lock. Any
     * other screen shows the menu, drops every pending callback on the engine's timer handler and
     * releases the lock. The invitation popup is then shown only when an invitation is pending and
     * the screen allows it.
     */
    public void switchToScreen(int screenId) {
        for (int id : SCREENS) {
            findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
        }
        mCurScreen = screenId;

        if(screenId == R.id.screen_game) {
            findViewById(R.id.menuFrame).setVisibility(View.GONE);
            this.gamePlay.dequeueOpCron();
            requireWakeLock();
        } else {
            findViewById(R.id.menuFrame).setVisibility(View.VISIBLE);
            this.gamePlay.handlerdCron.removeCallbacksAndMessages(null);
            releaseWakeLock();
        }
        boolean showInvPopup;

        if (this.mIncomingInvitationId != null) {
            if(this.mMultiplayer) {
                showInvPopup = (this.mCurScreen == R.id.screen_main);
            } else {
                showInvPopup = (this.mCurScreen == R.id.screen_main || this.mCurScreen == R.id.screen_game);
            }
        } else {
            showInvPopup = false;
        }
        findViewById(R.id.invitation_popup).setVisibility(showInvPopup ? View.VISIBLE : View.GONE);
    }

    /**
     * The main screen needs a connected client; without one the sign-in screen is shown.
     */
    void switchToMainScreen() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            switchToScreen(R.id.screen_main);
        } else {
            switchToScreen(R.id.screen_sign_in);
        }
    }




    void updatePeerScoresDisplay() {
        int[] arr = {};
        int i = 0;
        if (this.mRoomId != null && !this.mRoomId.isEmpty()) {
            for (RoomPlayer rp : mParticipants) {
                String pid = rp.getPlayerId();
                if (pid.equals(mMyId)) continue;
                if (rp.getStatus() != 2) continue;
                // A participant without a recorded score shows as 000 after formatScore.
                int score = mParticipantScore.containsKey(pid) ? mParticipantScore.get(pid) : 0;
                ((TextView) findViewById(arr[i])).setText(formatScore(score) + " - " + rp.getDisplayName());
                ++i;
            }
        }
        for (; i < arr.length; ++i) {
            ((TextView) findViewById(arr[i])).setText("");
        }
    }



    /**
     * The window flag keeps the display on only while this window is visible. The partial wake
     * lock taken in requireWakeLock keeps the CPU running during play.
     */
    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs after the waiting room and is skipped if a game is already running or no participants
     * are known. It pauses the basic listeners for the duration of play; leaveRoom resumes them.
     * It then elects the initiator, and only the initiator creates the players and starts the
     * game. updateRoom finally shows the game screen once four players are connected.
     */
    private void startPlayersAndGame() {
        log.debug("[startPlayersAndGame] " + "INIT");
        try {
            if (this.mPlaying) {
                return;
            }
            if (null == this.mParticipants || this.mParticipants.isEmpty()) {
                return;
            }

            switchToScreen(R.id.screen_wait);


            if (!this.dbBasicListenersPaused) {
                pauseDbBasicListeners();
            }

            log.debug("[startPlayersAndGame] setting amITheInitiator mMyId: " + mMyId);
            this.amITheInitiator = isServer();
            log.debug("[startPlayersAndGame] amITheInitiator: " + this.amITheInitiator);
            if (this.amITheInitiator) {
                this.gamePlay.createPlayersAndStart(mMyId, mGoogleApiClient, mRoomId, mParticipants);
                gamePlay.startGame(null);
            }
            updateRoom(this.room);
        } finally {
            log.debug("[startPlayersAndGame] " + "END");
        }
    }

    /**
     * Elects the initiator. The result is true unless some connected human participant with status
     * 2 has an id that sorts before mMyId under String.compareTo. For example, with own id "p5"
     * and others "p3" and "p7", "p3" makes this false, while for the holder of "p3" it is true.
     * The counter starts at MIN_PLAYERS, so the first disconnected participant met drops it below
     * four, shows the not-enough-players dialog and returns false.
     */
    public boolean isServer(){
        int humanConnectedParticipants = MIN_PLAYERS;
        for (RoomPlayer p : this.mParticipants) {
            if (!p.isConnectedToRoom()) --humanConnectedParticipants;
            if (humanConnectedParticipants < MIN_PLAYERS){
                notEnoughParticipants();
                return false;
            }
            if(p.isConnectedToRoom() && p.getStatus() == 2 && isParticipantHuman(p.getPlayerId())) {
                if(p.getPlayerId().compareTo(mMyId) < 0){
                    log.debug("[isServer] " + "false");
                    return false;
                }
            }
        }
        log.debug("[isServer] " + "true");
        return true;
    }

    /**
     * Uses the same id ordering as isServer without the disconnection check. It is true when no
     * connected human participant with status 2 has a smaller id than mMyId.
     */
    public boolean amIManager4Automatic(){
        for (RoomPlayer p : this.mParticipants) {
            if(p.isConnectedToRoom() && p.getStatus() == 2 && p.getStatus() != 6 &&
                    isParticipantHuman(p.getPlayerId())) {
                if(p.getPlayerId().compareTo(mMyId) < 0){
                    log.debug("[amIManager4Automatic] " + "false");
                    return false;
                }
            }
        }
        log.debug("[amIManager4Automatic] " + "true");
        return true;
    }

    /**
     * Looks the id up among the engine's game players and returns that player's isHuman flag. With
     * no game, no players or no match, the participant counts as human.
     */
    public boolean isParticipantHuman(String playerID){
        log.debug("[isParticipantHuman] INIT with participantId: " + playerID);
        boolean isHuman = true;
        try {
            if(null != gamePlay && null != gamePlay.game && null != gamePlay.game.getPlayers() && gamePlay.game.getPlayers().length > 0) {
                for (Player p : gamePlay.game.getPlayers()) {
                    if (p.getPlayerId().equals(playerID)) {
                        isHuman = p.isHuman();
                        break;
                    }
                }
            }
            return isHuman;
        } finally {
            log.debug("[isParticipantHuman] " + "END with isHuman: " + isHuman);
        }
    }


    /**
     * Finishes and relaunches with the current Intent, so the new instance builds all room and
     * game state from scratch.
     */
    private void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    /**
     * Partial wake lock, created on the first switch to the game screen.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    private void initWakeLock() {
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Murlan:TagForMultiplayerActivity");
    }

    /**
     * Releases before acquiring, so repeated switches to the game screen leave the lock held once.
     * Releasing a lock that is not held throws, which releaseWakeLock catches and logs. The lock
     * has no timeout and stays held until a non-game screen is shown.
     */
    private void requireWakeLock() {
        if (wakeLock == null) {
            initWakeLock();
        }
        releaseWakeLock();

        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    public GoogleApiClient getMGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Layout handler that opens the billing helper's time shop with its title.
     */
    public void openShopCart(View view) {
        log.debug("[openShopCart] " + "INIT");
        try {
            this.mBillUtil.initTimeShop(getString(R.string.time_shop_title));
        } finally {
            log.debug("[openShopCart] " + "END");
        }
    }

    /**
     * Requests the next rewarded video for the configured ad unit, and onRewardedVideoAdLoaded
     * marks it ready. It returns early when ad setup in onCreate failed.
     */
    public void loadRewardedAd(View view) {
        log.debug("Loading rewarded ad...");
        if (mRewardedVideoAd == null) {
            log.warn("mRewardedVideoAd null! returning...");
            return;
        }


        mRewardedVideoAd.loadAd(this.getString(R.string.admob_premio_ad_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Does nothing until an ad has loaded.
     */
    public void showRewardedAd(View view) {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        log.debug("rewarded video ad loaded");
        this.rewardedAdLoaded = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        log.debug("rewarded video ad opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        log.debug("rewarded video ad started");
    }

    /**
     * Shows the reward popup only when onRewarded ran for this ad, naming the amount and type,
     * then clears the stored reward. The no button is hidden, so OK is the only choice.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        log.debug("rewarded video ad opened");
        if(this.adRewarded) {
            this.adRewarded = false;
            final Dialog dialog = Utilities.prepareYesNoPopup(this, this.getString(R.string.adRewardedMsg) + " " + rewardItem.getAmount() + " " + rewardItem.getType() + ".");
            ImageView koImage = dialog.findViewById(R.id.ko_image);
            ImageView okImage = dialog.findViewById(R.id.ok_image);
            koImage.setVisibility(View.INVISIBLE);
            okImage.setVisibility(View.VISIBLE);
            okImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            this.rewardItem = null;
        }

    }

    @Override
    public void onRewardedVideoCompleted() {
        log.debug("rewarded video ad completed");
    }

    /**
     * Credits the reward amount to play time at once; the popup waits until the ad closes.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        log.debug("rewarded");
        this.adRewarded = true;
        this.rewardItem = rewardItem;
        this.mBillUtil.addToTime(rewardItem.getAmount());
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        log.debug("rewarded video ad left application");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        log.debug("rewarded video ad failed to load: " + errorCode);
    }

    /**
     * Hides the profile area, then fills it from the current Games player when the client is
     * connected. It caches the name and id in shared preferences, sets mMyId, the name and the
     * icon URI, creates the Firebase player record and the invitation manager, and loads the icon
     * asynchronously. Room actions read mMyId and dbInvitesMng, which are set only here.
     */
    public void setMultiplayerProfileInfo() {
        log.debug( "[setMultiplayerProfileInfo] " + "INIT");
        try {
            findViewById(R.id.mlpl_profile_info).setVisibility(View.INVISIBLE);
            if (MultiplRealTimeActivity.this.getMGoogleApiClient().isConnected()) {
                findViewById(R.id.mlpl_profile_info).setVisibility(View.VISIBLE);
                com.google.android.gms.games.Player player = Games.Players.getCurrentPlayer(MultiplRealTimeActivity.this.getMGoogleApiClient());
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                final String displayName = sharedPreferences.getString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", "");
                final String googleID = sharedPreferences.getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Only changed values are written, and apply() saves them asynchronously.
                if (displayName.isEmpty() || !displayName.equals(player.getDisplayName())) {
                    editor.putString("com.brilenia.murlan.GOOGLE.DISPLAY.NAME.PREFERENCE", player.getDisplayName());
                }
                if (googleID.isEmpty() || !googleID.equals(player.getPlayerId())) {
                    editor.putString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", player.getPlayerId());
                }
                editor.apply();
                this.mMyId = player.getPlayerId();
                this.myDisplayName = player.getDisplayName();
                // The icon URI may be null; as a string it is passed to the player manager and to
                // rooms.
                this.myIconImageUri = player.getIconImageUri() == null ? null : player.getIconImageUri().toString();

                this.dbPlayerMng = DbFirebasePlayersMng.getInstance(this, this, this.database, this.myIconImageUri);
                this.dbPlayerMng.createPlayer();

                this.dbInvitesMng = DbFirebaseInvitationsMng.getInstance(this, this, this.database);
                String playerName = player.getDisplayName();


                TextView tv = findViewById(R.id.mlpl_profile_id);
                tv.setText(playerName);

                Uri imageUri = player.getIconImageUri();
                findViewById(R.id.mlpl_profile_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayServicesGame(v);
                    }
                });

                // A null drawable hides the image view. Errors inside the callback are only
                // logged.
                ImageManager mImageMngr = ImageManager.create(MultiplRealTimeActivity.this);
                mImageMngr.loadImage(new ImageManager.OnImageLoadedListener() {

                    @Override

                    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                        try {
                            if (drawable == null) {
                                findViewById(R.id.mlpl_profile_image).setVisibility(View.GONE);
                            } else {
                                log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + "drawable is not null");
                                ((ImageView) findViewById(R.id.mlpl_profile_image)).setImageDrawable(drawable);
                                findViewById(R.id.mlpl_profile_image).setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            log.error("onImageLoaded", e);
                        }
                    }

                }, imageUri);

            }
        } finally {
            log.debug( "[setMultiplayerProfileInfo] " + "END");
        }

    }

    /**
     * Launches the Play Games app's main screen through an explicit component, passing the current
     * account and game as extras.
     */
    public void openPlayServicesGame(View view) {
        log.debug( "[openPlayServicesGame] " + "INIT");
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.setComponent(new ComponentName("com.google.android.play.games", "com.google.android.gms.games.ui.destination.main.MainActivity"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.google.android.gms.games.ACCOUNT_KEY", Games.Players.getCurrentPlayerId(this.mGoogleApiClient));
            intent.putExtra("com.google.android.gms.games.GAME", Games.GamesMetadata.getCurrentGame(this.mGoogleApiClient));


            startActivity(intent);
        } finally {
            log.debug( "[openPlayServicesGame] " + "END");
        }

    }


    @Override
    public void onPlayerCreated(String playerId) {
        log.debug( "[onPlayerCreated] playerId: " + playerId);
    }

    @Override
    public void onPlayerUpdated(String playerId, String playerDisplayName, boolean isPlayerActive) {
        log.debug( "[onPlayerUpdated] playerId: " + playerId + " playerDisplayName:  isPlayerActive: " + isPlayerActive);
    }

    @Override
    public void onPlayerError(DbFirebasePlayersMng.ERRORS error) {
        log.debug( "[onPlayerError] error: " + error);
    }

    @Override
    public void onInviteDBCreated(String id) {
        log.debug( "[onInviteDBCreated] inviteDbName: " + id);
    }

    /**
     * Ignored while joining a room or while paused. Otherwise it remembers the invitation, sets
     * the popup text and redraws the main screen, where switchToScreen makes the popup visible. A
     * newer invitation replaces the one shown.
     */
    @Override
    public void onInvitationReceived(String id, String inviterName) {
        log.debug( "[onInvitationReceived] roomName: " + id + " hostPlName: " + inviterName);
        if(!this.joiningToRoom && !this.paused) {
            mIncomingInvitationId = id;
            ((TextView) findViewById(R.id.incoming_invitation_text)).setText(inviterName + " " + getString(R.string.is_inviting_you));
            switchToMainScreen();
        }
    }

    @Override
    public void onInvitationSent(String roomName, String hostPlName, String inviteDbName) {
        log.debug( "[onInvitationSent] roomName: " + roomName + " hostPlName: " + hostPlName + " invitedPlId: " + inviteDbName);
    }

    @Override
    public void onInviteAccepted(String roomName, String inviteDbName) {
        log.debug( "[onInviteAccepted] roomName: " + roomName + " inviteDbName: " + inviteDbName);
    }

    /**
     * Builds a room carrying only the name and no players, and asks a decline-mode room manager to
     * leave it by name. The manager is kept in dbRoomDeclinedMng, so later pause and resume calls
     * reach it.
     */
    @Override
    public void onInviteDeclined(String roomName, String inviteDbName) {
        log.debug( "[onInviteDeclied] roomName: " + roomName + " inviteDbName: " + inviteDbName);
        Room room = new Room(roomName, (new Date()).getTime(), MIN_PLAYERS, MAX_PLAYERS, null);
        this.dbRoomDeclinedMng = DbFirebaseRoomUpdatesMng.getInstance4Decline(null, this, mMyId, this.database, room);
        this.dbRoomDeclinedMng.leave(roomName);
    }


    @Override
    public void onInviteError(DbFirebaseInvitationsMng.ERRORS invitationError) {
        log.debug( "[onInviteError] error: " + invitationError);
    }

    /**
     * The join has finished: invitations may show again, and the waiting room opens.
     */
    @Override
    public void onRoomJoined(Room room) {
        log.debug( "[onRoomJoined] " + "INIT");
        this.joiningToRoom = false;
        showWaitingRoom(room);
        log.debug( "[onRoomJoined] " + "END");
    }


    @Override
    public void onRoomPlayerLeft(RoomPlayer roomPlayer) {
        log.debug( "[onRoomPlayerLeft] " + "INIT with rrom player: " + roomPlayer);
        log.debug( "[onRoomPlayerLeft] " + "END");
    }

    /**
     * Takes the final room from the waiting room result, sets mRoomId and mParticipants, and
     * creates the room-update and message managers used during play. It must run before
     * startPlayersAndGame, which needs mParticipants and passes mRoomId to the engine.
     */
    public void onAllPlayersConnectedToRoom(Intent intent){
        log.debug( "[onConnectedToRoom] " + "INIT");
        this.room = (Room)intent.getSerializableExtra(WaitingRoomActivity.EXTRA_ROOM_KEY);
        log.debug("[onConnectedToRoom] room: " + this.room);

        switchToScreen(R.id.screen_wait);

        mRoomId = this.room.getRoomId();

        mParticipants = new ArrayList<RoomPlayer>(this.room.getPlayers().values());

        log.debug("Room ID: " + mRoomId);
        log.debug("My ID " + mMyId);
        log.debug("<< CONNECTED TO ROOM>>");

        // Both managers get this activity as their listener. The room-update manager is also
        // paused and resumed with the activity's lifecycle.
        this.dbRoomPlayingUpdatesMng = DbFirebaseRoomUpdatesMng.getInstanceWhilePlaying(this, this, mMyId, this.database, this.room);
        this.dbRealTimeMessagesRecivedMng = DbFirebaseRealTimeMessagesRecivedMng.getInstance(this, this, mMyId, this.database, this.room);
    }
}
