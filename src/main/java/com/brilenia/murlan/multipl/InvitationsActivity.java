/*
 * An Android activity that runs in one of two modes, chosen by a request code. In the first mode
 * the user picks three other players for a new room. In the second mode the user reads received
 * invitations and accepts or declines them. build packs the caller's identity and player limits
 * into an Intent, and onCreate reads them back, hides every section and dispatches on
 * REQUEST_CODE. In picking mode, search text is debounced through a Handler into the players
 * manager, whose results fill the list. Row clicks and the three slot buttons keep each other in
 * step, and the start button creates the room, sends the invites and returns the Room. In inbox
 * mode, the invitations manager reports back through onInvitesSearchResult. Accepting returns the
 * invitation key, and declining removes the row and signals leaving the room.
 */
package com.brilenia.murlan.multipl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.google.firebase.database.FirebaseDatabase;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.DbFirebaseInvitationsMng;
import com.brilenia.murlan.util.db.DbFirebasePlayersMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomUpdatesMng;
import com.brilenia.murlan.util.db.DbFirebaseRoomsMng;
import com.brilenia.murlan.util.db.IDBFirebaseCreateNewRoomListener;
import com.brilenia.murlan.util.db.IDBFirebaseSearchInvitationListener;
import com.brilenia.murlan.util.db.IDBFirebaseSearchPlayerListener;
import com.brilenia.murlan.util.db.adapter.InvitationsAdapter;
import com.brilenia.murlan.util.db.adapter.PlayersAdapter;
import com.brilenia.murlan.util.db.model.Invitation;
import com.brilenia.murlan.util.db.model.Player;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the three listener interfaces because the database managers are given this activity
 * as their callback target. Search results, invitation results and room-creation outcomes all
 * arrive on the methods below.
 */
public class InvitationsActivity extends Activity implements IDBFirebaseSearchPlayerListener, IDBFirebaseSearchInvitationListener, IDBFirebaseCreateNewRoomListener {

    /**
     * Numeric codes carried in the request-code extra and mapped back to REQUEST_CODE in onCreate.
     * Any other value, including the default 0, ends the activity as cancelled.
     */
    public static final int RC_SELECT_PLAYERS_CODE = 10000;
    public static final int RC_INVITATION_INBOX_CODE = 10001;

    /**
     * The Room is put into the result Intent as an extra, so it has to match one of
     * Intent.putExtra's Serializable or Parcelable overloads.
     */
    public static final String EXTRA_ROOM_KEY = "extraRoomObj";

    /**
     * Extra keys used only inside this class: build writes them and onCreate reads them.
     */
    private static final String EXTRA_MY_PLAYER_ID_KEY = "myPlayerId";
    private static final String EXTRA_MY_DISPLAY_NAME_KEY = "myDisplayName";
    private static final String EXTRA_MY_ICON_IMAGE_URI_KEY = "myIconImageUri";
    private static final String EXTRA_MIN_PLAYERS_NR_KEY = "minPlayersNumber";
    private static final String EXTRA_MAX_PLAYERS_NR_KEY = "maxPlayersNumber";
    private static final String EXTRA_REQUEST_CODE_KEY = "requestCode";

    private static final LocalLog log = new LocalLog(InvitationsActivity.class);

    private FrameLayout modalLoader;
    private LinearLayout inviteFriendsSection;
    private LinearLayout invitationsInboxSection;

    private ProgressBar loaderInviteFriends;
    private ProgressBar loaderInvitationsInbox;

    private LinearLayout invitationsStartPlaying;

    private Button selectedPl1;
    private Button selectedPl2;
    private Button selectedPl3;

    private String myPlayerId;
    private String myDisplayName;
    private String myIconImageUri;

    /**
     * Stored as passed in. createNewRoom and onInviteDeclined add one to each before building a
     * Room.
     */
    private int minPlayersNumber;
    private int maxPlayersNumber;

    private Room room;

    protected FirebaseDatabase database;
    public DbFirebasePlayersMng dbPlayerMng;
    public DbFirebaseRoomsMng dbRoomsMng;
    public DbFirebaseInvitationsMng dbSearchInvitesMng;
    private DbFirebaseRoomUpdatesMng dbRoomDeclinedMng;

