/*
 * Shows up to four players of a room handed in by intent and waits, through room updates, until
 * the room can start or must be left. onCreate fills the name slots and stores each player id as
 * the tag of that slot's check image, then connects the room manager, whose updates arrive in
 * onRoomUpdated. Each update marks declined players red and active players checked, then posts one
 * three-second delayed finish carrying the updated room. The handlerActivated and startingGame
 * flags are shared between onRoomUpdated, the posted runnables and onDestroy, which uses them to
 * decide whether to leave the room.
 */
package com.brilenia.murlan.multipl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.db.DbFirebaseRoomUpdatesMng;
import com.brilenia.murlan.util.db.IDBFirebaseRoomUpdateListener;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;

/**
 * <p/>
 * WaitingRoomActivity shows the players of a room and waits for them to join it.
 * <p/>
 * When enough players are active it finishes with {@link android.app.Activity#RESULT_OK}
 * so the game can start. When a player has not accepted the invitation it finishes with
 * {@link #RESULT_LEFT_ROOM}. In both cases the room is returned in the {@link #EXTRA_ROOM_KEY} extra.
 */
public class WaitingRoomActivity extends Activity implements IDBFirebaseRoomUpdateListener {

	/**
	 * Extra holding the caller's player id; when it is missing or empty, onCreate reads the id
	 * from the shared preferences instead.
	 */
	private static final String EXTRA_MY_PLAYER_ID_KEY="myPlayerId";

    private static final LocalLog log = new LocalLog(WaitingRoomActivity.class);

    /**
     * Obtained in onCreate with this activity as its listener, and paused in onDestroy.
     */
    protected DbFirebaseRoomUpdatesMng dbRoomUpdatesMng;


    /**
     * The room is read from this extra in onCreate and returned under it in every result intent,
     * so it must be Serializable.
     */
    public static final String EXTRA_ROOM_KEY = "extraRoom";
    /*
     * INTENT METHODS
     */
    public static Intent build(Context context, int minPlayersNumber, Room room,
                               String playerId) {
        Intent intent = new Intent(context, WaitingRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_KEY, room);
        intent.putExtra(EXTRA_MY_PLAYER_ID_KEY, playerId);

        return intent;
    }


    public static final int RC_WAITING_ROOM = 10002;

	/**
	 * The tags of these four check images hold the player ids set in onCreate; onRoomUpdated finds
	 * a player's slot only by matching its id against these tags.
	 */
	private ImageView waitingRoomPlCheck2;
	private ImageView waitingRoomPlCheck1;
	private ImageView waitingRoomPlCheck4;
	private ImageView waitingRoomPlCheck3;
	private TextView waitingRoomPl4;
	private TextView waitingRoomPl3;
	private TextView waitingRoomPl2;
	private TextView waitingRoomPl1;
	/**
	 * Room from the starting intent; onDestroy leaves it by its id and puts it in the cancel
	 * result.
	 */
	private Room room;
	private String myPlayerId;
	private LinearLayout messagesWaitingRoomSection;
	private TextView messagesWaitingRoom;
	protected FirebaseDatabase database;

    /**
     * Keeps repeated room updates from posting a second delayed finish ("left room" or start)
     * while the first three-second wait is still pending.
     */
    private boolean handlerActivated;
    /**
     * Set once the start countdown begins, so that onDestroy does not leave the room the game is
     * about to use once the countdown has run.
     */
    public boolean startingGame=false;
	
	public static final int RESULT_LEFT_ROOM=10005;

    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity, and
     * the delayed finishes run on that thread.
     */
    private Handler handler = new Handler();