    private SearchView simpleSearchView;
    private Runnable searchTextRunable;
    /**
     * A Handler created with no Looper argument binds to the thread that builds the activity, so
     * the delayed search runs on the UI thread.
     */
    private Handler searchHandler = new Handler();
    private String searchText;

    private InvitationsAdapter _invitationsAdapter;
    /**
     * The backing list of the invitations adapter. listInvitationToDeletePosition indexes into
     * this list, so the two must stay aligned.
     */
    private List<Invitation> _adapterInvList = new ArrayList<>();

    /**
     * -1 means no decline is pending. The decline button sets it, and onInviteDeclined consumes it
     * and resets it.
     */
    private int listInvitationToDeletePosition = -1;

    REQUEST_CODE operationId;
    /**
     * Counts consecutive failed room creations. It is reset to 0 on success and after the third
     * failure.
     */
    int countRetryCreateNewRoom = 0;
    int resultCode;

    /**
     * Stores the enum's int code rather than the enum, so onCreate has to map it back with
     * fromRequestCode.
     */
    public static Intent build(Context context, REQUEST_CODE requestCode,
                               String myPlayerId, String myDisplayName, String myIconImageUri,
                               int minPlayersNumber, int maxPlayersNumber) {
        Intent intent = new Intent(context, InvitationsActivity.class);

        intent.putExtra(EXTRA_REQUEST_CODE_KEY, requestCode.requestCode);
        intent.putExtra(EXTRA_MY_PLAYER_ID_KEY, myPlayerId);
        intent.putExtra(EXTRA_MY_DISPLAY_NAME_KEY, myDisplayName);
        intent.putExtra(EXTRA_MY_ICON_IMAGE_URI_KEY, myIconImageUri);
        intent.putExtra(EXTRA_MIN_PLAYERS_NR_KEY, minPlayersNumber);
        intent.putExtra(EXTRA_MAX_PLAYERS_NR_KEY, maxPlayersNumber);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations);

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The keep-screen-on flag stays set until onDestroy clears it.
        keepScreenOn();

        database = FirebaseDatabase.getInstance();

        Intent i = getIntent();

        // If the extra is missing, this yields 0, which fromRequestCode maps to NONE, and the
        // default branch below closes the activity.
        int requestCodeOpParam = i.getIntExtra(EXTRA_REQUEST_CODE_KEY, 0);

        myPlayerId = i.getStringExtra(EXTRA_MY_PLAYER_ID_KEY);
        myDisplayName = i.getStringExtra(EXTRA_MY_DISPLAY_NAME_KEY);
        myIconImageUri = i.getStringExtra(EXTRA_MY_ICON_IMAGE_URI_KEY);

        minPlayersNumber = i.getIntExtra(EXTRA_MIN_PLAYERS_NR_KEY, 0);
        maxPlayersNumber = i.getIntExtra(EXTRA_MAX_PLAYERS_NR_KEY, 0);

        operationId = REQUEST_CODE.fromRequestCode(requestCodeOpParam);

        // Every section and the modal loader start hidden, so the chosen mode reveals only its own
        // section.
        inviteFriendsSection = findViewById(R.id.inviteFriendsSection);
        inviteFriendsSection.setVisibility(LinearLayout.GONE);

        invitationsInboxSection = findViewById(R.id.invitationsInboxSection);
        invitationsInboxSection.setVisibility(LinearLayout.GONE);

        loaderInviteFriends = findViewById(R.id.loaderInviteFriends);
        loaderInvitationsInbox = findViewById(R.id.loaderInvitationsInbox);

        invitationsStartPlaying = findViewById(R.id.invitationsStartPlaying);
        invitationsStartPlaying.setVisibility(LinearLayout.GONE);

        modalLoader = findViewById(R.id.modalLoader);
        modalLoader.setVisibility(FrameLayout.GONE);

        // Attached in both modes, but the start button stays hidden until all three slots are
        // filled.
        setStartPlayBtnListener();

        // The three slot buttons are the only record of the selection. Text holds the display
        // name, the tag holds the Player, and empty text marks a free slot.
        selectedPl1 = findViewById(R.id.selectedPl1);
        selectedPl2 = findViewById(R.id.selectedPl2);
        selectedPl3 = findViewById(R.id.selectedPl3);
        selectedPl1.setVisibility(Button.GONE);
        selectedPl1.setText("");
        selectedPl1.setTag(null);
        selectedPl2.setVisibility(Button.GONE);
        selectedPl2.setText("");
        selectedPl2.setTag(null);
        selectedPl3.setVisibility(Button.GONE);
        selectedPl3.setText("");
        selectedPl3.setTag(null);

        // Exactly one mode runs. An unknown code returns RESULT_CANCELED with an empty Intent and
        // finishes at once.
        switch (operationId) {
            case RC_SELECT_PLAYERS:
                                manageInviteFriends();
                break;
            case RC_INVITATION_INBOX:
                                manageInvitesInbox();
                break;
            default:            setResult(RESULT_CANCELED, new Intent());
                                finish();
                                break;
        }
    }

    /**
     * Creates the players search manager with this activity as listener, so results come back to
     * onSearchResult or onSearchError. Nothing is searched until the query text first changes.
     */
    private void manageInviteFriends() {
        log.debug("[manageInviteFriends] " + "INIT");

        dbPlayerMng = DbFirebasePlayersMng.getInstanceForSearch(
                                            this, this, database);

        invitationsInboxSection.setVisibility(LinearLayout.GONE);
        inviteFriendsSection.setVisibility(LinearLayout.VISIBLE);

        simpleSearchView = findViewById(R.id.searchFriends);

        // The runnable reads searchText when it runs rather than when it is posted, so only the
        // latest text is searched. Focus is cleared only for non-empty text, while an empty query
        // is still passed to searchPlayers.
        searchTextRunable = new Runnable() {

            @Override
            public void run() {
                if (searchText != null && !searchText.isEmpty()) {
                    simpleSearchView.clearFocus();
                }
                dbPlayerMng.searchPlayers(searchText, loaderInviteFriends);
            }
        };

        simpleSearchView.setIconifiedByDefault(false);

        String queryHint = getString(R.string.search_friends_query_hint);
        simpleSearchView.setQueryHint(queryHint);

        simpleSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
               log.debug("SearchView [onFocusChange] hasFocus: " + hasFocus);
            }
        });

        simpleSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                log.debug("SearchView [onQueryTextSubmit] query: " + query);
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                log.debug("SearchView [onQueryTextChange] newText: " + newText);
                searchText = newText;
                // Debounces typing. Each change cancels the pending search and reposts it 1500 ms
                // later. Typing "a" and then "ab" within a second therefore yields one search for
                // "ab", 1.5 s after the last key.
                if (searchTextRunable != null) {
                    searchHandler.removeCallbacks(searchTextRunable);
                    searchHandler.postDelayed(searchTextRunable, 1500);
                }
                return false;
            }
        });

        log.debug("[manageInviteFriends] " + "END");
    }

    /**
     * Shows the inbox loader until onInvitesSearchResult or onInvitesSearchError hides it. The
     * search manager is keyed on the caller's player id.
     */
    private void manageInvitesInbox() {
        log.debug("[manageInvitesInbox] " + "INIT with myPlayerId: " + myPlayerId);

        inviteFriendsSection.setVisibility(LinearLayout.GONE);
        loaderInvitationsInbox.setVisibility(ProgressBar.VISIBLE);
        invitationsInboxSection.setVisibility(LinearLayout.VISIBLE);

        dbSearchInvitesMng =
                DbFirebaseInvitationsMng.getInstanceForSearchInvites(
                                        this, this, database, myPlayerId, true);

        log.debug("[manageInvitesInbox] " + "END");
    }

    @Override
    public void onInviteDeclined(String roomName, String inviteDbName) {
        log.debug("[onInviteDeclined] roomName: " + roomName + " inviteDbName: " + inviteDbName);

        if (listInvitationToDeletePosition > -1
                && !_adapterInvList.isEmpty() && _invitationsAdapter != null) {
            _adapterInvList.remove(listInvitationToDeletePosition);
            _invitationsAdapter.notifyDataSetChanged();
            listInvitationToDeletePosition = -1;
        }

        //Signal to other player - host - that this player is leaving.
        int minPlNr = minPlayersNumber + 1;
        int maxPlNr = maxPlayersNumber + 1;

        // This Room identifies the room by name for the decline manager and carries no player map.
        Room r = new Room(roomName, new Date().getTime(), minPlNr, maxPlNr, null);

        dbRoomDeclinedMng = DbFirebaseRoomUpdatesMng.getInstance4Decline(
                                            null, this, this.myPlayerId, this.database, r);

        dbRoomDeclinedMng.leave(roomName);
    }

    @Override
    public void onInvitesSearchResult(List<Invitation> invitations) {

        log.debug("invitations: " + invitations);
        loaderInvitationsInbox.setVisibility(ProgressBar.INVISIBLE);

        _adapterInvList.clear();

        if (invitations != null && !invitations.isEmpty()) {
            for (Invitation invitation : invitations) {
                log.debug("invitation from : " + invitation.getInviteHostName());

                // Drops any invitation whose key equals the caller's own id. getKey must be
                // non-null here, or equals throws.
                if (invitation.getKey().equals(this.myPlayerId)) {
                    continue;
                }
                _adapterInvList.add(invitation);
            }
        }

        _invitationsAdapter = new InvitationsAdapter(this, R.layout.invitation_row_layot, _adapterInvList);
        ((ListView) findViewById(R.id.invitationsList)).setAdapter(_invitationsAdapter);

        ((ListView) findViewById(R.id.invitationsList)).setOnItemClickListener(createInvitationOnItemClickListener());

    }

    @Override
    public void onInvitesSearchError(int errorCode, String errorMessage) {
        log.debug("[onInvitesSearchError] " + "INIT");
        loaderInvitationsInbox.setVisibility(ProgressBar.INVISIBLE);
        log.debug("[onInvitesSearchError] " + "END");
    }

    /**
     * Each row click toggles that row's accept and decline buttons. A second click hides them and
     * detaches both handlers. Both handlers cast the clicked button's tag to Invitation, so each
     * button needs its Invitation as its tag.
     */
    private AdapterView.OnItemClickListener createInvitationOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log.debug("onItemClick id: " + id);

                final LinearLayout rowButtonsSection = view.findViewById(R.id.inviteRowButtonsSection);

                final LinearLayout declineInvitationBtn = view.findViewById(R.id.declineInvitationBtn);

                final LinearLayout acceptInvitationBtn = view.findViewById(R.id.acceptInvitationBtn);

                if (rowButtonsSection.getVisibility() == LinearLayout.VISIBLE) {
                    declineInvitationBtn.setOnClickListener(null);
                    acceptInvitationBtn.setOnClickListener(null);
                    // INVISIBLE rather than GONE keeps the button area's space in the row layout.
                    rowButtonsSection.setVisibility(LinearLayout.INVISIBLE);
                    return;
                }

                rowButtonsSection.setVisibility(LinearLayout.VISIBLE);

                declineInvitationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Invitation inv = (Invitation) v.getTag();
                        log.debug("Declining invitation from: " + inv.getInviteHostName() + " inv position: " + inv.getListPosition());
                        // The position is recorded before the asynchronous decline so
                        // onInviteDeclined can remove the row. Only one position is kept, so a
                        // second decline before the callback overwrites the first.
                        listInvitationToDeletePosition = inv.getListPosition();
                        dbSearchInvitesMng.declineInvite(inv.getRoomId());
                    }
                });

                acceptInvitationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Invitation inv = (Invitation)v.getTag();
                        log.debug("Accepting invitation from: " + inv.getInviteHostName());
                        Intent returnIntent = new Intent();
                        // Accepting makes no database call here. It only returns the invitation
                        // key under the "invitation" extra with RESULT_OK.
                        returnIntent.putExtra("invitation", inv.getKey());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
        };

    }

    @Override
    public void onSearchResult(List<Player> players) {
        log.debug("players: " + players);

        if (players != null && !players.isEmpty()) {
            Player myPlayer = null;
            for (Player player : players) {
                log.debug("player: " + player.getDisplayName());
                // getPlayerId must be non-null for each player.
                if (player.getPlayerId().equals(myPlayerId)) {
                    myPlayer = player;
                } else {
                    if (selectedPl1.getText().equals(player.getDisplayName())
                            || selectedPl2.getText().equals(player.getDisplayName())
                            || selectedPl3.getText().equals(player.getDisplayName())) {
                        player.setSelected(true);
                    }
                }
            }

            // Removal happens after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            if (myPlayer != null) { //Exclude myPlayer from returned results
                players.remove(myPlayer);
            }
        } else if (players == null) {
            players = new ArrayList<>();
        }

        PlayersAdapter adapter = new PlayersAdapter(this, R.layout.player_row_layot, players);
        ((ListView) findViewById(R.id.PlayersList)).setAdapter(adapter);

        ((ListView) findViewById(R.id.PlayersList)).setOnItemClickListener(createPlayerOnItemClickListener());
    }

    /**
     * Once all three slots are full, clicks on unselected rows are ignored, which caps the
     * selection at three. A selected row can still be clicked to deselect it.
     */
    private AdapterView.OnItemClickListener createPlayerOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log.debug("onItemClick id: " + id);

                Player player = (Player) parent.getItemAtPosition(position);

                //Do not permit more than (n-1) players to be selected
                boolean areInvsFull = areInvitationsFull();
                if (areInvsFull && !player.isSelected()) {
                    return;
                }

                // Slot buttons are updated first. The row's checkmark then swaps according to the
                // player's previous isSelected value, and the flag is inverted.
                togglePlayerSelected(player);

                ImageView checkedImg = view.findViewById(R.id.checkedImg);
                ImageView notCheckedImg = view.findViewById(R.id.notCheckedImg);

                if (player.isSelected()) {
                    player.setSelected(false);
                    checkedImg.setVisibility(ImageView.GONE);
                    notCheckedImg.setVisibility(ImageView.VISIBLE);
                } else {
                    player.setSelected(true);
                    notCheckedImg.setVisibility(ImageView.GONE);
                    checkedImg.setVisibility(ImageView.VISIBLE);
                }

                // Recomputed after every toggle, so the start button is visible exactly while all
                // three slots are filled.
                areInvsFull = areInvitationsFull();
                if (areInvsFull) {
                    invitationsStartPlaying.setVisibility(LinearLayout.VISIBLE);
                } else {
                    invitationsStartPlaying.setVisibility(LinearLayout.GONE);
                }
            }
        };

    }

    /**
     * First looks for a slot whose tag equals this Player and clears it. Otherwise it takes the
     * first slot that is empty or already shows this name, filling it if hidden or clearing it if
     * visible. Example: slots "Ann", "", "" and player "Bob" skip slot 1, find slot 2 empty and
     * hidden, and put Bob there.
     */
    private void togglePlayerSelected(Player player) {

        Button b = (Button) _findPlButtonByPlayer(player);
        if (b != null) {
            log.debug("togglePlayerSelected player " + player.getDisplayName() + " found. Disabling it.");
            b.setVisibility(Button.GONE);
            b.setText("");
            b.setTag(null);
            b.setOnClickListener(null);
            return;
        }

        // findViewWithTag compares tags with equals, so a Player object from a newer search may
        // miss the tag lookup. This display-name match still finds and clears the visible slot.
        if (selectedPl1.getText().equals("") || selectedPl1.getText().equals(player.getDisplayName())) {
            if (selectedPl1.getVisibility() == Button.GONE) {
                selectedPl1.setText(player.getDisplayName());
                selectedPl1.setTag(player);
                selectedPl1.setVisibility(Button.VISIBLE);
                attachClickListenerToButton(selectedPl1);
            } else {
                selectedPl1.setVisibility(Button.GONE);
                selectedPl1.setText("");
                selectedPl1.setTag(null);
                selectedPl1.setOnClickListener(null);
            }
        } else if (selectedPl2.getText().equals("") || selectedPl2.getText().equals(player.getDisplayName())) {
            if (selectedPl2.getVisibility() == Button.GONE) {
                selectedPl2.setText(player.getDisplayName());
                selectedPl2.setTag(player);
                selectedPl2.setVisibility(Button.VISIBLE);
                attachClickListenerToButton(selectedPl2);
            } else {
                selectedPl2.setVisibility(Button.GONE);
                selectedPl2.setText("");
                selectedPl2.setTag(null);
                selectedPl2.setOnClickListener(null);
            }
        } else if (selectedPl3.getText().equals("") || selectedPl3.getText().equals(player.getDisplayName())) {
            if (selectedPl3.getVisibility() == Button.GONE) {
                selectedPl3.setText(player.getDisplayName());
                selectedPl3.setTag(player);
                selectedPl3.setVisibility(Button.VISIBLE);
                attachClickListenerToButton(selectedPl3);
            } else {
                selectedPl3.setVisibility(Button.GONE);
                selectedPl3.setText("");
                selectedPl3.setTag(null);
                selectedPl3.setOnClickListener(null);
            }
        }
    }

    /**
     * True only when all three slot buttons have non-empty text. The three is fixed by the
     * buttons, not by maxPlayersNumber.
     */
    private boolean areInvitationsFull() {
        boolean areInvsFull;
        if (selectedPl1.getText().length() > 0 && selectedPl2.getText().length() > 0 && selectedPl3.getText().length() > 0) {
            areInvsFull = true;
        } else {
            areInvsFull = false;
        }
        return areInvsFull;
    }

    @Override
    public void onSearchError(int errorCode, String errorMessage) {
        log.debug("[onSearchError] errorCode: " + errorCode + " - errorMessage: " + errorMessage);
    }

    /**
     * A slot button click deselects its player. If the player's row is currently in the list, its
     * row click is replayed so the row and slot stay in step. Otherwise the slot is cleared
     * directly. Rows are looked up by a tag equal to the display name.
     */
    private void attachClickListenerToButton(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick");
                Player player = (Player) v.getTag();
                if (player == null) {
                    log.debug("player is null");
                    return;
                }
                View model = _findRowPlViewWithTag(player.getDisplayName());
                if (model != null) {
                    log.debug("player trigger click");
                    // The position comes from the row view itself, because the list may be
                    // scrolled and view order differs from adapter order.
                    int position = ((ListView) findViewById(R.id.PlayersList)).getPositionForView(model);
                    ((ListView) findViewById(R.id.PlayersList)).performItemClick(model, position, model.getId());
                } else {
                    // The else branch covers rows not currently shown, since findViewWithTag
                    // searches only attached child views. Clearing the flag keeps a later search
                    // result consistent, and togglePlayerSelected then finds the slot by tag and
                    // empties it.
                    player.setSelected(false);
                    invitationsStartPlaying.setVisibility(LinearLayout.GONE);
                    togglePlayerSelected(player);
                }
            }
        });
    }

    private View _findRowPlViewWithTag(Object tag) {
        log.debug("_findRowPlViewWithTag tag: " + tag);
        return findViewById(R.id.PlayersList).findViewWithTag(tag);
    }

    /**
     * Searches only inside the slot button section, so a match is always one of the three slot
     * buttons.
     */
    private View _findPlButtonByPlayer(Player player) {
        return findViewById(R.id.selectedPlSection).findViewWithTag(player);
    }

    /**
     * Collects the slot players, creates the room, sends one invite per player using the room id,
     * and returns the Room with RESULT_OK. It finishes right away, without waiting for
     * onNewRoomCreated.
     */
    private void setStartPlayBtnListener() {
        invitationsStartPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                log.debug("invitationsStartPlaying onClick event");

                // Covers the screen while the room and invites are being set up.
                modalLoader.setVisibility(FrameLayout.VISIBLE);

                List<Player> selectedPlayers = getSelectedPlayers();

                room = createNewRoom(selectedPlayers);

                sendInvites(selectedPlayers, room);

                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_ROOM_KEY, room);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Create Room and populate db with Room.
     */
    private Room createNewRoom(List<Player> players) {

        // Keyed by player id, with the caller entered first as host. A selected player with the
        // caller's id would replace that entry.
        HashMap<String, RoomPlayer> roomPlayerMap = new HashMap<>();

        RoomPlayer rPlayer = new RoomPlayer(myPlayerId, myDisplayName, "Y", false, new Date().getTime(), myIconImageUri, null);
        roomPlayerMap.put(myPlayerId, rPlayer);

        for (Player player : players) {
            RoomPlayer roomPlayer = new RoomPlayer(player.getPlayerId(), player.getDisplayName(), player.getIconImageUri());
            roomPlayerMap.put(player.getPlayerId(), roomPlayer);
        }

        // Example: minPlayersNumber 1 and maxPlayersNumber 3 give a Room with limits 2 and 4.
        int minPlNr = minPlayersNumber + 1;
        int maxPlNr = maxPlayersNumber + 1;

        // The room is named by the caller's player id.
        Room room = new Room(myPlayerId, new Date().getTime(), minPlNr, maxPlNr, roomPlayerMap);

        // Each call replaces dbRoomsMng, so after a retry only the latest manager is paused in
        // onDestroy.
        dbRoomsMng = DbFirebaseRoomsMng.getInstance(this, this, database, room);

        return room;
    }

    /**
     * Success clears the retry counter, so a later failure gets the full set of retries again.
     */
    @Override
    public void onNewRoomCreated(Room newRoom) {
        log.debug("[onNewRoomCreateError] newRoom: " + newRoom);

        countRetryCreateNewRoom = 0;
    }

    @Override
    public void onNewRoomCreateError(Room roomError) {
        log.warn("[onNewRoomCreateError] roomeError: " + roomError);

        ++countRetryCreateNewRoom;

        if (countRetryCreateNewRoom < 3) {
            List<Player> players = new ArrayList<>();
            for (RoomPlayer roomPlayer : roomError.getPlayers().values()) {
                if (!myPlayerId.equals(roomPlayer.getPlayerId())) {
                    // Only the display name, id and icon are carried over. Other fields get null,
                    // false or 0.
                    players.add(new Player(null, roomPlayer.getDisplayName(), null, false, 0,
                            roomPlayer.getPlayerId(), roomPlayer.getIconImageUri()));
                }
            }
            createNewRoom(players);
        } else {
            countRetryCreateNewRoom = 0;
        }

    }

    /**
     * Sends one invitation per selected player for the given room id. No result callback is
     * handled in this class.
     */
    private void sendInvites(List<Player> players, Room room) {

        for (Player player : players) {
            DbFirebaseInvitationsMng.getInstanceAndInvite(player, room.getRoomId(), this, database);
        }

    }

    /**
     * Returns the players in slot order 1 to 3, skipping any slot whose tag is null.
     */
    private List<Player> getSelectedPlayers() {
        List<Player> list = new ArrayList<>();

        if (selectedPl1.getTag() != null) {
            list.add((Player)selectedPl1.getTag());
        }
        if (selectedPl2.getTag() != null) {
            list.add((Player)selectedPl2.getTag());
        }
        if (selectedPl3.getTag() != null) {
            list.add((Player)selectedPl3.getTag());
        }


        return list;
    }

    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancels any pending debounced search and pauses each manager that was created. Only the
     * managers of the active mode are non-null. It then clears the keep-screen-on flag, and the
     * finally block logs the end even if a pause throws.
     */
    @Override
    protected void onDestroy() {

        log.debug("[onDestroy] " + "INIT");

        try {
            searchHandler.removeCallbacksAndMessages(null);

            if (dbPlayerMng != null) {
                dbPlayerMng.pause();
            }

            if (dbSearchInvitesMng != null) {
                dbSearchInvitesMng.pause();
            }

            if (dbRoomsMng != null) {
                dbRoomsMng.pause();
            }

            if (dbRoomDeclinedMng != null) {
                dbRoomDeclinedMng.pause();
            }

            stopKeepingScreenOn();

            super.onDestroy();
        } finally {
            log.debug("[onDestroy] " + "END");
        }
    }

    /**
     * Maps each mode to its request code. NONE carries 0 and is the fallback of fromRequestCode,
     * so 0 and any unknown code both resolve to NONE.
     */
    public enum REQUEST_CODE {
        RC_SELECT_PLAYERS(RC_SELECT_PLAYERS_CODE), RC_INVITATION_INBOX(RC_INVITATION_INBOX_CODE), NONE(0);
        public int requestCode;
        REQUEST_CODE(int requestCode) { this.requestCode = requestCode; }
        public static REQUEST_CODE fromRequestCode(int requestCode) {
            for (REQUEST_CODE operationId : REQUEST_CODE.values()) {
                if (operationId.requestCode == requestCode) return operationId;
            }
            return NONE;
        }
    }
}