    /*
     * LIFECYCLE METHODS
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_room);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        keepScreenOn();

        database = FirebaseDatabase.getInstance();

        Intent intent = getIntent();
        room = (Room) intent.getSerializableExtra(EXTRA_ROOM_KEY);
        myPlayerId = intent.getStringExtra(EXTRA_MY_PLAYER_ID_KEY);
        if(myPlayerId==null || myPlayerId.isEmpty()){
            SharedPreferences sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // Without a stored id this falls back to an empty string.
            myPlayerId = sharedPref.getString("com.brilenia.murlan.GOOGLE.ID.PREFERENCE", "");

        }
		
		waitingRoomPl1 = findViewById(R.id.waitingRoomPl1);
    	waitingRoomPlCheck1=findViewById(R.id.waitingRoomPlCheck1);
    	waitingRoomPl2 = findViewById(R.id.waitingRoomPl2);
    	waitingRoomPlCheck2=findViewById(R.id.waitingRoomPlCheck2);
    	waitingRoomPl3 = findViewById(R.id.waitingRoomPl3);
    	waitingRoomPlCheck3=findViewById(R.id.waitingRoomPlCheck3);
    	waitingRoomPl4 = findViewById(R.id.waitingRoomPl4);
    	waitingRoomPlCheck4=findViewById(R.id.waitingRoomPlCheck4);
		
    	messagesWaitingRoomSection = findViewById(R.id.messagesWaitingRoomSection);
    	messagesWaitingRoomSection.setVisibility(View.GONE);
    	messagesWaitingRoom = findViewById(R.id.messagesWaitingRoom);

    	// Slots are filled in the order of the players map's values, and only the first four
    	// players get one. With fewer players, the unused slots keep their layout text and a null
    	// tag, so no update marks them.
    	int index=0;
    	for(RoomPlayer roomPlayer: new ArrayList<RoomPlayer>(room.getPlayers().values())){
		    switch (index) {
			    case 0:
					waitingRoomPl1.setText(roomPlayer.getDisplayName());
					waitingRoomPlCheck1.setTag(roomPlayer.getPlayerId());
			        break;
			    case 1:
					waitingRoomPl2.setText(roomPlayer.getDisplayName());
					waitingRoomPlCheck2.setTag(roomPlayer.getPlayerId());
			        break;
			    case 2:
					waitingRoomPl3.setText(roomPlayer.getDisplayName());
				    waitingRoomPlCheck3.setTag(roomPlayer.getPlayerId());
			        break;
			    case 3:
					waitingRoomPl4.setText(roomPlayer.getDisplayName());
			    	waitingRoomPlCheck4.setTag(roomPlayer.getPlayerId());
			        break;
			}
		    index++;
		}
    	

        // This must come after the tags are set, because the updates it triggers are matched
        // against those tags.
        dbRoomUpdatesMng = DbFirebaseRoomUpdatesMng.getInstance(WaitingRoomActivity.this,WaitingRoomActivity.this,myPlayerId,database,room);
        dbRoomUpdatesMng.connectToRoom();
    }

    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    
    @Override
	public void onRoomUpdated(final Room finalRoom) {
        final String logPrefix = "[onRoomUpdated] ";

        log.debug(logPrefix + "INIT with room: " + finalRoom);
		// The message is hidden on each update so that only the state of the newest room is shown.
		messagesWaitingRoomSection.setVisibility(View.GONE);
    	messagesWaitingRoom.setText("...");
        
        // A null room or player map is ignored, which keeps the marks and any pending delayed
        // finish from earlier updates.
        if(finalRoom == null || finalRoom.getPlayers() == null){
        	return;
        }

        //Check if there is current player in room with status N
        boolean notEnoughPlayers=false;
        int activePlayers = 0;
        // Once a decline is seen, later players are no longer checked or counted. Example: A
        // active, B declined, C active gives A checked, B red, C unmarked, and activePlayers 1.
        // The decline branch below wins either way.
        for(RoomPlayer roomPlayer: new ArrayList<RoomPlayer>(finalRoom.getPlayers().values())){
            // Only the exact value "N" counts as a decline.
            if (roomPlayer.getInviteAccepted().equals("N")) {
                notEnoughPlayers = true;
                if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck1.getTag())) {
                    waitingRoomPl1.setTextColor(Color.RED);
                    waitingRoomPlCheck1.setImageResource(R.drawable.ic_dialog_close_dark);
                } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck2.getTag())) {
                    waitingRoomPl2.setTextColor(Color.RED);
                    waitingRoomPlCheck2.setImageResource(R.drawable.ic_dialog_close_dark);
                } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck3.getTag())) {
                    waitingRoomPl3.setTextColor(Color.RED);
                    waitingRoomPlCheck3.setImageResource(R.drawable.ic_dialog_close_dark);
                } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck4.getTag())) {
                    waitingRoomPl4.setTextColor(Color.RED);
                    waitingRoomPlCheck4.setImageResource(R.drawable.ic_dialog_close_dark);
                }
            }
            if(!notEnoughPlayers) {
                if (roomPlayer.isActive()) {
                    if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck1.getTag())) {
                        waitingRoomPlCheck1.setImageResource(R.drawable.ic_checked_checkbox);
                    } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck2.getTag())) {
                        waitingRoomPlCheck2.setImageResource(R.drawable.ic_checked_checkbox);
                    } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck3.getTag())) {
                        waitingRoomPlCheck3.setImageResource(R.drawable.ic_checked_checkbox);
                    } else if (roomPlayer.getPlayerId().equals(waitingRoomPlCheck4.getTag())) {
                        waitingRoomPlCheck4.setImageResource(R.drawable.ic_checked_checkbox);
                    }
                    // A player is counted even when no slot tag matches its id.
                    activePlayers++;
                }
            }
        }

    	// A decline wins even when enough players are active, so the room is left rather than
    	// started: a start countdown already running is dropped.
    	if(notEnoughPlayers){
    		messagesWaitingRoom.setText(R.string.notEnoughPlayerToContinueMsg);
        	messagesWaitingRoomSection.setVisibility(View.VISIBLE);
            if(startingGame && handlerActivated){
                startingGame=false;
                handlerActivated=false;
                // This drops every message posted on this handler. Clearing handlerActivated lets
                // the leave countdown below be posted in place of the start.
                handler.removeCallbacksAndMessages(null);
            }

            //Display message and wait three seconds
            if(!handlerActivated){
                handlerActivated=true;

                // The runnable captures this update's room, not the one from the intent, and
                // returns it with RESULT_LEFT_ROOM.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        handlerActivated=false;

			            //Let's redirect to Menu
						Intent data = new Intent();
						data.putExtra(EXTRA_ROOM_KEY, finalRoom);
			            setResult(RESULT_LEFT_ROOM, data);
			            finish();
                    }
                }, 3000L);
            }

    	} else if(activePlayers>=finalRoom.getMinPlayersNumber()){
            //All player are ready
            startingGame=true;

    		// Example: minPlayersNumber 2, two active players and no decline reach this branch.
    		// startingGame is set even when a countdown is already pending.
    		messagesWaitingRoom.setText(R.string.starting_multiplayer_game);
        	messagesWaitingRoomSection.setVisibility(View.VISIBLE);
            // Later updates that still meet the minimum do not post a second start.
            if(!handlerActivated){
                handlerActivated=true;
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // Clearing the flag before finish makes onDestroy see startingGame true
                        // with no countdown pending, so it keeps the room joined for the game.
                        handlerActivated=false;

			            //Let's redirect to Game
					    Intent data = new Intent();
					    data.putExtra(EXTRA_ROOM_KEY, finalRoom);
			            setResult(Activity.RESULT_OK, data);
			            finish();
                    }
                }, 3000L);
            }
    	} 

	}


    @Override
    protected void onDestroy() {
        final String logPrefix = "[onDestroy] ";
        log.debug(logPrefix + "INIT");
        
        try{
            // The room is left unless a game is starting: once the start countdown has run, the
            // room stays joined for the game. Back during the countdown drops its finish and
            // leaves. The manager then stops calling this screen back.
            if(!startingGame || handlerActivated) {
				// The room id comes from the intent room, not from the latest update.
				dbRoomUpdatesMng.leave(room.getRoomId());
            }
            // Pending finishes are dropped so that none runs after destruction.
            handler.removeCallbacksAndMessages(null);
            dbRoomUpdatesMng.pause();
            
            stopKeepingScreenOn();

            Intent data = new Intent();
			data.putExtra(EXTRA_ROOM_KEY, room);

            setResult(RESULT_CANCELED, data);

            // The call sits inside the try, so the END log in finally is written even if teardown
            // throws.
            super.onDestroy();
        } finally {
            log.debug(logPrefix + "END");
        }
    }
    
}
