/*
 * Keeps four devices' copies of one hand in step. Each device draws the table rotated so that its
 * own seat is the bottom layout, acts for its own seat and for any automatic seats it has taken
 * over, and mirrors every other move from messages. Outgoing moves are built by
 * sendRealiableMsgToPlayers as "header|seat|senderId|C|cards" strings. In processMessageReceived,
 * throws, passes and card swaps are re-encoded as short operations that the 300 ms dequeueOpCron
 * poller hands one at a time to dequeueOperations. Deals, end-of-hand scoring and the countdowns
 * to the next hand or game run from nextPlayer, setScore and the "I", "N" and "G" messages.
 * initialize must run before createPlayersAndStart, because seating writes into the views it
 * binds.
 */
package com.brilenia.murlan.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.vo.MessageContainerVo;
import com.brilenia.murlan.util.CardMovingMediatorImpl;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.DBMultiplayerMessagesMng;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.brilenia.murlan.util.paint.RoundView;
import com.brilenia.murlan.view.RoundImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Game play for a four-player real-time room. Seats 0–3 are drawn relative to this device's player
 * (myIndex), and automatic players this device manages are played locally. Other participants'
 * moves arrive as pipe-separated text, become entries of operationsQueue and are replayed on the
 * board. Failed sends are retried from lastMessageSent.
 */
public class MultiPlayerGamePlay extends GamePlay  implements IDBRealTimeMltplMsgCallBack{

	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
	
	Button throwBtnMltpl; 

	/**
	 * Label shown on the end-of-hand panel only when a game has been won. startGame hides it
	 * again, together with the quit button below.
	 */
	private TextView newGameLabel;
	

	private Button quitGameBtnMltp;

	/* profile image views */
	protected ImageView pointsProfileImage0;
	protected ImageView pointsProfileImage1;
	protected ImageView pointsProfileImage2;
	protected ImageView pointsProfileImage3;

	/**
	 * Profile images indexed by screen position (0 left, 1 top, 2 right, 3 bottom), not by seat.
	 * specificStartPlaying fills them, and setAutoPlayerInfo hides the one of a seat that an
	 * automatic player has taken over.
	 */
	protected ImageView[] noneProfileImg;

	/**
	 * Recreated before each start: in createPlayersAndStart and in the "N" and "G" branches of
	 * processMessageReceived once all four hands are in.
	 */
	protected RoundView timerIcon;
	

	/**
	 * Minutes and seconds, two digits each. startChronometer turns 29000 ms left into "00:29".
	 */
	private static final String CHRONO_FORMAT = "%02d:%02d";

	/**
	 * One tick per second, so the countdown text changes once a second.
	 */
	private static final int TICK_TIME_INTERVAL = 1000;

	/**
	 * One chronometer frame and text per screen position, indexed like noneProfileImg.
	 * setActiveLayoutToPlay shows only the active position's frame, and stopChronometer hides all
	 * four.
	 */
	protected FrameLayout chronometerFrame_0;
	protected TextView chronometerText_0;
	protected FrameLayout chronometerFrame_1;
	protected TextView chronometerText_1;
	protected FrameLayout chronometerFrame_2;
	protected TextView chronometerText_2;
	protected FrameLayout chronometerFrame_3;
	protected TextView chronometerText_3;

	/**
	 * Turn limit of a human seat, 30 s. When it runs out, chronometerFinished acts, but only if
	 * the active seat is mine.
	 */
	private static final int MILLISECONDS_TIME_LIMIT = 30000;

	/**
	 * At most one timer runs. stopChronometer cancels and nulls it, and setActiveLayoutToPlay
	 * always stops the old timer before it starts a new one.
	 */
	private CountDownTimer countDownTimer;

	//Loading variable on start new hand/game
	private Handler lHandler;

	/**
	 * Shared by the hand countdown and the game countdown. Whichever runs first creates it, and
	 * resetLocalRunnable nulls it together with lHandler at the end of each countdown.
	 */
	private Runnable lStartingRunable;

	/**
	 * Number of one-second ticks before a new hand. countAndStartNewHand lowers 10 to 9 before its
	 * first post. The tenth run reads 0 and calls startNewHand, about 10 s after the hand ended.
	 */
	private static final int NEW_HAND_COUNT_N = 10;
	
	/**
	 * The same countdown for a new game: 20 ticks of countTimeElapse, about 20 s.
	 */
	private static final int NEW_GAME_COUNT_N = 20;

	/**
	 * onRealTimeMessageSent resends while a participant's failure counter is below this value, so
	 * one participant gets at most three resends before failed bodies are dropped.
	 */
	static final int MAX_MESSAGE_RETRY = 3;



	/**
	 * Maps a seat index to that seat's card layout and is rebuilt by specificStartPlaying.
	 * throwAllCards looks up the remaining player's layout here by seat.
	 */
	private Map<Integer, LinearLayout> indexedLayouts;



	/**
	 * difficultyLevel 3 is the value init passes to the Game constructors when no game was built
	 * beforehand.
	 */
	public MultiPlayerGamePlay(MultiplRealTimeActivity nActivity) {
		super(nActivity, null);
		difficultyLevel = 3;
	}


	/**
	 * This device's participant id. Messages whose sender equals it are dropped, and
	 * createPlayersAndStart uses it to find myIndex.
	 */
	private String mMyId;
	

	
	/**
	 * Binds every view of the multiplayer table from the activity. Seating, scoring and the turn
	 * timer write into these fields, so this must run before createPlayersAndStart or before the
	 * first "I" message is handled.
	 */
	public void initialize(){ 
		log.debug("[initialize] "+"INIT");
		try {
			mediator = new CardMovingMediatorImpl();
			allCardsThrown = new ArrayList<>();
			displayDim = Utilities.getDisplayDimensions(activity);

			screenInches = Utilities.getScreenInches(activity);
			resolutionDensity =Utilities.getDensity(activity);
			tavoloMltpl = (RelativeLayout) activity.findViewById(R.id.tavoloMltpl);
			leftLayout = (LinearLayout) activity.findViewById(R.id.leftLayoutMltp);
			topLayout = (LinearLayout) activity.findViewById(R.id.topLayoutMltp);
			centerLayout = (FrameLayout) activity.findViewById(R.id.centerLayoutMltp);
			rightLayout = (LinearLayout) activity.findViewById(R.id.rightLayoutMltp);
			bottomLayout = (LinearLayout) activity.findViewById(R.id.bottomLayoutMltp);
			changeCardsLayout =(LinearLayout) activity.findViewById(R.id.changeCardsLayoutMltp);
			
			changeCardsPlCards = (LinearLayout) activity.findViewById(R.id.changeCardsPlCardsMltp);
			looserPlName = (TextView) activity.findViewById(R.id.looserPlNameMltp);
			looserCardToCh = (LinearLayout) activity.findViewById(R.id.looserCardToChMltp);
			winnerPlName = (TextView) activity.findViewById(R.id.winnerPlNameMltp);
			winnerCardToCh = (LinearLayout) activity.findViewById(R.id.winnerCardToChMltp);
			looserPlHas2JokersMsg = (TextView) activity.findViewById(R.id.looserPlHas2JokersMsgMltp);
			changingCardsMsg = (TextView) activity.findViewById(R.id.changingCardsMsgMltp);
			changingCardsHumanMsg = (TextView) activity.findViewById(R.id.changingCardsHumanMsgMltp);
			
			// Runs after the four seat layouts are bound so that it can empty them. It also resets
			// the per-hand indexes to -1 and clears the swap flags.
			resetAllGame();
			throwBtnMltpl = (Button) activity.findViewById(R.id.throwBtnMltp);
			throwCard2ChangeBtn = (Button) activity.findViewById(R.id.throwCard2ChangeBtnMltp);
			passBtn = (Button) activity.findViewById(R.id.passBtnMltp);
			passBtn.setVisibility(View.INVISIBLE);
			changeBtn = (Button) activity.findViewById(R.id.changeBtnMltp);
			
			
			
			//endHand
			startGameBtn = (Button) activity.findViewById(R.id.startGameBtnMltp);
			endHandLayout = (FrameLayout) activity.findViewById(R.id.endHandLayoutMltp);
			highScore = (TextView) activity.findViewById(R.id.highScore);
			myHighScore = (TextView) activity.findViewById(R.id.myHighScore);
			pointsTitle =  (TextView) activity.findViewById(R.id.pointsTitleMltp);

			gameOverLabel =  (TextView) activity.findViewById(R.id.gameOverLabelMltp);

			pointsProfileImage0 = (ImageView) activity.findViewById(R.id.pointsProfileImage0);
			player_name_points0 = (TextView) activity.findViewById(R.id.player_name_pointsMltp0);		
			totPoints0 = (TextView) activity.findViewById(R.id.totPointsMltp0);
			points0 = (TextView) activity.findViewById(R.id.pointsMltp0);

			pointsProfileImage1 = (ImageView) activity.findViewById(R.id.pointsProfileImage1);
			player_name_points1 = (TextView) activity.findViewById(R.id.player_name_pointsMltp1);		
			totPoints1 = (TextView) activity.findViewById(R.id.totPointsMltp1);
			points1 = (TextView) activity.findViewById(R.id.pointsMltp1);

			pointsProfileImage2 = (ImageView) activity.findViewById(R.id.pointsProfileImage2);
			player_name_points2 = (TextView) activity.findViewById(R.id.player_name_pointsMltp2);		
			totPoints2 = (TextView) activity.findViewById(R.id.totPointsMltp2);
			points2 = (TextView) activity.findViewById(R.id.pointsMltp2);

			pointsProfileImage3 = (ImageView) activity.findViewById(R.id.pointsProfileImage3);
			player_name_points3 = (TextView) activity.findViewById(R.id.player_name_pointsMltp3);		
			totPoints3 = (TextView) activity.findViewById(R.id.totPointsMltp3);
			points3 = (TextView) activity.findViewById(R.id.pointsMltp3);
			startnewHandBtn= (Button) activity.findViewById(R.id.startnewHandBtnMltp);
			quitGameBtnMltp = (Button) activity.findViewById(R.id.quitGameBtnMltp);
			newGameLabel = (TextView) activity.findViewById(R.id.newGameLabel);
			//endHand
			passText0 = (TextView) activity.findViewById(R.id.pMltp_0_passText);
			passText1 = (TextView) activity.findViewById(R.id.pMltp_1_passText);
			passText2 = (TextView) activity.findViewById(R.id.pMltp_2_passText);
			// The name and card-count texts are indexed by screen position: 0 left, 1 top, 2
			// right, 3 bottom, which is my own seat.
			playerNamesTxtV = new TextView[4];
			player_cardsText = new TextView[4];


			playerNamesTxtV[0] = (TextView) activity.findViewById(R.id.playerMltp_0);
			player_cardsText[0] = (TextView) activity.findViewById(R.id.player_cardsMltp_0);
			playerNamesTxtV[1] = (TextView) activity.findViewById(R.id.playerMltp_1);
			player_cardsText[1] = (TextView) activity.findViewById(R.id.player_cardsMltp_1);

			playerNamesTxtV[2] = (TextView) activity.findViewById(R.id.playerMltp_2);
			player_cardsText[2] = (TextView) activity.findViewById(R.id.player_cardsMltp_2);

			playerNamesTxtV[3] = (TextView) activity.findViewById(R.id.playerMltp_3);
			player_cardsText[3] = (TextView) activity.findViewById(R.id.player_cardsMltp_3);
			//timer
			chronometerFrame_0 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_0);
			chronometerText_0 = (TextView)activity.findViewById(R.id.chronometerText_0);
			chronometerFrame_1 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_1);
			chronometerText_1 = (TextView)activity.findViewById(R.id.chronometerText_1);
			chronometerFrame_2 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_2);
			chronometerText_2 = (TextView)activity.findViewById(R.id.chronometerText_2);
			chronometerFrame_3 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_3);
			chronometerText_3 = (TextView)activity.findViewById(R.id.chronometerText_3);
			//timer end
			noneProfileImg = new ImageView[4]; 
			noneProfileImg[0] = (ImageView) activity.findViewById(R.id.profileImage_0);
			noneProfileImg[1] = (ImageView) activity.findViewById(R.id.profileImage_1);
			noneProfileImg[2] = (ImageView) activity.findViewById(R.id.profileImage_2);
			noneProfileImg[3] = (ImageView) activity.findViewById(R.id.profileImage_3);
			newHandloadingCountText = (TextView) activity.findViewById(R.id.newHandloadingCountText);
			// Shows the new-hand count of 10 before any countdown has started.
			newHandloadingCountText.setText(String.valueOf(this.newHandLoadingCount));
		} finally{
			log.debug("[initialize] "+"END");
		}
	}

	String mRoomId = null;

	/**
	 * Players
	 */
	ArrayList<RoomPlayer> mParticipants = null;
	
	/**
	 * Gives seats in the order of mParticipants, counting only participants whose status is 2, so
	 * seats stay contiguous. For example, participants A(2), B(4), C(2), D(2), E(2) give A=0, C=1,
	 * D=2, E=3, and myIndex becomes the seat of mMyId. The game is built before super.start() so
	 * that init keeps it instead of building another.
	 */
	public void createPlayersAndStart(String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId,
			ArrayList<RoomPlayer> mParticipants) {
		log.debug("[createPlayersAndStart] "+"INIT");
		try {
			timerIcon = new RoundView(activity);
			players = null;
			players = new Player[4];
			int index = 0;
			for(RoomPlayer p : mParticipants){
				// A participant whose status isn't 2 gets no seat and does not move the index
				// forward.
				if(p.getStatus() == 2 && p.getStatus() != 4){
					// A participant without an icon gets a null Uri. setProfileImageFromUri then
					// shows the default icon.
					Uri imgUri = p.getIconImageUri() != null ? Uri.parse(p.getIconImageUri()) : null;
					players[index] = new Player(p.getDisplayName(), p.getPlayerId(), true, imgUri);
					if(p.getPlayerId().equals(mMyId)){
						// If mMyId isn't among the seated participants, myIndex keeps its previous
						// value.
						myIndex = index;
					}
					index++;
				} else{
					log.debug("[createPlayersAndStart] Player "+p.getDisplayName()+" with id: "+p.getPlayerId()+" is not joined or has left.");
				}

			}
			
			cardsDistributed = false;
			this.mGoogleApiClient = mGoogleApiClient;
			this.mMyId = mMyId;
			this.mRoomId = mRoomId;
			this.mParticipants = mParticipants;
			game = new Game(players);
			super.start();
		} finally{
			log.debug("[createPlayersAndStart] "+"END");
		}

	}


	
	@Override
	protected void init() {
		log.debug("[init] "+"INIT");
		try {
			log.debug("[init] "+ "game: "+ game);
			if (game != null){
				log.debug("[init] "+ "Game initiated by multiplayer game play");
			} else {
				log.debug("[init] "+ "players: "+ players);
				// Runs first so that the starterIndex checks in the later branches see a value.
				super.setRandomStarterIndex();
				if(players != null){//Multiplayer
					log.debug("[init] "+ "initiating game with pre setted players");
					game = new Game(players);
				} else if(this.playersName != null && this.starterIndex != null) {
					log.debug("[init] "+ "initiating game with pre setted player names");
					game = new Game(this.playersName, myIndex, this.difficultyLevel);
				} else if(this.starterIndex != null) {
					log.debug("[init] "+ "initiating game with myIndex, myName and difficultyLevel");
					game = new Game(myIndex, this.myName, this.difficultyLevel);
				} else {
					log.debug("[init] "+ "initiating game with myIndex and difficultyLevel");
					game = new Game(myIndex, this.difficultyLevel);
				}
			}

		} finally{
			log.debug("[init] "+"END");
		}
	}

	@Override
	protected void specificStartPlaying() {
		log.debug("[specificStartPlaying] "+"INIT");
		try {
			// For each seat, picks the screen layout and the text index so that myIndex is always
			// at the bottom. It shows the seat's name, card count and picture, sends the hands
			// when this device deals, and lays out that seat's cards. It ends by clearing
			// iAmHandInitiator.
			indexedLayouts = new HashMap<Integer, LinearLayout>();
			for(int i=0; i<players.length; i++){
				// 2 is the right-hand position. The branches that pick rightLayout leave this
				// default in place.
				int containerId = 2;
				int[] firstCard2Body = new int[]{0,0};
				Player pl = players[i];

				LinearLayout pLayout = null;
				// The position follows (seat - myIndex) mod 4: 0 is bottom (text 3), 1 left (0), 2
				// top (1), 3 right (2). For example, myIndex 2 puts seat 0 at the top and seat 3
				// on the left.
				switch (myIndex) { //per default i miei avversari saranno a 1 (left), 2 (Top) e 3 (right);
				case 0:
					if(i == 0){
						pLayout = bottomLayout;
						containerId = 3;
					}else if(i == 1){
						pLayout = leftLayout;
						containerId = 0;
					}
					else if(i == 2){
						pLayout = topLayout;
						containerId = 1;
					}
					else if(i == 3)
						pLayout = rightLayout;
					else
						containerId = -1;
					break;
				case 1:
					if(i == 0)
						pLayout = rightLayout;
					else if(i == 1){
						pLayout = bottomLayout;
						containerId = 3;
					}
					else if(i == 2){
						pLayout = leftLayout;
						containerId = 0;
					}
					else if(i == 3){
						pLayout = topLayout;
						containerId = 1;
					}
					else
						containerId = -1;
					break;
				case 2:
					if(i == 0){
						pLayout = topLayout;
						containerId = 1;
					}
					else if(i == 1)
						pLayout = rightLayout;
					else if(i == 2){
						pLayout = bottomLayout;
						containerId = 3;
					}
					else if(i == 3){
						pLayout = leftLayout;
						containerId = 0;
					}
					else
						containerId = -1;
					break;
				case 3:
					if(i == 0){
						pLayout = leftLayout;
						containerId = 0;
					}
					else if(i == 1){
						pLayout = topLayout;
						containerId = 1;
					}
					else if(i == 2)
						pLayout = rightLayout;
					else if(i == 3){
						pLayout = bottomLayout;
						containerId = 3;
					}
					else
						containerId = -1;

					break;

				default:
					containerId = -1;
					break;
				}
				// Names are shortened through getPlayerNameToPrint before being written at the
				// seat's screen position.
				playerNamesTxtV[containerId].setText(getPlayerNameToPrint(pl.getName()));
				player_cardsText[containerId].setText("("+pl.getHand().getCardsM().size()+")");
				log.debug("[specificStartPlaying] "+ "nameTextIndex: "+ containerId);
				this.setProfileImageFromUri(pl, noneProfileImg[containerId]);
				playerNamesTxtV[containerId].setVisibility(View.VISIBLE);
				player_cardsText[containerId].setVisibility(View.VISIBLE);
				// The map is keyed by seat, so throwAllCards can find a seat's layout without
				// going through myIndex again.
				indexedLayouts.put(i, pLayout);
				// The first deal of a game (no loser known yet) is announced with "I". Later hands
				// dealt by this device are announced with "N", for example "I|2|playerId|C|[k1,
				// k2]". The card list is the hand map's key set in its toString form.
				if(((MultiplRealTimeActivity) activity).amITheInitiator && this.lastLooserIndex < 0){
					sendRealiableMsgToPlayers(MultiPlayerGamePlay.OPERATION_INIT_HEADER, i, pl.getPlayerId(),pl.getHand().getCardsM().keySet().toString(), null);
				} else if(this.iAmHandInitiator){
					sendRealiableMsgToPlayers(MultiPlayerGamePlay.OPERATION_NEW_TURN_HEADER, i, pl.getPlayerId(),pl.getHand().getCardsM().keySet().toString(), null);
				}
				
				// firstCard2Body is a fresh array for each seat, so prepareHPos positions each
				// bottom hand from a zero offset.
				setLayoutCards(pLayout, pl, i, firstCard2Body);



			}
			// Cleared so that a later start doesn't resend "N" unless startNewHand sets the flag
			// again.
			this.iAmHandInitiator = false;
			myCards = game.getPlayers()[this.myIndex].getHand().getCardsM();
		} finally{
			log.debug("[specificStartPlaying] "+"END");
		}

	}

	/**
	 * Names up to 8 characters are kept as they are. A longer name with spaces becomes the first
	 * word's initial and a dot, then the other words each followed by a dot, cut to 5 characters,
	 * then "..": "Aaaa Bbbbbb Cc" gives "A.Bbbbb..". A longer name without spaces keeps its first
	 * 6 characters plus "...": "Qwertyuiop" gives "Qwerty...".
	 */
	private String getPlayerNameToPrint(String playerName) {
		log.debug("[getPlayerNameToPrint] "+"INIT with playerName: "+playerName);
		try {
			if(playerName.length() > 8){
				if(playerName.contains(" ")){
					String[] splittedName = playerName.split(" ");
					String nameToPrint = playerName; 
					String surname =  "";
					// initial of the first name, then the other name parts
					for(int l=0; l<splittedName.length; l++){
						if(l == 0 ){
							nameToPrint = splittedName[0].substring(0, 1)+".";
						} else {
							surname += splittedName[l]+".";
						}
					}

					int surNameLength = 5;
					// Only the first 5 characters of the joined remaining words are kept, dots
					// included.
					surNameLength = surname.length() > 5 ? 5 : surname.length();
					surname = surname.substring(0, surNameLength);
					nameToPrint += surname+"..";
					playerName = nameToPrint;
				} else {
					int length = 6;
					length = playerName.length() > 6 ? 6 : playerName.length();
					playerName = playerName.substring(0, length)+"...";
				}

			} 
		}finally {
			log.debug("[getPlayerNameToPrint] "+"END with result: "+playerName);
		}
		return playerName;
	}
	
	/**
	 * Token that precedes a card list. A message carries its cards in tokens[4] only when
	 * tokens[3] equals this header.
	 */
	public static final String CARDS_MSG_HEADER = "C";

	/**
	 * Finishing message, read by processMessageReceived as "F|seat|delta".
	 */
	public static final String FINISHED_CARDS_MSG_HEADER = "F";

	public static final String SCORE_MSG_HEADER = "S";
	
	public static final String TURN_MSG_HEADER = "T";
	
	/**
	 * Field separator of every message. The operations in operationsQueue use it too.
	 */
	public static final String MESSAGE_DELIMITER = "|";

	/**
	 * String.split takes a regular expression, in which a bare "|" matches the empty string and
	 * would split between every character, so the pipe is escaped.
	 */
	public static final String MESSAGE_SPLITTER = "\\"+MESSAGE_DELIMITER;

	/**
	 * Holds the "N" and "G" messages of a deal while the hands are still arriving. Every completed
	 * deal, queued throw, pass, finish and replayed swap clears it.
	 */
	private List<MessageContainerVo> messagesQueue = new ArrayList<>();
	
	/**
	 * FIFO of the raw operation messages received asynchronously from other players, consumed
	 * only by the dequeueOpCron poller.
	 */
	private LinkedList<String> operationsQueue = new LinkedList<>();

	public static final String OPERATION_LOG_MSG_HEADER = "L";
	
	/**
	 * Pass message "P|seat|senderId|", or "P|seat|senderId|T|lead" when the pass also moves the
	 * lead to another seat.
	 */
	public static final String OPERATION_PASS_MSG_HEADER = "P";
	
	/**
	 * Throw message "T|seat|senderId|C|[cards]". processMessageReceived queues it as
	 * "T|[cards]|seat", with the two fields in swapped order.
	 */
	public static final String OPERATION_THROWN_CARDS_HEADER = "T";
	
	/**
	 * Hand message of a new hand, one per seat, as "N|seat|playerId|C|[cards]". The hand starts
	 * once four have been counted.
	 */
	public static final String OPERATION_NEW_TURN_HEADER = "N";
	
	public static final String READY_TO_PLAY_HEADER = "R";

	/**
	 * Set when a seat that has already finished passes after being the last to throw. The next
	 * pass message then carries "T|lastThrownIndex" so the others move the lead too, and the flag
	 * is cleared once the message is sent.
	 */
	protected boolean isNewTurnNext = false;

	/**
	 * Counts down from NEW_HAND_COUNT_N and is shown in newHandloadingCountText at each tick.
	 */
	private int newHandLoadingCount = MultiPlayerGamePlay.NEW_HAND_COUNT_N;
	
	private int newGameLoadingCount = MultiPlayerGamePlay.NEW_GAME_COUNT_N;

	private TextView newHandloadingCountText;

	/**
	 * Delay between countdown ticks, in milliseconds.
	 */
	private int countTimeElapse = 1000;
	
	/**
	 * Hand message of a new game, "G|seat|playerId|C|[cards]", handled like "N".
	 */
	public static final String OPERATION_NEW_GAME_HEADER = "G";
	
	// true when this device started the current hand
	private boolean iAmHandInitiator = false;

	// counters for manage the received new hand/new game operations from all players
	private int newHandPlayersCount = 0;
	
	/**
	 * Counts accepted "G" hands. At four the game starts and the counter goes back to 0.
	 */
	private int newGamePlayersCount = 0;
	
	/**
	 * Card exchange message "W|seat|senderId|C|card", sent for each card that a winner or loser
	 * gives.
	 */
	public static final String SWAP_CARD_FIRST_LAST = "W";

	/**
	 * Takeover message "A|managerSeat|senderId|automaticSeat". Receivers add automaticSeat to
	 * managerSeat's list in autoPlayersManagersMap.
	 */
	public static final String OPERATION_AUTO_MNG_MSG_HEADER = "A";

	/**
	 * Maps a player index to the indexes of the automatic players that player manages.
	 * The map persists across resets, so manager assignments outlive resetAllGame.
	 */
	private Map<Integer, List<Integer>> autoPlayersManagersMap = new HashMap<>();
	
	/**
	 * While true, the dequeue poller keeps waiting instead of taking the next operation, so no
	 * queued move runs in the middle of an exchange. doChangeCardsFirstLast sets it;
	 * postChangeCardsFirstLast and resetAllGame clear it.
	 */
	boolean doingSwapCards = false;
	
	/**
	 * First-deal message "I|seat|playerId|C|[cards]". After four of them, each device starts the
	 * game.
	 */
	public static final String OPERATION_INIT_HEADER = "I";
	
	/**
	 * True when the last thing put in the center was a group of cards. doThrowCard then shrinks
	 * that group before adding the next throw.
	 */
	protected boolean wasLastThrownList = false;
	
	/**
	 * A Handler made without a Looper argument is bound to the Looper of the constructing thread,
	 * so the poller and the moves it replays run on that thread.
	 */
	public Handler handlerdCron = new Handler(); // handler dequeue cron object
	
	// this is the runnable object dequueueCron, it's generally a runnable to be executed
	// this runnable will check the operationsQueue to execute operations if any
	public Runnable dequeueCronRunnable = null;
	
	/**
	 * Delayed replays of queued throws and passes are posted here. onPlayerLeftShowMessage reads
	 * hasMessages(0), which is true while any posted Runnable is pending, because such posts carry
	 * what 0.
	 */
	public Handler handlerdQueue = new Handler(); // handler dequeue caller object

	/**
	 * Mantiene l'ultimo messaggio inviato ad un giocatore
	 * Formato della map Map < ID GIOCATORE < ID MESSAGGIO, CORPO DEL MESSAGGIO > >
	 */
	private Map<String, Map<String, String>> lastMessageSent = new HashMap<>();

	/**
	 * Swap operations of automatic seats that arrive while a new hand's cards are still coming in.
	 * They are appended to operationsQueue once all four hands are in.
	 */
	LinkedList<String> operationsQueueTmp = new LinkedList<>();
	
	// true while the cards of a new hand are being received
	private boolean newTurnRuning = false;

	/**
	 * Counts accepted "I" hands. At four the game starts and the counter goes back to 0;
	 * resetAllGame also zeroes it.
	 */
	int playersCount = 0 ;	
	

	/**
	 * Maps a seat to the card of a swap taken from the queue. manageSwapOperation replays the
	 * first entry after a delay and then removes it.
	 */
	Map<Integer, String> playerCardSwap = new HashMap<>();
	
	/**
	 * Set only when this device deals a new game in startNewGame.
	 */
	public boolean newGameRunning = false;


	// send retries, by participant id
	Map<String, Integer> messageSentCount = new HashMap<>();

	/**
	 * Number of new-game countdown ticks after which the winner's time refund dialog is closed.
	 * With 7, it closes on the seventh tick, while 13 ticks are still left before the new game.
	 */
	private int winnerPopUpCountdown = NEW_GAME_WINNER_TIME_REFUND_N;
	
	/**
	 * True while the turn timer plays for me. throwCard ignores taps during that time, and
	 * throwAuto or the pass branch of chronometerFinished clears it.
	 */
	boolean throwingauto = false;

	
	/**
	 * Score delta per player index, from "F" messages: the player's finishing rank for the hand
	 * being scored; see setScore.
	 */
	private Map<Integer, Integer> turnIndexScores = new HashMap<>();
	
	/**
	 * Starting value of winnerPopUpCountdown, restored by resetNewGameLoadingCount.
	 */
	private static final int NEW_GAME_WINNER_TIME_REFUND_N = 7;

	/**
	 * Adds one ImageView per card of the player's hand, in map order. Left and right layouts get
	 * horizontal backs and the top layout vertical backs; only the last card gets a full-size
	 * back, the others are small strips. Any other layout, which is mine at the bottom, gets the
	 * face images. Each view is tagged with its map key, and other methods find cards by that tag.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void setLayoutCards(LinearLayout layout, Player player, int playerIndex, int[]rightHPos) {
		log.debug("[setLayoutCards] INIT");
		try {
			Map cardsM = player.getHand().getCardsM();
			LinearLayout.LayoutParams lp;
			int height;
			int width;
			int dimensionOffset;
			int[] fullDimensionOffset;
			int imgId;
			String imgName;
			int size = cardsM.size();
			log.debug("cards size: " + size);
			int imgIdx = 0;
			// Offsets from GamePlay, used only on small and extra-small screens.
			dimensionOffset = super.getDimensionOffset(false);
			fullDimensionOffset = super.getFullDimensionOffset(false);
			for (Iterator iterator = cardsM.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Card card = (Card) entry.getValue();
				// Only before any loser is known: the seat whose hand holds the card image "s03"
				// becomes first2StartIndex.
				if (lastLooserIndex < 0) {
					if (THREE_OF_SPADES_IMG_NAME.equals(card.getCardImg())) {
						this.first2StartIndex = playerIndex;
					}
				}
				ImageView imgView = new ImageView(activity);
				// The id is the digits of the seat argument followed by the card position. For
				// example, seat 2 and its twelfth card give 211.
				String viewId1 = "" + playerIndex + imgIdx;
				imgView.setId(Integer.valueOf(viewId1));
				imgIdx++;
				// The image level is the card's 1-based position, taken after the increment.
				imgView.setImageLevel(imgIdx);
				if (layout.getId() == leftLayout.getId() || layout.getId() == rightLayout.getId()) {
					// imgIdx has just been incremented, so this is true only for the last card.
					if (size == imgIdx) {
						imgName = Card.getBlueBackHorisImg();
					} else {
						imgName = Card.getBlueBackHorisSmallImg();
					}
					log.debug("imgName: " + imgName);
					imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
					log.debug("imgId: " + imgId);
					card.setImgId(imgId);
					imgView.setImageResource(imgId);
					if (smallThrown || extraSmallThrown) {
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (imgName.equals(Card.getBlueBackHorisImg())) {
							// Side layouts swap fullDimensionOffset: index 1 is the width and index 0
							// is the height. The top layout below uses them the other way round.
							lp.width = fullDimensionOffset[1];
							lp.height = fullDimensionOffset[0];
							lp.gravity = Gravity.CENTER_HORIZONTAL;
						} else {
							// Small backs keep only a strip, e.g. a dimensionOffset of 4 gives a
							// height of 8.
							height = smallDimension - dimensionOffset;
							lp.height = height;
						}
						imgView.setLayoutParams(lp);
					} else {
						// The negative margin pulls the side layout inward only when the back
						// scale is strictly between 0 and 100 percent.
						if (0 < relativeBackDimPercent && relativeBackDimPercent < 100 && othersLinearTMargin <= 0) {
							if (layout.getId() == leftLayout.getId()) {
								((LinearLayout.LayoutParams) layout
										.getLayoutParams()).leftMargin = othersLinearTMargin;
							} else {
								((LinearLayout.LayoutParams) layout
										.getLayoutParams()).rightMargin = othersLinearTMargin;
							}
						}
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

						int ww = imgView.getDrawable().getIntrinsicWidth();
						// On other screens each back is sized from its drawable's intrinsic size,
						// scaled through relativeBackDimPercent.
						width = Math.round(super.getRelDimensionFromPercent(ww, relativeBackDimPercent));
						lp.width = width;

						int wh = imgView.getDrawable().getIntrinsicHeight();
						height = Math.round(super.getRelDimensionFromPercent(wh, relativeBackDimPercent));
						lp.height = height;

						imgView.setLayoutParams(lp);
					}
				} else if (layout.getId() == topLayout.getId()) {
					if (size == imgIdx) {
						imgName = Card.getBlueBackVertImg();
					} else {
						imgName = Card.getBlueBackVertSmallImg();
					}
					log.debug("imgName: " + imgName);
					imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
					log.debug("imgId: " + imgId);
					card.setImgId(imgId);
					imgView.setImageResource(imgId);
					if (smallThrown || extraSmallThrown) {
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (imgName.equals(Card.getBlueBackVertImg())) {
							// On small screens the full top back is 4 px smaller each way than the
							// offset pair.
							lp.width = fullDimensionOffset[0] - 4;
							lp.height = fullDimensionOffset[1] - 4;
							lp.gravity = Gravity.CENTER_VERTICAL;
						} else {
							width = smallDimension - dimensionOffset;
							lp.width = width;
						}
						imgView.setLayoutParams(lp);
					} else {
						if (0 < relativeBackDimPercent && relativeBackDimPercent < 100 && othersLinearTMargin <= 0) {
							((LinearLayout.LayoutParams) layout
									.getLayoutParams()).topMargin = othersLinearTMargin;
						}
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

						int wh = imgView.getDrawable().getIntrinsicHeight();
						height = Math.round(super.getRelDimensionFromPercent(wh, relativeBackDimPercent));
						lp.height = height;

						int ww = imgView.getDrawable().getIntrinsicWidth();
						width = Math.round(super.getRelDimensionFromPercent(ww, relativeBackDimPercent));
						lp.width = width;

						imgView.setLayoutParams(lp);
					}
				} else {
					// The face image is named after the card. prepareHPos positions it, and
					// attachViewAnimations lets it be tapped and raised.
					imgName = card.getCardImg();
					log.debug("imgName: " + imgName);
					imgId = Utilities.getDrawable(activity.getApplicationContext(),
							imgName);
					log.debug("imgId: " + imgId);
					card.setImgId(imgId);
					imgView.setImageResource(imgId);
					rightHPos=super.prepareHPos(imgView,rightHPos,true);
					super.attachViewAnimations(imgView);
				}
				// The tag is the hand map key. playAutomatic compares tags with getCardImg, so the
				// two must match for an automatic seat to find its cards.
				imgView.setTag(entry.getKey());
				layout.addView(imgView);
			}
		} finally {
			log.debug("[setLayoutCards] END");
		}
	}

	/**
	 * Picks the cards an automatic player throws, based on the last cards in the center layout.
	 */
	public List<Card> prepareAutoCardsToThrow(
			FrameLayout centerLayout,
			Player playerToPlay, boolean isNewTurn, boolean isFirstHand,
			List<String> allCardsThrown, Map<String, Integer> centerCards) {
		// An empty result means pass: playAutomatic passes when it gets one, including when there
		// is no center layout.
		log.debug("[prepareAutoCardsToThrow] INIT with isNewTurn: "
				+ isNewTurn + " and isFirstHand: " + isFirstHand);
		log.debug("[prepareAutoCardsToThrow] allCardsThrown: "
				+ allCardsThrown);
		List<Card> cards2Throw = new ArrayList<Card>();
		try {
			if (null == centerLayout) {
				log.debug("[prepareAutoCardsToThrow] "
						+ "centerLayout null");
				return cards2Throw;
			}

			// The opening throw and a new lead both come from getNewTurnCards2Throw; only the
			// first flag differs.
			if (isFirstHand) {
				log.debug("[prepareAutoCardsToThrow] "
						+ "First hand of the game");
				cards2Throw = playerToPlay.getHand().getNewTurnCards2Throw(
						isFirstHand, allCardsThrown, centerCards);
				return cards2Throw;
			}else if (isNewTurn) {
				cards2Throw = playerToPlay.getHand().getNewTurnCards2Throw(
						false, allCardsThrown, centerCards);
				return cards2Throw;
			} else {
				// Otherwise the answer must beat the last thing in the center. A LinearLayout
				// there is a group throw, and all of its tags are matched. Any other view is a
				// single card, matched by its own tag.
				int count = centerLayout.getChildCount();
				View lastViewThrown = centerLayout.getChildAt(count
						- 1);
				if (lastViewThrown instanceof LinearLayout) {
					List<String> idsToThrow = new ArrayList<String>();
					for (int vi = 0; vi < ((LinearLayout) lastViewThrown)
							.getChildCount(); vi++) {
						View cardView = ((LinearLayout) lastViewThrown)
								.getChildAt(vi);
						String keyName = String.valueOf(cardView.getTag());
						idsToThrow.add(keyName);
					}
					cards2Throw = playerToPlay.getHand()
							.getCardsToThrow(idsToThrow, allCardsThrown,
									centerCards);
				} else {
					Card cardAuto = playerToPlay.getHand().getCardToThrow(
							String.valueOf(lastViewThrown.getTag()),
							allCardsThrown, centerCards);
					if (cardAuto != null) {
						cards2Throw.add(cardAuto);
					}
				}
				return cards2Throw;
			}
		} finally {
			log.debug("[prepareAutoCardsToThrow] END with: "
					+ cards2Throw);
		}
	}

	@Override
	protected void playNext(int index) {
		log.debug("[playNext] INIT with index: " + index);
		try {
			// Automatic seats that this device manages are played here at once. Automatic seats
			// managed by another device, and remote humans, are only highlighted and wait for
			// their messages.
			if (!game.getPlayers()[index].isHuman()&&isAutomaticPlayerManagedByMe(index)) {
				playNextAuto(index);
				return;
			}
			passBtn.setVisibility(View.INVISIBLE);

			activePlayerIndex=index;

			int newIndex;
			// rotate layout positions
			switch (myIndex) {
				case 0:
					if (index == 0) {
						newIndex = 3;
					} else if (activePlayerIndex == 1) {
						newIndex = 0;
					} else if (activePlayerIndex == 2) {
						newIndex = 1;
					} else if (activePlayerIndex == 3) {
						newIndex = 2;
					} else {
						newIndex = index;
					}
					break;
				case 1:
					if (activePlayerIndex == 0) {
						newIndex = 2;
					} else if (activePlayerIndex == 1) {
						newIndex = 3;
					} else if (activePlayerIndex == 2) {
						newIndex = 0;
					} else if (activePlayerIndex == 3) {
						newIndex = 1;
					} else {
						newIndex = index;
					}
					break;
				case 2:
					if (activePlayerIndex == 0) {
						newIndex = 1;
					} else if (activePlayerIndex == 1) {
						newIndex = 2;
					} else if (activePlayerIndex == 2) {
						newIndex = 3;
					} else if (activePlayerIndex == 3) {
						newIndex = 0;
					} else {
						newIndex = index;
					}
					break;
				case 3:
					if (activePlayerIndex == 0) {
						newIndex = 0;
					} else if (activePlayerIndex == 1) {
						newIndex = 1;
					} else if (activePlayerIndex == 2) {
						newIndex = 2;
					} else if (activePlayerIndex == 3) {
						newIndex = 3;
					} else {
						newIndex = index;
					}
					break;
				default:
					newIndex = index;
			}
			setActiveLayoutToPlay(newIndex);

			log.debug("[playNext] lastWinnerIndex"+lastWinnerIndex+"lastLooserIndex: "+lastLooserIndex);

			// The exchange runs only after a hand with a known winner and loser. A loser holding
			// both jokers keeps them, and only a message is shown.
			if(lastWinnerIndex>-1&&lastLooserIndex>-1){
				if(game.getPlayers()[lastLooserIndex].getHand().getCardsM().containsKey(Card.BLACK_JOLLY_CARD_IMG)
						&&game.getPlayers()[lastLooserIndex].getHand().getCardsM().containsKey(Card.RED_JOLLY_CARD_IMG)){

					if(swapingCards){
						showMsgLooserHas2Jokers();
						return;
					}

				}else if(swapingCards){
					changeCardsFirstLast();
					return;
				}
			}

			// Cards raised during the previous turn are put back before the next seat plays.
			if (animatedViews != null && !animatedViews.isEmpty()) {
				for (int ai = 0; ai < animatedViews.size(); ai++) {
					super.resetAnimation(animatedViews.get(ai), 0);
				}
				animatedViews.clear();
			}
			if (cardsClickAnimPosition != null) {
				cardsClickAnimPosition.clear();
			}

			if (activePlayerIndex == myIndex) {
				if (first2StartIndex != myIndex) {
					if (starterIndex != myIndex) {
						passBtn.setVisibility(View.VISIBLE);
					}
				}
			}
			log.debug("[playNext] lastThrownIndex: " + lastThrownIndex
					+ " activePlayerIndex: " + activePlayerIndex);
			if (myIndex == activePlayerIndex) {
				if (turnWinnersIndexes != null
						&& turnWinnersIndexes.contains(activePlayerIndex)) {
					changeBtn.setVisibility(View.INVISIBLE);
					if(lastThrownIndex == myIndex){
						lastThrownIndex = (activePlayerIndex != 3 ? activePlayerIndex + 1 : 0);
						isNewTurnNext = true;
					}
					super.passHand(null);
				}else{
					// Otherwise my turn starts, and GamePlay records its start for the time score.
					super.startTurnTimeScore();
				}
			}
		} catch (Exception e) {
			log.error("[playNext] ", e);
		} finally {
			log.debug("[playNext] END");
		}
	}

	/**
	 * Play path for an automatic seat that this device manages: no pass button, highlight at its
	 * screen position, then playAutomatic. setActiveLayoutToPlay starts no timer here because the
	 * seat isn't human.
	 */
	protected void playNextAuto(int index) {
		log.debug("[playNextAuto] INIT with index: " + index);
		try {
			passBtn.setVisibility(View.INVISIBLE);
			activePlayerIndex = index;
			int newIndex = determineLayoutIndex(index);
			setActiveLayoutToPlay(newIndex);
			playAutomatic(index);
		} catch (Exception e) {
			log.error("[playNextAuto] ", e);
		} finally {
			log.debug("[playNextAuto] END");
		}
	}

	/**
	 * Decides the move of the automatic seat previousIndex, which equals activePlayerIndex when
	 * called from playNextAuto. The swap phase comes first, then finished seats pass, then cards
	 * are chosen and thrown. The seat passes when nothing fits.
	 */
	private void playAutomatic(int previousIndex) {
		log.debug("[" + "playAutomatic" + "] " + "INIT" + " with index: " + previousIndex);
		
		try {
			log.debug("[" + "playAutomatic" + "] " + "lastWinnerIndex: " + lastWinnerIndex + " lastLooserIndex: " + lastLooserIndex);
			/* a previous hand has a winner and a looser */
			if(lastWinnerIndex > -1 && lastLooserIndex > -1) {
				Player looser = game.getPlayers()[lastLooserIndex];
				/* if looser player has two jokers and swaping cards is "true" then a
				 * "show msg" is going to be displayed */
				if(looser.getHand().getCardsM().containsKey(Card.BLACK_JOLLY_CARD_IMG) 
						&& looser.getHand().getCardsM().containsKey(Card.RED_JOLLY_CARD_IMG)) {
					if(swapingCards) {
						showMsgLooserHas2Jokers();
						return;
					}
					/* otherwise the cards are swapped automatically */
				} else {
					if(swapingCards) {
						changeCardsFirstLast();
						return;
					}
				}
			}
			/* reset animation for all animated view (cards selected) */
			if(animatedViews != null && !animatedViews.isEmpty()) {
				for(int j = 0; j < animatedViews.size(); j++) {
					View v = animatedViews.get(j);
					super.resetAnimation(v, 0);
				}
				animatedViews.clear();
			}
			/* reset selected cards animation */
			if(cardsClickAnimPosition != null) {
				cardsClickAnimPosition.clear();
			}
			if(previousIndex == myIndex
					&& first2StartIndex != myIndex) {
				if(!(starterIndex == myIndex)) {
					passBtn.setVisibility(View.VISIBLE);
				}
			}

			log.debug("[" + "playAutomatic" + "] " + "lastThrownIndex" + lastThrownIndex + "activePlayerIndex: " + activePlayerIndex);
			// True when everyone else passed and the turn came back to the seat that threw last.
			// For example, seat 2 threw and seats 3, 0 and 1 passed: seat 2 now leads a new turn.
			boolean firstThrow = lastThrownIndex == activePlayerIndex;
			/* case: the last thrower is active again but has already finished */
			if(firstThrow && turnWinnersIndexes != null 
					&& turnWinnersIndexes.contains(activePlayerIndex)) {
				// before passing hand the change cards button is made invisible if is displayed
				if(activePlayerIndex == myIndex && changeBtn.getVisibility()==View.VISIBLE) {
					changeBtn.setVisibility(View.INVISIBLE);
				}
				passHandAuto(null);
			} 
			else {
				/* case: the active player has already finished */
				if(turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)) {
					// before passing hand the change cards button is made invisible if is displayed
					if(activePlayerIndex == myIndex && changeBtn.getVisibility()==View.VISIBLE) {
						changeBtn.setVisibility(View.INVISIBLE);
					}
					// passing
					passHandAuto(null);
				} 
				// case: just normal case (playing)
				else {
					// numbers of other players cards
					Map<String,Integer> othersCardsNum = getOtherCardsNumber();
					// Refills the west, north and east counts for active seats 0 to 2 with the
					// same values that getOtherCardsNumber already set. Seat 3 keeps those values.
					if(previousIndex != myIndex) {
						switch(activePlayerIndex) {
							case 0:
								othersCardsNum.put(WEST_SIDE, (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
								othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
								othersCardsNum.put(EAST_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								break;
							case 1:
								othersCardsNum.put(WEST_SIDE, (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
								othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								othersCardsNum.put(EAST_SIDE, (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
								break;
							case 2:
								othersCardsNum.put(WEST_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
								othersCardsNum.put(EAST_SIDE, (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
								break;
						}
					}
					
					/* gather all active player's cards */
					LinearLayout ll = determineActualLayout(previousIndex);
					
					// Null only when the seat index has no screen position; the seat then passes.
					if(ll != null) {
						/** take the cards to throw **/
						final List<Card> cardsToThrow = 
								prepareAutoCardsToThrow(
										centerLayout, 
										game.getPlayers()[activePlayerIndex], 
										firstThrow || starterIndex == activePlayerIndex, 
										first2StartIndex == activePlayerIndex, 
										allCardsThrown, 
										othersCardsNum);
						
						log.debug("[" + "playAutomatic" + "] " + "cards to throw: " + cardsToThrow);
						
						/* search for a match */
						if(cardsToThrow != null && !cardsToThrow.isEmpty()) {
							log.debug("[" + "playAutomatic" + "] " + "picking cards to throw");
							// Each chosen card is matched by tag to a view of the seat's layout
							// and raised into animatedViews. Cards without a matching view are
							// skipped, and throwNoHumanAuto throws whatever was raised.
							for(Card card : cardsToThrow) {
								for(int j = 0; j < ll.getChildCount(); j++) {
									View inView = ll.getChildAt(j);
									if(String.valueOf(inView.getTag()).equals(card.getCardImg())) {
										if(animatedViews == null) {
											animatedViews = new ArrayList<View>();
										}
										animatedViews.add(inView);
										break;
									}
								}
							}
							throwNoHumanAuto();
						}
						/* nothing to throw: pass */
						else {
							log.debug("[" + "playAutomatic" + "] " + "none to throw");
							passHandAuto(null);
						}
					} 
					else {
						passHandAuto(null);
					}
				}
			}
		} 
		finally {
			log.debug("[" + "playAutomatic" + "] " + "END");
		}
	}

	/**
	 *  Counts the cards held by the players west, north and east of the
	 *  active player.
	 */
	private Map<String,Integer> getOtherCardsNumber() {
		log.debug("[" + "getOtherCardsNumber" + "] " + "INIT");
		
		try {
			Map<String,Integer> othersCardsNum = new HashMap<String,Integer>();
			othersCardsNum.put(WEST_SIDE, 0);
			othersCardsNum.put(NORTH_SIDE, 0);
			othersCardsNum.put(EAST_SIDE, 0);
			
			switch(activePlayerIndex) {
			case 0:
				othersCardsNum.put(WEST_SIDE, (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
				othersCardsNum.put(EAST_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				break;
			case 1:
				othersCardsNum.put(WEST_SIDE, (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
				othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				othersCardsNum.put(EAST_SIDE, (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				break;
			case 2:
				othersCardsNum.put(WEST_SIDE, (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				othersCardsNum.put(EAST_SIDE, (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				break;
			case 3:
				othersCardsNum.put(WEST_SIDE, (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				othersCardsNum.put(NORTH_SIDE, (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				othersCardsNum.put(EAST_SIDE, (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
				break;
			}
			return othersCardsNum;
		} finally {
			log.debug("[" + "getOtherCardsNumber" + "] " + "END");
		}
	}

	@Override
	protected void nextPlayer() {
		log.debug("[" + "nextPlayer" + "] " + "INIT");
		
		try {
			/* all players have finished the hand */
			if(turnWinnersIndexes != null && turnWinnersIndexes.size() == 4) {
				log.debug("[" + "nextPlayer" + "] " + "Game over. setting points and new game. Players position: " + turnWinnersIndexes);
				
				// No turn is running any more, so the timer is stopped and every chronometer frame
				// is hidden.
				stopChronometer();
				
				/* remember the winner and the looser of this hand */
				lastWinnerIndex = turnWinnersIndexes.get(0);
				// The first finisher is the winner and the last is the loser. They exchange cards
				// in the next hand, and the loser's device deals it.
				lastLooserIndex = turnWinnersIndexes.get(turnWinnersIndexes.size()-1);
				
				/* displays the new card button for a new hand and points obtained from last hand */
				if(endHandLayout != null) {
					log.debug("[" + "nextPlayer" + "] " + "endHandLayout is not null");
					/* make sure not buttons are available */
					changeBtn.setVisibility(View.INVISIBLE);
					passBtn.setVisibility(View.INVISIBLE);
					
					// Screen position 3 is my own bottom seat. Its name, count and highlight are
					// hidden behind the points panel.
					playerNamesTxtV[3].setVisibility(View.INVISIBLE);
					player_cardsText[3].setVisibility(View.INVISIBLE);
					((LinearLayout)playerNamesTxtV[3].getParent()).setBackground(null);
					
					// put the endHandLayout
					centerLayout.removeAllViews();
					log.debug("[" + "nextPlayer" + "] " + "centerLayout adding endHandLayout");
					centerLayout.addView(endHandLayout);
					
					/* players in finishing order get 3 (first), 2 (second),
					 * 1 (third) and 0 (last) points */
					Player p0 = game.getPlayers()[turnWinnersIndexes.get(0)];
					Player p1 = game.getPlayers()[turnWinnersIndexes.get(1)];
					Player p2 = game.getPlayers()[turnWinnersIndexes.get(2)];
					Player p3 = game.getPlayers()[turnWinnersIndexes.get(3)];
					p0.setPoints(p0.getPoints() + FIRST_POINTS);
					p1.setPoints(p1.getPoints() + SECOND_POINTS);
					p2.setPoints(p2.getPoints() + THIRD_POINTS);
					p3.setPoints(p3.getPoints() + FOURTH_POINTS);
					
					// GamePlay decides here whether the total points end the game.
					if(super.someoneWins()) {
						/* send my score now (better than doing it when quitting point layout)*/
						sendPointsToLeaderboard();
						
						myHighScore.setText(String.valueOf(totScore));
						isNewGame = true;
						pointsTitle.setVisibility(View.GONE);
						gameOverLabel.setVisibility(View.VISIBLE);
						/* showing the quit game button */
						quitGameBtnMltp.setVisibility(View.VISIBLE);
						/* changing "new hand" with "new game" string on the button */
						newGameLabel.setVisibility(View.VISIBLE);
						startnewHandBtn.setText(activity.getString(R.string.btn_start_new_game_text));
						
						/* get players ordered by points descendent */
						Player[] ps = new Player[4];
						// Sorting a fresh array leaves the seat order of game.getPlayers()
						// untouched.
						for(int k = 0; k < 4; k++) {
							ps[k] = game.getPlayers()[k];
						}
						super.orderPlayersByPoints(ps);
						
						/* achievements */
						// unlock regular player
						Utilities.incrementAchievement(
								activity, mGoogleApiClient, R.string.achievement_regular_player, 1);
						// unlock game king
						if(super.amITheWinner(ps[0])) {
							// The game king achievement needs me to be first overall, first in
							// this hand, and alwaysFirst to still be set.
							if(alwaysFirst && super.amITheWinner(p0)) {
								Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_game_king);
							}
							((MultiplRealTimeActivity)activity).mBillUtil.restoreWinnerTime();
						}
						// unlock last place
						if(super.amITheLooser(p3)) {
							Utilities.unlockAchievement(activity, mGoogleApiClient, 
									R.string.achievement_last_place);
						}
						
						// Rows follow total points. Each row's hand points are found by name among
						// the finishers p0 to p3; if two names are equal, the earlier finisher's
						// points are used.
						for(int i = 0; i < 4; i++) {
							Player tmp = ps[i];
							switch(i) {
							case 0:
								setProfileImageFromUri(tmp, pointsProfileImage0);
								player_name_points0.setText(tmp.getName());
								totPoints0.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points0.setText(String.valueOf(FIRST_POINTS));
								} else if(tmp.getName().equals(p1.getName())) {
									points0.setText(String.valueOf(SECOND_POINTS));
								} else if(tmp.getName().equals(p2.getName())) {
									points0.setText(String.valueOf(THIRD_POINTS));
								} else if(tmp.getName().equals(p3.getName())) {
									points0.setText(String.valueOf(FOURTH_POINTS));
								}
								break;
							case 1:
								setProfileImageFromUri(tmp, pointsProfileImage1);
								player_name_points1.setText(tmp.getName());
								totPoints1.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points1.setText(String.valueOf(FIRST_POINTS));
								} else if(tmp.getName().equals(p1.getName())) {
									points1.setText(String.valueOf(SECOND_POINTS));
								} else if(tmp.getName().equals(p2.getName())) {
									points1.setText(String.valueOf(THIRD_POINTS));
								} else if(tmp.getName().equals(p3.getName())) {
									points1.setText(String.valueOf(FOURTH_POINTS));
								}
								break;
							case 2:
								setProfileImageFromUri(tmp, pointsProfileImage2);
								player_name_points2.setText(tmp.getName());
								totPoints2.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points2.setText(String.valueOf(FIRST_POINTS));
								} else if(tmp.getName().equals(p1.getName())) {
									points2.setText(String.valueOf(SECOND_POINTS));
								} else if(tmp.getName().equals(p2.getName())) {
									points2.setText(String.valueOf(THIRD_POINTS));
								} else if(tmp.getName().equals(p3.getName())) {
									points2.setText(String.valueOf(FOURTH_POINTS));
								}
								break;
							case 3:
								setProfileImageFromUri(tmp, pointsProfileImage3);
								player_name_points3.setText(tmp.getName());
								totPoints3.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points3.setText(String.valueOf(FIRST_POINTS));
								} else if(tmp.getName().equals(p1.getName())) {
									points3.setText(String.valueOf(SECOND_POINTS));
								} else if(tmp.getName().equals(p2.getName())) {
									points3.setText(String.valueOf(THIRD_POINTS));
								} else if(tmp.getName().equals(p3.getName())) {
									points3.setText(String.valueOf(FOURTH_POINTS));
								}
								break;
							}
						}
						
						/* add one game to games count */
						countAndStartNewGame();
					} else {
						// displaying points by finishing position
						myHighScore.setText(String.valueOf(totScore));
						// Not the end of the game, so rows follow finishing order and the
						// hand-point column is always first to fourth.
						points0.setText(String.valueOf(FIRST_POINTS));
						points1.setText(String.valueOf(SECOND_POINTS));
						points2.setText(String.valueOf(THIRD_POINTS));
						points3.setText(String.valueOf(FOURTH_POINTS));
						
						for(int k = 0; k < 4; k++) {
							Player tmpHP = null;
							
							switch(k) {
								case 0:
									tmpHP = p0;
									setProfileImageFromUri(tmpHP, pointsProfileImage0);
									player_name_points0.setText(tmpHP.getName());
									totPoints0.setText(String.valueOf(tmpHP.getPoints()));
									break;
								case 1:
									tmpHP = p1;
									setProfileImageFromUri(tmpHP, pointsProfileImage1);
									player_name_points1.setText(tmpHP.getName());
									totPoints1.setText(String.valueOf(tmpHP.getPoints()));
									break;
								case 2:
									tmpHP = p2;
									setProfileImageFromUri(tmpHP, pointsProfileImage2);
									player_name_points2.setText(tmpHP.getName());
									totPoints2.setText(String.valueOf(tmpHP.getPoints()));
									break;
								case 3:
									tmpHP = p3;
									setProfileImageFromUri(tmpHP, pointsProfileImage3);
									player_name_points3.setText(tmpHP.getName());
									totPoints3.setText(String.valueOf(tmpHP.getPoints()));
									break;
							}
						}
						
						/* track whether I have won every hand */
						if(!super.amITheWinner(p0)) {
							// A single hand not won is enough to lose the chance of the game king
							// achievement.
							alwaysFirst = false;
						}
						
						// Starts the 10 s countdown that leads to startNewHand.
						countAndStartNewHand();
					}
					// displaying the end hand layout
					endHandLayout.setVisibility(View.VISIBLE);
				}
				
			} else if(turnWinnersIndexes != null && turnWinnersIndexes.size() == 3) {
				/* find the only player that hasn't finished yet */
				int loserPlayer = -1;
				// With three finishers exactly one seat is left: the first index not in the list.
				for(int i = 0; i < 4; i++) {
					if(turnWinnersIndexes.contains(i)) {
						continue;
					} else {
						loserPlayer = i;
						break;
					}
				}
				// My score is added once, from my finishing position in this hand.
				if(!totScoreUpdated) {
					super.updateTotScore(turnWinnersIndexes.indexOf(myIndex));
				}
				// Throwing everything empties that seat's hand, so doThrowCard adds it as the
				// fourth finisher, and the delayed nextPlayer call then reaches the scoring
				// branch.
				throwAllCards(loserPlayer);
			}
			else {
				/* I have already finished: hide the change button and add my score */
				if(activePlayerIndex == myIndex && turnWinnersIndexes != null
						&& turnWinnersIndexes.contains(activePlayerIndex)) {
					if(changeBtn.getVisibility()==View.VISIBLE) {
						changeBtn.setVisibility(View.INVISIBLE);
					}
					/* add points */
					if(!this.totScoreUpdated) {
						super.updateTotScore(turnWinnersIndexes.indexOf(myIndex));
					}
				}
				/* pass the turn to the next player */
				playNext(activePlayerIndex == game.getPlayers().length-1 ? 0 : activePlayerIndex + 1);
			}
		} catch (Exception ex) {
			log.error("[" + "nextPlayer" + "] ", ex);
		} finally {
			log.debug("[" + "nextPlayer" + "] " + "END");
		}
	}

	/**
	 * Only this device's own list is read, so an automatic seat managed by another device gives
	 * false.
	 */
	private boolean isAutomaticPlayerManagedByMe(int playerIndex) {
		log.debug("[isAutomaticPlayerManagedByMe] " + "INIT with nextPlayerIndex: " + playerIndex);
		boolean result = false;
		
		try {
			if (!autoPlayersManagersMap.isEmpty() && autoPlayersManagersMap.get(myIndex) != null 
					&& autoPlayersManagersMap.get(myIndex).contains(playerIndex)) {
				
				result = true;
			}
		} finally {
			log.debug("[isAutomaticPlayerManagedByMe] " + "END with result: " + result);
		}
		
		return result;
	}

		@Override
		protected void changeCardsFirstLast() {
			
			log.debug("[changeCardsFirstLast] " + "INIT");
			
			try {
				if (actPassText != null) {
					actPassText.setVisibility(View.INVISIBLE);
				}
				
				winnerPlayer = game.getPlayers()[lastWinnerIndex];
				looserPlayer = game.getPlayers()[lastLooserIndex];
				winnerPlName.setText(winnerPlayer.getName());
				looserPlName.setText(looserPlayer.getName());
				
				// The layouts are resolved by seat at each exchange, because the mapping depends
				// on myIndex.
				winnerLayout = determineActualLayout(lastWinnerIndex);
				looserLayout = determineActualLayout(lastLooserIndex);				
				centerLayout.addView(changeCardsLayout);
				looserPlHas2JokersMsg.setVisibility(View.GONE);
				changeCardsPlCards.setVisibility(View.VISIBLE);
				changeCardsLayout.setVisibility(View.VISIBLE);
				
				if (lastLooserIndex==myIndex) 
				{
					// My bottom layout shows face cards, so only the left margin of the card that
					// becomes first needs resetting.
					View cardView = looserLayout.getChildAt(0);
					
					View secondCard = looserLayout.getChildAt(1);
					LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondCard.getLayoutParams();
					secondParams.leftMargin = 0;
					secondCard.setLayoutParams(secondParams);
					
					looserLayout.removeView(cardView);
					
					looserPlayer.removeCard(String.valueOf(cardView.getTag()));
					int index = determineLayoutIndex(lastLooserIndex);
					player_cardsText[index].setText("("+looserPlayer.getHand().getCardsM().size() + ")");
					
					ImageView img = new ImageView (MultiPlayerGamePlay.this.activity);
					
					img.setTag(cardView.getTag());
					img.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(cardView.getTag())));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Fixed sizes in px on small and extra-small screens, relativeCardDim
					// otherwise. The same three-way sizing is used for every card put into an
					// exchange slot.
					if (MultiPlayerGamePlay.this.smallThrown) {
						params.width = 47;
						params.height = 71;
					} else if (MultiPlayerGamePlay.this.extraSmallThrown) {
						params.width = 43;
						params.height = 67;
					} else {
						params.width = relativeCardDim[0];
						params.height = relativeCardDim[1];
					}
					
					img.setLayoutParams(params);
					
					looserCardToCh.addView(img);
					// Sent with my own seat, so the other devices replay it into the loser slot.
					sendRealiableMsgToPlayers(SWAP_CARD_FIRST_LAST, myIndex, mMyId, String.valueOf(img.getTag()), null);
							
							// The winner's card may already be in its slot from a "W" replay. The
							// exchange is scheduled only when both slots are filled.
							if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
								
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										
										doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
										
									}
								}, CHANGE_CARDS_TIME_FASTER_ELAPSE);
							}
				}
				else if (!looserPlayer.isHuman() && isAutomaticPlayerManagedByMe(lastLooserIndex)) {
					
					// Automatic seats give their last card in layout order.
					View cardView = looserLayout.getChildAt(looserLayout.getChildCount()-1);
					int cardIndex = looserLayout.indexOfChild(cardView);

					int index = determineLayoutIndex(lastLooserIndex);
					
				    // The removed card is the last child, so the card before it gets the full-size
				    // back that setLayoutCards gives only to the last card.
				    if (cardIndex == looserLayout.getChildCount()-1) {
				    	
				    	// the card before the removed last one turns into the new last card
				    	View nextCard = looserLayout.getChildAt(cardIndex-1);
				    	
				    	// Screen positions 0 and 2 hold horizontal backs and 1 holds vertical
				    	// ones. Position 3 is mine and shows faces.
				    	switch (index) 
	    				{
	    				case 0:
	    				case 2:
	    					
		    				((ImageView)nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),Card.getBlueBackHorisImg()));
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
							if (MultiPlayerGamePlay.this.smallThrown || MultiPlayerGamePlay.this.extraSmallThrown) {
								int[] cardParams = getFullDimensionOffset(false);
									params.width =  cardParams[1];
									params.height = cardParams[0];
								params.gravity = Gravity.CENTER_HORIZONTAL;
								
							} 	
							nextCard.setLayoutParams(params);
							
	    					break;

	    				case 1:
	    				
	    					((ImageView)nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),Card.getBlueBackVertImg()));
							params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
							if (MultiPlayerGamePlay.this.smallThrown || MultiPlayerGamePlay.this.extraSmallThrown) {
								int[] cardParams = getFullDimensionOffset(false);
									params.width =  cardParams[0];
									params.height = cardParams[1];
								params.gravity = Gravity.CENTER_VERTICAL;
							} 
							nextCard.setLayoutParams(params);
	    					
	    					break;
	    				
	    				}
				    	
				    }					
					
					// The view leaves the seat layout and the card leaves the hand before a new
					// face-up view is made for the slot.
					looserLayout.removeView(cardView);
					
					looserPlayer.removeCard(String.valueOf(cardView.getTag()));
					
					player_cardsText[index].setText("("+looserPlayer.getHand().getCardsM().size() + ")");
					
					ImageView img = new ImageView (MultiPlayerGamePlay.this.activity);
					
					img.setTag(cardView.getTag());
					img.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(cardView.getTag())));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (MultiPlayerGamePlay.this.smallThrown) {
						params.width = 47;
						params.height = 71;
					} else if (MultiPlayerGamePlay.this.extraSmallThrown) {
						params.width = 43;
						params.height = 67;
					} else {
						params.width = relativeCardDim[0];
						params.height = relativeCardDim[1];
					}
					
					img.setLayoutParams(params);
					
					looserCardToCh.addView(img);
					// Sent with the loser's seat but my sender id, since this device plays that
					// seat.
					sendRealiableMsgToPlayers(SWAP_CARD_FIRST_LAST, lastLooserIndex, mMyId, String.valueOf(img.getTag()), null);
							
							if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
								
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										
										doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
										
									}
								}, CHANGE_CARDS_TIME_FASTER_ELAPSE);
							}
				
				}						
				
				int index = determineLayoutIndex(lastWinnerIndex);
				
				// Only an automatic winner managed by me gives its card here. A human winner is
				// handled in the last branch.
				if (winnerLayout != null && lastWinnerIndex!=myIndex && !winnerPlayer.isHuman() &&
						isAutomaticPlayerManagedByMe(lastWinnerIndex)) 
		    	{
		    		setActiveLayoutToPlay(index);
		    		
			    	changingCardsHumanMsg.setVisibility(View.GONE);
			    	changingCardsMsg.setVisibility(View.VISIBLE);
		    		
		    		View cardView = null;
		    		for (int i=0; i<winnerLayout.getChildCount(); i++)
		    		{
		    			View tempCardView = winnerLayout.getChildAt(i);
		    			
		    			// stop at the first card above 10, otherwise take the first card outside a scale or quad
		    			if (10 < Utilities.getCardNFromName(String.valueOf(tempCardView.getTag()),false)) {
			    			break;
		    			}
		    			if (!winnerPlayer.getHand().scaleOrQuadContainCardName(String.valueOf(tempCardView.getTag()))) {
		    				cardView = tempCardView;
			    			break;
		    			}
		    		}
		    		// If a card above 10 comes before any free card, or none is free, the winner
		    		// gives its first card.
		    		if (cardView == null) {
		    			cardView = winnerLayout.getChildAt(0);
		    		}
		    		int cardIndex = winnerLayout.indexOfChild(cardView);
					
				    // The same back-image handover as for the loser.
				    if (cardIndex == winnerLayout.getChildCount()-1) {
				    	
				    	// the card before the removed last one turns into the new last card
				    	View nextCard = winnerLayout.getChildAt(cardIndex-1);
				    	
				    	switch (index) 
	    				{
	    				case 0:
	    				case 2:
	    					
		    				((ImageView)nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),Card.getBlueBackHorisImg()));
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
							if (MultiPlayerGamePlay.this.smallThrown || MultiPlayerGamePlay.this.extraSmallThrown) {
								int[] cardParams = getFullDimensionOffset(false);
									params.width =  cardParams[1];
									params.height = cardParams[0];
								params.gravity = Gravity.CENTER_HORIZONTAL;
								
							} 
							nextCard.setLayoutParams(params);
							
	    					break;

	    				case 1:
	    				
	    					((ImageView)nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),Card.getBlueBackVertImg()));
							params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
							if (MultiPlayerGamePlay.this.smallThrown || MultiPlayerGamePlay.this.extraSmallThrown) {
								int[] cardParams = getFullDimensionOffset(false);
									params.width =  cardParams[0];
									params.height = cardParams[1];
								params.gravity = Gravity.CENTER_VERTICAL;
							} 
							nextCard.setLayoutParams(params);
	    					
	    					break;
	    				
	    				}
				    	
				    }					
					
					// The chosen card leaves both the layout and the winner's hand before its
					// face-up copy goes into the winner slot.
					winnerLayout.removeView(cardView);		    		
		    		winnerPlayer.removeCard(String.valueOf(cardView.getTag()));
		    		
		    		player_cardsText[index].setText("("+winnerPlayer.getHand().getCardsM().size() + ")");
		    		
		    		ImageView img = new ImageView (MultiPlayerGamePlay.this.activity);
					
					img.setTag(cardView.getTag());
					img.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(cardView.getTag())));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					if (MultiPlayerGamePlay.this.smallThrown) {
						params.width = 47;
						params.height = 71;
					} else if (MultiPlayerGamePlay.this.extraSmallThrown) {
						params.width = 43;
						params.height = 67;
					} else {
						params.width = relativeCardDim[0];
						params.height = relativeCardDim[1];
					}						
					
					img.setLayoutParams(params);
					
					winnerCardToCh.addView(img);
					// Sent with the winner's seat and my id, so the other devices replay it into
					// the winner slot.
					sendRealiableMsgToPlayers(SWAP_CARD_FIRST_LAST, lastWinnerIndex, mMyId, String.valueOf(img.getTag()), null);
						
						if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
						
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									
									doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
									
								}
							}, CHANGE_CARDS_TIME_FASTER_ELAPSE);
						}
		    	} else {
		    		
		    		setActiveLayoutToPlay(index);
		    		activePlayerIndex = lastWinnerIndex;
		    		
		    		if (lastWinnerIndex==myIndex) {
		    			prepareHuman4ChangeCard();
		    		}
		    		
		    	}
				
			} finally {
				log.debug("[changeCardsFirstLast] " + "END");
			}
		}

		@Override
		protected void prepareHuman4ChangeCard()
		{
			log.debug("[prepareHuman4ChangeCard] " + "INIT");
			
			try {
				// Marks that my choice of card to give is pending; swapCardAuto keeps my raised
				// card while this is set.
				humanSwapingCard=true;
				
				activePlayerIndex = myIndex;
				setActiveLayoutToPlay(determineLayoutIndex(myIndex));
			}
			finally {
				log.debug("[prepareHuman4ChangeCard] " + "END");
			}
			
		}

		@Override
		public void changeCardWithLast (View view) {
			log.debug("[changeCardWithLast] " + "INIT");
			try {
				// Gives the first raised card. A card above 10 is refused, and the method returns
				// with the selection kept.
				if (animatedViews != null && !animatedViews.isEmpty()) {				
							
					View cardView = animatedViews.get(0);
					
		            int cardN = Utilities.getCardNFromName(String.valueOf(cardView.getTag()),true);
		            if(cardN>10)
		            {
		            	return;
		            }
		            
		            // Resolved here if changeCardsFirstLast hasn't set it yet on this device.
		            if (winnerLayout==null) winnerLayout = determineActualLayout(lastWinnerIndex);
					
					// The button is hidden before the card moves, so a second tap can't give
					// another card.
					throwCard2ChangeBtn.setVisibility(View.GONE);
					humanSwapingCard = false;
					//remove selected card and set it to center layout
					winnerLayout.removeView(cardView);
					winnerPlayer.removeCard(String.valueOf(cardView.getTag()));
					int index = determineLayoutIndex(lastWinnerIndex);
					player_cardsText[index].setText("("+winnerPlayer.getHand().getCardsM().size() + ")");
					
					ImageView img = new ImageView (MultiPlayerGamePlay.this.activity);
					
					img.setTag(cardView.getTag());
					img.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(cardView.getTag())));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (MultiPlayerGamePlay.this.smallThrown) {
						params.width = 47;
						params.height = 71;
					} else if (MultiPlayerGamePlay.this.extraSmallThrown) {
						params.width = 43;
						params.height = 67;
					} else {
						params.width = relativeCardDim[0];
						params.height = relativeCardDim[1];
					}						
					
					img.setLayoutParams(params);
					
					winnerCardToCh.addView(img);	
			 		animatedViews.clear();
			 		// Sent with my seat so the other devices replay it into the winner slot.
			 		sendRealiableMsgToPlayers(SWAP_CARD_FIRST_LAST, myIndex, mMyId, String.valueOf(img.getTag()), null);
			 		
					// The loser's card may not have arrived yet. In that case the swapCardAuto
					// replay of the loser's "W" schedules the exchange instead.
					if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
						
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								
								doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
								
							}
						}, CHANGE_CARDS_TIME_FASTER_ELAPSE);
					}		 		
			 		
				}
				
			} finally {
				log.debug("[changeCardWithLast] " + "END");
			}


		}

		@Override
		protected void doChangeCardsFirstLast(LinearLayout winnerLayout, LinearLayout looserLayout,
				LinearLayout winnerCardToCh, LinearLayout looserCardToCh) {
			log.debug("[doChangeCardsFirstLast] " + "INIT");
			try {
				// Pauses the dequeue poller until postChangeCardsFirstLast finishes.
				doingSwapCards = true;
				
				View winnerView = winnerCardToCh.getChildAt(0);
				View looserView = looserCardToCh.getChildAt(0);
				
				// Each slot's view is moved to the other slot, so the winner slot now shows the
				// loser's card and the other way round.
				winnerCardToCh.removeAllViews();
				looserCardToCh.removeAllViews();
				
				winnerCardToCh.addView(looserView);
				looserCardToCh.addView(winnerView);
				
				// The swapped cards stay on show for CHANGE_CARDS_TIME_ELAPSE before the hands are
				// changed.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						postChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
						
					}
				}, CHANGE_CARDS_TIME_ELAPSE);
				
			} finally {
				log.debug("[doChangeCardsFirstLast] " + "END");
			}
		}

		@Override
		protected void postChangeCardsFirstLast(LinearLayout winnerLayout, LinearLayout looserLayout,
				LinearLayout winnerCardToCh, LinearLayout looserCardToCh) {
			
			log.debug("[postChangeCardsFirstLast] " + "INIT");
			try {
				
				View winnerView = winnerCardToCh.getChildAt(0);
				View looserView = looserCardToCh.getChildAt(0);
				
				// Both slots are needed; with either one empty, nothing changes.
				if (winnerView == null || looserView == null) {
					log.warn("[postChangeCardsFirstLast] " + "winnerView or looserView null. winnerView: " + winnerView + " | looserView: " + looserView);
					return;
				}
				
				// The winner slot now holds the loser's card, which goes into the winner's hand.
				// The loser gets the winner's card below.
				Card winncard = new Card(String.valueOf(winnerView.getTag())); 
				
				log.debug("[postChangeCardsFirstLast] " + "winnerPlayer: " + winnerPlayer);
				log.debug("[postChangeCardsFirstLast] " + "winnerView: " + winnerView);
				log.debug("[postChangeCardsFirstLast] " + "card: " + winncard);		
				winnerPlayer.putCard2Map(winncard);
	            // Hands are re-sorted after the new card is added, and the sorted map replaces the
	            // hand.
	            LinkedHashMap<String, Card> map = game.sortPlayerCards(winnerPlayer);
	            winnerPlayer.getHand().setCardsM(map);
	            Card loocard = new Card (String.valueOf(looserView.getTag()));
				looserPlayer.putCard2Map(loocard);				
	            game.sortPlayerCards(looserPlayer);
				map = game.sortPlayerCards(looserPlayer);
		        looserPlayer.getHand().setCardsM(map);		        
		        int index = determineLayoutIndex(lastWinnerIndex);
		        player_cardsText[index].setText("("+winnerPlayer.getHand().getCardsM().size() + ")");
		        int looserIndex = determineLayoutIndex(lastLooserIndex);
		        player_cardsText[looserIndex].setText("("+looserPlayer.getHand().getCardsM().size() + ")");
		        winnerCardToCh.removeAllViews();
		        looserCardToCh.removeAllViews();
		        
		        // Both layouts are rebuilt from the sorted hands instead of moving single views.
		        winnerLayout.removeAllViews();
		        looserLayout.removeAllViews();
				
		        int[] cardParameters = new int[]{0, 0};
				// The screen position is passed as the index argument, so the view ids use it. The
				// opening-card check inside is skipped because a loser is known.
				setLayoutCards(winnerLayout, winnerPlayer, index, cardParameters);
				cardParameters = new int[]{0, 0};
				setLayoutCards(looserLayout, looserPlayer, looserIndex, cardParameters);										
				
				// The poller may continue; flags and center are reset before play resumes.
				doingSwapCards = false;			
				
				//reset
		        swapingCards=false;
			    humanSwapingCard=false;
			    
			    clearCenterLayout();
			    
			    // Play resumes with the holder of the opening card if there is one, otherwise with
			    // the starter.
			    playNext(first2StartIndex>-1 ? first2StartIndex : starterIndex);
			}
			finally {
				log.debug("[postChangeCardsFirstLast] " + "END");
			}
		}

    private void swapCardAuto(String playerCard, final int playerIndex) {

        log.debug("[swapCardAuto] INIT with playerCard: " + playerCard + " playerIndex: " + playerIndex);
        // animatedViews is borrowed here: a card the winner has already raised to give stays raised.
        List<View> winnerPick = humanSwapingCard && animatedViews != null ? new ArrayList<View>(animatedViews) : null;
        try {

            if (animatedViews != null) {
                animatedViews.clear();
            }
            // Fills animatedViews with the view tagged with that card. If nothing is found, for
            // instance because the card has already left the layout, the call ends.
            prepareAutoCards2Throw(playerCard, playerIndex);

            if (animatedViews == null || animatedViews.isEmpty()) {
                return;
            }

            // now get these animatedViews and swap them from old places to another
            winnerLayout = determineActualLayout(lastWinnerIndex);
            looserLayout = determineActualLayout(lastLooserIndex);

            // The screen position is used for the card count text and the back images.
            int layoutIndex = determineLayoutIndex(playerIndex);

            if (playerIndex == lastWinnerIndex) { // winner
                log.debug("[swapCardAuto] " + "Winner player's card");

                // there should be only one animatedView
                final View playerCardV = animatedViews.get(0);
                int basicCardIndex = winnerLayout.indexOfChild(playerCardV);
                changingCardsHumanMsg.setVisibility(View.GONE);
                changingCardsMsg.setVisibility(View.VISIBLE);
                // If the given card was the last child, the card before it becomes last and gets
                // the full-size back.
                if (basicCardIndex == winnerLayout.getChildCount() - 1) {
                    View nextCard = winnerLayout.getChildAt(basicCardIndex - 1);

                    switch (layoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));

                            LinearLayout.LayoutParams horisParams = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFullDimensionOffset(false);
                                horisParams.width = imgDim[1];
                                horisParams.height = imgDim[0];
                                horisParams.gravity = Gravity.CENTER_HORIZONTAL;
                            }

                            nextCard.setLayoutParams(horisParams);
                            break;
                        case 1:
                            ((ImageView) nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));

                            LinearLayout.LayoutParams vertParams = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFullDimensionOffset(false);
                                vertParams.width = imgDim[0];
                                vertParams.height = imgDim[1];
                                vertParams.gravity = Gravity.CENTER_VERTICAL;
                            }

                            nextCard.setLayoutParams(vertParams);
                            break;
                    }
                }
                // The card leaves the layout and the seat's hand before its face-up copy goes into
                // the winner slot.
                winnerLayout.removeView(playerCardV);
                game.getPlayers()[playerIndex].removeCard(String.valueOf(playerCardV.getTag()));
                player_cardsText[layoutIndex].setText("(" + winnerPlayer.getHand().getCardsM().size() + ")");

                ImageView imgP = new ImageView(activity);
                imgP.setTag(playerCardV.getTag());
                int resId = Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(playerCardV.getTag()));
                imgP.setImageResource(resId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (smallThrown) {
                    params.width = 47;
                    params.height = 71;
                } else if (extraSmallThrown) {
                    params.width = 43;
                    params.height = 67;
                } else {
                    params.width = relativeCardDim[0];
                    params.height = relativeCardDim[1];
                }

                imgP.setLayoutParams(params);
                winnerCardToCh.addView(imgP);

                // This exchange waits CHANGE_CARDS_TIME_ELAPSE instead of the faster delay used by
                // the local paths.
                if (winnerCardToCh.getChildCount() > 0 && looserCardToCh.getChildCount() > 0) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
                        }
                    }, CHANGE_CARDS_TIME_ELAPSE);
                }

                // When the winner seat is mine, my own choice is requested after the replay.
                if (lastWinnerIndex == myIndex) {
                    log.debug("[swapCardAuto] " + "I'm the winner. Preparing to change my card");
                    changingCardsMsg.setVisibility(View.GONE);
                    changingCardsHumanMsg.setVisibility(View.VISIBLE);
                    prepareHuman4ChangeCard();
                }

            } else if (playerIndex == lastLooserIndex) { // looser
                log.debug("[swapCardAuto] " + "Looser player's card");

                // there should be only one animatedView
                final View playerCardV = animatedViews.get(0);

                int basicCardIndex = looserLayout.indexOfChild(playerCardV);

                // The back handover is done only for a human loser.
                if (basicCardIndex == looserLayout.getChildCount() - 1 && game.getPlayers()[playerIndex].isHuman()) {
                    View nextCard = looserLayout.getChildAt(basicCardIndex - 1);

                    switch (layoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));

                            LinearLayout.LayoutParams horisParams = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFullDimensionOffset(false);
                                horisParams.width = imgDim[1];
                                horisParams.height = imgDim[0];
                                horisParams.gravity = Gravity.CENTER_HORIZONTAL;
                            }

                            nextCard.setLayoutParams(horisParams);
                            break;
                        case 1:
                            ((ImageView) nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));

                            LinearLayout.LayoutParams vertParams = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFullDimensionOffset(false);
                                vertParams.width = imgDim[0];
                                vertParams.height = imgDim[1];
                                vertParams.gravity = Gravity.CENTER_VERTICAL;
                            }

                            nextCard.setLayoutParams(vertParams);
                            break;
                    }
                }
                // The loser's card leaves the layout and the hand, then its face-up copy goes into
                // the loser slot.
                looserLayout.removeView(playerCardV);
                game.getPlayers()[playerIndex].removeCard(String.valueOf(playerCardV.getTag()));
                player_cardsText[layoutIndex].setText("(" + looserPlayer.getHand().getCardsM().size() + ")");

                ImageView imgP = new ImageView(activity);
                imgP.setTag(playerCardV.getTag());
                int resId = Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(playerCardV.getTag()));
                imgP.setImageResource(resId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (smallThrown) {
                    params.width = 47;
                    params.height = 71;
                } else if (extraSmallThrown) {
                    params.width = 43;
                    params.height = 67;
                } else {
                    params.width = relativeCardDim[0];
                    params.height = relativeCardDim[1];
                }

                imgP.setLayoutParams(params);
                looserCardToCh.addView(imgP);

                // The exchange goes ahead as soon as the winner slot is also filled.
                if (winnerCardToCh.getChildCount() > 0 && looserCardToCh.getChildCount() > 0) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
                        }
                    }, CHANGE_CARDS_TIME_ELAPSE);
                }

                // A winner who has already given a card is not asked again.
                if (lastWinnerIndex == myIndex && winnerCardToCh.getChildCount() == 0) {
                    log.debug("[swapCardAuto] " + "I'm the winner. Preparing to change my card");
                    changingCardsMsg.setVisibility(View.GONE);
                    changingCardsHumanMsg.setVisibility(View.VISIBLE);
                    prepareHuman4ChangeCard();
                }
            }
        } finally {
            // My raised pick, copied before animatedViews was reused, is put back so that my
            // pending choice survives the replay.
            if (winnerPick != null) {
                animatedViews.clear();
                animatedViews.addAll(winnerPick);
            }
            log.debug("[swapCardAuto] " + "END");
        }
    }

    @Override
    protected void showMsgLooserHas2Jokers() {
        log.debug("[showMsgLooserHas2Jokers] " + "INIT");

        try {
            centerLayout.addView(changeCardsLayout);

            changeCardsPlCards.setVisibility(View.GONE);
            changingCardsMsg.setVisibility(View.GONE);
            changingCardsHumanMsg.setVisibility(View.GONE);
            looserPlHas2JokersMsg.setVisibility(View.VISIBLE);

            changeCardsLayout.setVisibility(View.VISIBLE);
            // Both swap flags are cleared at once, so playNext won't enter the exchange again for
            // this hand.
            swapingCards = false;
            humanSwapingCard = false;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actPassText != null) {
                        actPassText.setVisibility(View.INVISIBLE);
                    }
                    clearCenterLayout();

                    int whoContinue = first2StartIndex > -1 ? first2StartIndex : starterIndex;

                    playNext(whoContinue);
                }
            }, CHANGE_CARDS_TIME_ELAPSE);

        } finally {
            log.debug("[showMsgLooserHas2Jokers] " + "END");
        }
    }

    /**
     * Rebuilds the finishing order from the "F" deltas, where 3 means first, 2 second, 1 third and
     * 0 last: {0:1, 1:3, 2:0, 3:2} gives [1, 3, 0, 2], with seat 1 as winner and seat 2 as loser.
     * Any other value places nobody, and an unfilled place stays seat 0. turnWinnersIndexes must
     * already exist, because it is cleared in place. Points and the panel are then shown as in
     * nextPlayer; no countdown is started here.
     */
    private void setScore() {
        log.debug("[setScore] INIT with turnIndexScores: " + turnIndexScores);

        try {
            int[] pArray = new int[4];
            for (Map.Entry<Integer, Integer> entry : turnIndexScores.entrySet()) {
                int index = entry.getValue();
                switch (index) {
                    case 3:
                        pArray[0] = entry.getKey();
                        break;
                    case 2:
                        pArray[1] = entry.getKey();
                        break;
                    case 1:
                        pArray[2] = entry.getKey();
                        break;
                    case 0:
                        pArray[3] = entry.getKey();
                        break;
                }
            }
            // The received order replaces the local one, so winner and loser match the other
            // devices.
            turnWinnersIndexes.clear();
            for (int ii = 0; ii < 4; ii++) {
                turnWinnersIndexes.add(pArray[ii]);
            }

            log.debug("[setScore] Game over. setting points and new game. Players position: " + turnWinnersIndexes);

            // Winner and loser chosen here decide the next exchange and which device deals.
            lastWinnerIndex = turnWinnersIndexes.get(0);
            lastLooserIndex = turnWinnersIndexes.get(turnWinnersIndexes.size() - 1);

            if (endHandLayout != null) {

                log.debug("[setScore] " + "endHandLayout is not null");

                changeBtn.setVisibility(View.INVISIBLE);
                passBtn.setVisibility(View.INVISIBLE);
                playerNamesTxtV[3].setVisibility(View.INVISIBLE);
                player_cardsText[3].setVisibility(View.INVISIBLE);
                ((LinearLayout) playerNamesTxtV[3].getParent()).setBackground(null);

                centerLayout.removeAllViews();
                log.debug("[setScore] " + "centerLayoutAll adding endHandLayout");

                centerLayout.addView(endHandLayout);

                Player p1 = game.getPlayers()[turnWinnersIndexes.get(0)];
                Player p2 = game.getPlayers()[turnWinnersIndexes.get(1)];
                Player p3 = game.getPlayers()[turnWinnersIndexes.get(2)];
                Player p4 = game.getPlayers()[turnWinnersIndexes.get(3)];

                p1.setPoints(p1.getPoints() + FIRST_POINTS);
                p2.setPoints(p2.getPoints() + SECOND_POINTS);
                p3.setPoints(p3.getPoints() + THIRD_POINTS);
                p4.setPoints(p4.getPoints() + FOURTH_POINTS);

                // GamePlay decides here whether the totals end the game.
                if (super.someoneWins()) {
                    sendPointsToLeaderboard();

                    myHighScore.setText(String.valueOf(totScore));
                    isNewGame = true;

                    pointsTitle.setVisibility(View.GONE);
                    gameOverLabel.setVisibility(View.VISIBLE);
                    quitGameBtnMltp.setVisibility(View.VISIBLE);
                    newGameLabel.setVisibility(View.VISIBLE);
                    startnewHandBtn.setText(activity.getString(R.string.btn_start_new_game_text));

                    // A local copy sorted by points; it shadows the players field.
                    Player[] players = new Player[4];
                    for (int iii = 0; iii < 4; iii++) {
                        players[iii] = game.getPlayers()[iii];
                    }

                    super.orderPlayersByPoints(players);

                    Utilities.incrementAchievement(activity, mGoogleApiClient, R.string.achievement_regular_player, 1);

                    // Game king again needs first place overall, first place in this hand, and
                    // alwaysFirst still set.
                    if (super.amITheWinner(players[0])) {

                        if (alwaysFirst) {
                            if (super.amITheWinner(p1)) {
                                Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_game_king);
                            }
                        }

                        ((MultiplRealTimeActivity) activity).mBillUtil.restoreWinnerTime();
                    }

                    for (int ii = 0; ii < 4; ii++) {
                        Player player = players[ii];
                        switch (ii) {
                            case 0:
                                setProfileImageFromUri(player, pointsProfileImage0);
                                player_name_points0.setText(player.getName());
                                totPoints0.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points0.setText(String.valueOf(FIRST_POINTS));
                                } else if (player.getName().equals(p2.getName())) {
                                    points0.setText(String.valueOf(SECOND_POINTS));
                                } else if (player.getName().equals(p3.getName())) {
                                    points0.setText(String.valueOf(THIRD_POINTS));
                                } else if (player.getName().equals(p4.getName())) {
                                    points0.setText(String.valueOf(FOURTH_POINTS));
                                }

                                break;
                            case 1:
                                setProfileImageFromUri(player, pointsProfileImage1);
                                player_name_points1.setText(player.getName());
                                totPoints1.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points1.setText(String.valueOf(FIRST_POINTS));
                                } else if (player.getName().equals(p2.getName())) {
                                    points1.setText(String.valueOf(SECOND_POINTS));
                                } else if (player.getName().equals(p3.getName())) {
                                    points1.setText(String.valueOf(THIRD_POINTS));
                                } else if (player.getName().equals(p4.getName())) {
                                    points1.setText(String.valueOf(FOURTH_POINTS));
                                }
                                break;
                            case 2:
                                setProfileImageFromUri(player, pointsProfileImage2);
                                player_name_points2.setText(player.getName());
                                totPoints2.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points2.setText(String.valueOf(FIRST_POINTS));
                                } else if (player.getName().equals(p2.getName())) {
                                    points2.setText(String.valueOf(SECOND_POINTS));
                                } else if (player.getName().equals(p3.getName())) {
                                    points2.setText(String.valueOf(THIRD_POINTS));
                                } else if (player.getName().equals(p4.getName())) {
                                    points2.setText(String.valueOf(FOURTH_POINTS));
                                }

                                break;
                            case 3:
                                setProfileImageFromUri(player, pointsProfileImage3);
                                player_name_points3.setText(player.getName());
                                totPoints3.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points3.setText(String.valueOf(FIRST_POINTS));
                                } else if (player.getName().equals(p2.getName())) {
                                    points3.setText(String.valueOf(SECOND_POINTS));
                                } else if (player.getName().equals(p3.getName())) {
                                    points3.setText(String.valueOf(THIRD_POINTS));
                                } else if (player.getName().equals(p4.getName())) {
                                    points3.setText(String.valueOf(FOURTH_POINTS));
                                }

                                break;
                        }
                    }

                } else {
                    // Rows in finishing order, with fixed hand points.
                    myHighScore.setText(String.valueOf(totScore));
                    points0.setText(String.valueOf(FIRST_POINTS));
                    points1.setText(String.valueOf(SECOND_POINTS));
                    points2.setText(String.valueOf(THIRD_POINTS));
                    points3.setText(String.valueOf(FOURTH_POINTS));

                    setProfileImageFromUri(p1, pointsProfileImage0);
                    player_name_points0.setText(p1.getName());
                    totPoints0.setText(String.valueOf(p1.getPoints()));

                    setProfileImageFromUri(p2, pointsProfileImage1);
                    player_name_points1.setText(p2.getName());
                    totPoints1.setText(String.valueOf(p2.getPoints()));

                    setProfileImageFromUri(p3, pointsProfileImage2);
                    player_name_points2.setText(p3.getName());
                    totPoints2.setText(String.valueOf(p3.getPoints()));

                    setProfileImageFromUri(p4, pointsProfileImage3);
                    player_name_points3.setText(p4.getName());
                    totPoints3.setText(String.valueOf(p4.getPoints()));

                    // A hand not won clears alwaysFirst, just as in nextPlayer.
                    if (!super.amITheWinner(p1)) {
                        alwaysFirst = false;
                    }
                }
                endHandLayout.setVisibility(View.VISIBLE);

            }
        } finally {
            log.debug("[setScore] " + "END");
        }
    }

    @Override
    public void throwCard(final View cView) {

        log.debug("[throwCard] " + "INIT");
        try {
            if (throwingauto) {
                log.debug("[throwCard] throwingauto: " + throwingauto + " returning here.");
                return;
            }
            // The button is hidden first; checkThrow shows it again only for a valid selection.
            throwBtnVisibilityGone();

            if (checkThrow()) {
                passBtn.setVisibility(View.INVISIBLE);

                // Tags are read before doThrowCard clears animatedViews.
                List<String> pCards = new ArrayList<>();
                for (View v : animatedViews) {
                    pCards.add(String.valueOf(v.getTag()));
                }

                super.updateTurnTimeScore();

                doThrowCard();

                // Sent as "T|myIndex|myId|C|[tags]"; the other devices queue it and replay the
                // throw.
                sendRealiableMsgToPlayers(OPERATION_THROWN_CARDS_HEADER, myIndex, mMyId, pCards.toString(), null);

                // The turn moves on 800 ms later; a throw that checkThrow rejects keeps the turn.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("[throwCard] calling nextPlayer");
                        nextPlayer();
                    }
                }, TIME_ELAPSE);
            }

        } finally {
            log.debug("[throwCard] " + "END");
        }
    }

    /**
     * Throws the selected cards of the active player to the center
     */
    @Override
    protected void doThrowCard() {
        log.debug("[doThrowCard] " + "INIT");

        try {

            // The first throw of a hand uses up both the opening-card obligation and the starter
            // obligation.
            if (first2StartIndex > -1) {
                first2StartIndex = -1;
            }

            if (starterIndex > -1) {
                starterIndex = -1;
            }

            LinearLayout mainNewListCrds = null;
            int[] cardHW = {0, 0};
            // Two or more cards go to the center grouped in a new horizontal layout, sorted for
            // the seat's side first.
            if (animatedViews.size() > 1) {
                // initialize list of cards
                mainNewListCrds = new LinearLayout(activity);
                FrameLayout.LayoutParams mainListCardsParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainListCardsParam.gravity = Gravity.CENTER;
                mainNewListCrds.setLayoutParams(mainListCardsParam);

                // sorts cards depending the side the player is seated
                game.getPlayers()[activePlayerIndex].getHand().sortViewList(animatedViews);
            }

            LinearLayout actPrvntCrdLayout = null;
            // Cards are handled from the last selected to the first.
            for (int i = (animatedViews.size() - 1); i >= 0; i--) {
                View actView = animatedViews.get(i);
                log.debug("[doThrowCard] actView: " + actView);
                if (actPrvntCrdLayout == null) {
                    // The parent of the first view handled stands for all of them, so every
                    // selected card is expected to be in the same layout.
                    actPrvntCrdLayout = (LinearLayout) actView.getParent();
                }
                log.debug("[doThrowCard] actView parent: " + actPrvntCrdLayout);

                int actIndexViewChild = actPrvntCrdLayout.indexOfChild(actView);
                int chldCount = actPrvntCrdLayout.getChildCount();
                // Screen position of the active seat.
                int actLayoutIndex = determineLayoutIndex(null);
                // On my bottom layout cards overlap through left margins, so the card that becomes
                // first must lose its margin.
                if (actLayoutIndex == 3 && actIndexViewChild == 0 && chldCount > 1) { // case where the actCard is no more the first
                    View secondCard = actPrvntCrdLayout.getChildAt(1);
                    LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) secondCard.getLayoutParams();
                    lps.leftMargin = 0;
                    secondCard.setLayoutParams(lps);
                } else if (actLayoutIndex != 3 && actIndexViewChild == (chldCount - 1)  && chldCount > 1) { // Case where the actCard is the last one
                    // Mirrors setLayoutCards, where only the last card has a full back: the new
                    // last card takes that back and the removed card's params.
                    View lastCard = actPrvntCrdLayout.getChildAt(chldCount - 2);
                    switch (actLayoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) lastCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));
                            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] hw = getFullDimensionOffset(false);
                                lps.width = hw[1];
                                lps.height = hw[0];
                                lps.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            lastCard.setLayoutParams(lps);
                            break;
                        case 1:
                            ((ImageView) lastCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));
                            lps = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] hw = getFullDimensionOffset(false);
                                lps.width = hw[0] - 4;
                                lps.height = hw[1] - 4;
                                lps.gravity = Gravity.CENTER_VERTICAL;
                            }
                            lastCard.setLayoutParams(lps);
                            break;
                    }
                }

                // Update the active player's hand
                game.getPlayers()[activePlayerIndex].removeCard(String.valueOf(actView.getTag()));

                // updates the card number on the players layouts
                player_cardsText[actLayoutIndex].setText("(" + game.getPlayers()[activePlayerIndex].getHand().getCardsM().size() + ")");

                // The view leaves the seat layout before it goes to the center.
                actPrvntCrdLayout.removeView(actView);

                ImageView advViewImg = null;
                // My own cards get a new view, since my face card view carries animations. Other
                // seats' back views are reused and given the face image.
                if (activePlayerIndex == myIndex) {
                    advViewImg = new ImageView(activity);
                    advViewImg.setTag(actView.getTag());
                } else {
                    advViewImg = (ImageView) actView;
                }

                advViewImg.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(actView.getTag())));

                if (mainNewListCrds == null) {
                    FrameLayout.LayoutParams crdFrmLinLayParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    crdFrmLinLayParams2.height = Math.round(super.getRelDimensionFromPercent(advViewImg.getDrawable().getIntrinsicHeight(), relativeBackDimPercent));
                    crdFrmLinLayParams2.width = Math.round(super.getRelDimensionFromPercent(advViewImg.getDrawable().getIntrinsicWidth(), relativeBackDimPercent));
                    crdFrmLinLayParams2.gravity = Gravity.CENTER;
                    crdFrmLinLayParams2.leftMargin = 0;

                    // Fixed center sizes in px on small and extra-small screens.
                    if (smallThrown) {
                        crdFrmLinLayParams2.width = 61;
                        crdFrmLinLayParams2.height = 86;
                    } else if (extraSmallThrown) {
                        crdFrmLinLayParams2.width = 47;
                        crdFrmLinLayParams2.height = 72;
                    }

                    advViewImg.setLayoutParams(crdFrmLinLayParams2);
                    // Single cards are rotated. Each single-card throw turns the angle 30 degrees
                    // further, so three singles in a row lie at 0, 30 and 60 if it started at 0.
                    advViewImg.setRotation(thrownCardRotation);
                } else {
                    // Cards in a group are placed side by side by prepareHPos, starting from a
                    // zero offset.
                    cardHW = prepareHPos(advViewImg, cardHW, false);

                    LinearLayout.LayoutParams linLayParams2 = (LinearLayout.LayoutParams) advViewImg.getLayoutParams();
                    linLayParams2.gravity = Gravity.CENTER;

                    if (smallThrown) {
                        linLayParams2.width = 61;
                        linLayParams2.height = 86;

                        // On small screens, cards in a group get 10 px of extra left margin.
                        linLayParams2.leftMargin += 10;
                    } else if (extraSmallThrown) {
                        linLayParams2.width = 47;
                        linLayParams2.height = 72;

                        linLayParams2.leftMargin += 10;
                    }

                    linLayParams2.topMargin = 0;

                    advViewImg.setLayoutParams(linLayParams2);
                    mainNewListCrds.addView(advViewImg);
                }

                // The previous group is shrunk before the new throw goes in.
                if (wasLastThrownList) {
                    super.shrinkListThrownCards();
                }

                if (mainNewListCrds == null) {
                    // add image to the text relative Layout
                    super.addViewToCenter(advViewImg);

                    // increase center layout children count
                    centerLayoutCountChld++;
                    wasLastThrownList = false;
                    lastThrownIndex = activePlayerIndex;
                }

                // The angle grows only for single-card throws.
                if (animatedViews.size() == 1) {
                    thrownCardRotation += 30;
                }

                // incease the throwncard level
                thrownCardLevel++;
            }

            // A group is added to the center once, after all its cards are in it.
            if (mainNewListCrds != null) {
                // add image to the text relative Layout
                super.addViewToCenter(mainNewListCrds);
                // increase center layout children count
                centerLayoutCountChld++;
                wasLastThrownList = true;
                lastThrownIndex = activePlayerIndex;
            }

            if (animatedViews != null && !animatedViews.isEmpty()) {
                // keep track of all thrown cards

                if (allCardsThrown == null) {
                    allCardsThrown = new ArrayList<String>();
                }

                List<String> actTurnCards = new ArrayList<String>();
                for (View actActView : animatedViews) {
                    actTurnCards.add(String.valueOf(actActView.getTag()));
                }

                // Each throw is recorded as "_" plus its tag list, for example "_[a1, b2]".
                // prepareAutoCardsToThrow passes this history on to the automatic player's choice.
                String cardsEl = "_" + actTurnCards.toString();
                allCardsThrown.add(cardsEl);
            }

            animatedViews.clear();
            throwBtnVisibilityGone();

            // check if player has no more cards
            if (game.getPlayers()[activePlayerIndex].getHand().getCardsM() == null
                    || game.getPlayers()[activePlayerIndex].getHand().getCardsM().isEmpty()) {
                // A seat that empties its hand is appended to the finishers, so the list keeps
                // finishing order, which nextPlayer and setScore read.
                if (turnWinnersIndexes == null) {
                    turnWinnersIndexes = new ArrayList<Integer>();
                }

                // add this active player index to the winners indexes
                turnWinnersIndexes.add(activePlayerIndex);
            }
        } finally {
            log.debug("[doThrowCard] " + "END");
        }
    }

    /**
     * Screen position of a seat: (seat - myIndex + 3) mod 4, which gives 3 for myIndex itself. For
     * example, myIndex 1 puts seat 0 at 2 (right) and seat 2 at 0 (left). null means the active
     * seat, and an index outside 0 to 3 returns -1.
     */
    protected int determineLayoutIndex(Integer pIndex) {
        int actLayoutIndex = -1;
        int seatIndex;
        if (pIndex == null) {
            seatIndex = this.activePlayerIndex;
        } else {
            seatIndex = pIndex;
        }

        switch (myIndex) {
            case 0:
                switch (seatIndex) {
                    case 0:
                        actLayoutIndex = 3;
                        break;
                    case 1:
                        actLayoutIndex = 0;
                        break;
                    case 2:
                        actLayoutIndex = 1;
                        break;
                    case 3:
                        actLayoutIndex = 2;
                        break;
                }
                break;
            case 1:
                switch (seatIndex) {
                    case 0:
                        actLayoutIndex = 2;
                        break;
                    case 1:
                        actLayoutIndex = 3;
                        break;
                    case 2:

                        actLayoutIndex = 0;
                        break;
                    case 3:
                        actLayoutIndex = 1;
                        break;
                }
                break;
            case 2:
                switch (seatIndex) {
                    case 0:
                        actLayoutIndex = 1;
                        break;
                    case 1:
                        actLayoutIndex = 2;
                        break;
                    case 2:
                        actLayoutIndex = 3;
                        break;
                    case 3:
                        actLayoutIndex = 0;
                        break;
                }
                break;
            case 3:
                switch (seatIndex) {
                    case 0:
                        actLayoutIndex = 0;
                        break;
                    case 1:
                        actLayoutIndex = 1;
                        break;
                    case 2:
                        actLayoutIndex = 2;
                        break;
                    case 3:
                        actLayoutIndex = 3;
                        break;
                }
                break;
        }
        return actLayoutIndex;
    }

    /**
     * Polls the operations queue every 300 ms and processes the first operation
     * unless a card swap is in progress
     */
    public void dequeueOpCron() {
        // Builds the polling Runnable once and posts it. Each run either hands the head operation
        // on, and that handling re-posts the poll when it is done, or re-posts itself at once. It
        // must be called once to start polling.
        if (dequeueCronRunnable == null) {
            dequeueCronRunnable = new Runnable() {
                @Override
                public void run() {
                    if (operationsQueue != null && !operationsQueue.isEmpty()) {
                        // The head stays queued during an exchange, so moves keep their order.
                        if (!doingSwapCards) {
                            dequeueOperations(operationsQueue.removeFirst());
                        } else {
                            dequeueOpCron();
                            return;
                        }
                    } else {
                        dequeueOpCron();
                        return;
                    }
                }
            };
        }
        // Each post waits 300 ms, so an idle queue is checked about three times a second.
        handlerdCron.postDelayed(dequeueCronRunnable, 300);
    }

    /**
     * Processes an operation taken from the queue and
     * restarts the queue cron once it is handled
     */
    private void dequeueOperations(String operationEl) {
        // Handles one queued operation. "T|[cards]|seat" replays a throw after TIME_ELAPSE,
        // "P|seat" replays a pass, and "W|card|seat" replays an exchange card. Only these three
        // re-arm the poll.
        log.debug("[dequeueOperations] INIT with operationEl: " + operationEl);
        try {
            // Removes the dequeueCron just to process the operation dequeued
            handlerdCron.removeCallbacks(dequeueCronRunnable);

            // An empty entry is dropped and polling resumes.
            if (operationEl == null || operationEl.isEmpty()) {
                dequeueOpCron();
                return;
            }

            String[] operationParts = operationEl.split(MESSAGE_SPLITTER);

            // Build the parts
            final String operation = operationParts[0];

            if (operation.equals(OPERATION_THROWN_CARDS_HEADER)) {
                log.debug("[dequeueOperations] operation OPERATION_THROWN_CARDS_HEADER: " + operation);
                // Thrown cards operation
                final String cardsToThrow = operationParts[1];
                // In the queued form the cards are the second field and the seat is the third.
                final Integer playerIndex = Integer.valueOf(operationParts[2]);

                // Polling stays stopped until throwAuto's delayed nextPlayer re-arms it, so the
                // next operation sees the state after this throw.
                handlerdQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("[dequeueOperations] throw cards auto calling throwAuto");
                        activePlayerIndex = playerIndex; // define the active player index
                        // do the throwAuto
                        throwAuto(cardsToThrow, true);
                    }
                }, TIME_ELAPSE);
            } else if (operation.equals(OPERATION_PASS_MSG_HEADER)) {
                log.debug("[dequeueOperations] operation OPERATION_PASS_MSG_HEADER: " + operation);
                // Pass operation
                Integer passIndex = Integer.valueOf(operationParts[1]);

                // just change the actual player index
                activePlayerIndex = passIndex;

                // handle immediately the case where a winner passes
                if (turnWinnersIndexes != null && turnWinnersIndexes.contains(passIndex)) {
                    // A seat that has already finished passes without delay or pass label.
                    log.debug("[dequeueOperations] pass hand calling doNextPlayerInQueue immediately");
                    doNextPlayerInQueue();
                    dequeueOpCron();
                } else {
                    // move to the next player after a delay
                    handlerdQueue.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[dequeueOperations] pass hand calling doNextPlayerInQueue");
                            doNextPlayerInQueue();
                            if (actPassText != null) {
                                actPassText.setVisibility(View.INVISIBLE);
                            }
                            dequeueOpCron();
                        }
                    }, TIME_ELAPSE);
                }
            } else if (operation.equals(SWAP_CARD_FIRST_LAST)) {
                log.debug("[dequeueOperations] operation SWAP_CARD_FIRST_LAST: " + operation);
                // Card swap operation
                final String playerCards = operationParts[1];
                final Integer playerIndex = Integer.valueOf(operationParts[2]);

                // process swap
                log.debug("[dequeueOperations] calling manage swap playerCard. " + playerCards);
                // Swaps are replayed at once and polling resumes immediately; doingSwapCards holds
                // it back while the exchange runs.
                manageSwapOperation(playerCards, playerIndex);

                dequeueOpCron();
            }
        } finally {
            log.debug("[dequeueOperations] " + "END");
        }
    }

    /**
     * Throws the given cards for the active player and then moves to the next player
     */
    private void throwAuto(String cardsToThrow, boolean recallDequeue) {
        // recallDequeue is true for replays from the queue, so polling restarts after the delayed
        // nextPlayer. The timer throw in chronometerFinished passes false.
        log.debug("[throwAuto] " + "INIT");
        try {
            // proceed to throw the cards for the active player
            prepareAutoCards2Throw(cardsToThrow, activePlayerIndex);
            // activePlayerIndex must already name the throwing seat, since both calls read it.
            doThrowCard();

            {
                log.debug("[doThrowAutoQueue] calling nextPlayer");
                // Either way the turn moves on TIME_ELAPSE after the throw.
                if (recallDequeue) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[throwAuto] Calling nextPlayer");
                            nextPlayer();
                            dequeueOpCron();
                        }
                    }, TIME_ELAPSE);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[throwAuto] Calling nextPlayer");
                            nextPlayer();
                        }
                    }, TIME_ELAPSE);
                }
            }

            // Set throwingauto to false
            throwingauto = false;
        } finally {
            log.debug("[throwAuto] " + "END");
        }
    }

    private void doNextPlayerInQueue() {
        log.debug("[doNextPlayerInQueue] " + "INIT");
        try {
            nextPlayer();
        } finally {
            log.debug("[doNextPlayerInQueue] " + "END");
        }
    }

    private void throwNoHumanAuto() {
        log.debug("[throwNoHumanAuto] " + "INIT");
        try {
            // Will launch the automatic thrown card after 800 ms
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check if anything has been choosen
                    // if yes, throw it and send the thrown operation
                    // if not, just move to the next player
                    if (checkThrow()) {
                        // Tags are collected before doThrowCard clears the selection.
                        List<String> actTurnCards = new ArrayList<String>();
                        for (View actActView : animatedViews) {
                            actTurnCards.add(String.valueOf(actActView.getTag()));
                        }

                        doThrowCard();
                        // Sent with the automatic seat's index and my id, because this device
                        // plays that seat.
                        sendRealiableMsgToPlayers(OPERATION_THROWN_CARDS_HEADER, activePlayerIndex, mMyId, actTurnCards.toString(), null);
                    }

                    log.debug("[throwNoHumanAuto] calling nextPlayer");
                    // The turn moves on another TIME_ELAPSE later, even when nothing was thrown.
                    nextPlayerDelayed();
                }
            }, TIME_ELAPSE);
        } finally {
            log.debug("[throwNoHumanAuto] " + "END");
        }
    }

    private void nextPlayerDelayed() {
        log.debug("[nextPlayerDelayed] " + "INIT");
        try {
            // change turn after 800 ms
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug("[nextPlayerDelayed] calling nextPlayer");
                    nextPlayer();
                }
            }, TIME_ELAPSE);
        } finally {
            log.debug("[nextPlayerDelayed] " + "END");
        }
    }

    /**
     * Parses "[a1, b2]" into tags and adds the views of the seat's layout that carry them to
     * animatedViews, without clearing it first; callers clear it where needed. A tag with no view
     * is skipped.
     */
    private void prepareAutoCards2Throw(String cardsToThrowStr, int actPlindex) {
        log.debug("[prepareAutoCards2Throw] " + "INIT");
        try {
            // Retrieves the card list from cardsToThrow
            List<String> cardsList = getPlayerCardsList(cardsToThrowStr);

            // "[]" gives one empty tag, not an empty list, so it passes this check and then
            // matches no view.
            if (cardsList == null || cardsList.isEmpty()) {
                return;
            }

            // Determines which layout to remvoe the card from
            LinearLayout actLinLayout = determineActualLayout(actPlindex);

            if (actLinLayout != null) {
                log.debug("[prepareAutoCards2Throw] cards to throw: " + cardsList);

                if (cardsList == null || cardsList.isEmpty()) {
                    log.debug("[prepareAutoCards2Throw] " + "none to throw");
                    return;
                }

                log.debug("[prepareAutoCards2Throw] " + "picking cards to throw");
                // Each tag takes the first view that carries it.
                for (String card : cardsList) {
                    int actActChldrnCnt = actLinLayout.getChildCount();

                    for (int j = 0; j < actActChldrnCnt; j++) {
                        View currentCard = actLinLayout.getChildAt(j);
                        if (String.valueOf(currentCard.getTag()).equals(card)) {
                            if (animatedViews == null) {
                                animatedViews = new ArrayList<View>();
                            }

                            animatedViews.add(currentCard);
                            break;
                        }
                    }
                }
            }

        } finally {
            log.debug("[prepareAutoCards2Throw] " + "END");
        }
    }

    /**
     * Seat to layout: (seat - myIndex) mod 4 gives 0 bottom, 1 left, 2 top, 3 right. A seat
     * outside 0 to 3 gives null.
     */
    private LinearLayout determineActualLayout(int plIndex) {
        log.debug("[determineActualLayout] INIT with index: " + plIndex);
        LinearLayout actTurnLayout = null;
        try {
            switch (myIndex) {
                case 0:
                    if (plIndex == 0) { // The same
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 1:
                    if (plIndex == 1) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 2:
                    if (plIndex == 2) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 3:
                    if (plIndex == 3) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
            }
        } finally {
            log.debug("[determineActualLayout] " + "END with layout: " + ((actTurnLayout != null) ? actTurnLayout.getId() : null));
        }

        return actTurnLayout;
    }

    private List<String> getPlayerCardsList(String playerCards) {
        log.debug("[getPlayerCardsList] INIT with cards: " + playerCards);
        List<String> cardsList = null;
        try {
            // Brackets and all whitespace are removed before splitting on commas, so "[a1, b2]"
            // becomes ["a1", "b2"].
            String cardsStr = playerCards.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "");
            cardsList = new ArrayList<String>(Arrays.asList(cardsStr.split(",")));
        } finally {
            log.debug("[getPlayerCardsList] " + "END with: cardsList: " + cardsList);
        }
        return cardsList;
    }

    // Lancia tutte le carte del giocatore indicato
    protected void throwAllCards(int playerIndex) {
        log.debug("[throwAllCards] " + "INIT");
        try {
            activePlayerIndex = playerIndex;
            // Looked up by seat in the map built by specificStartPlaying.
            LinearLayout layoutDeck = indexedLayouts.get(activePlayerIndex);
            passBtn.setVisibility(View.INVISIBLE);
            changeBtn.setVisibility(View.INVISIBLE);
            int actLayInx = determineLayoutIndex(null);
            setActiveLayoutToPlay(actLayInx);
            if (animatedViews == null) {
                animatedViews = new ArrayList<View>();
            }
            // Ricavo le carte
            int childCount = layoutDeck.getChildCount();
            // Every view of the seat is raised, so doThrowCard throws the whole hand as one group.
            for (int i = 0; i < childCount; i++) {
                View v = layoutDeck.getChildAt(i);
                animatedViews.add(v);
            }
            // Emptying the hand adds the seat to the finishers, and nextPlayer then scores the
            // hand.
            doThrowCard();

            // Set the timer to finish animations
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug("[throwAllCards] calling nextPlayer");
                    nextPlayer();
                }
            }, TIME_ELAPSE);
        } finally {
            log.debug("[throwAllCards] " + "END");
        }
    }

    @Override
    protected boolean checkThrow() {
        log.debug("[checkThrow] " + "INIT");
        boolean result = false;
        try {
            log.debug("[checkThrow] animatedViews: " + animatedViews);
            log.debug("[checkThrow] activePlayerIndex: " + activePlayerIndex + " myIndex: " + myIndex);
            // With nothing selected, the throw button is hidden and the result is false.
            if (animatedViews != null && !animatedViews.isEmpty()) {
                // Mie carte
                if (activePlayerIndex == myIndex) {
                    boolean newTurn = false;
                    if (myIndex == lastThrownIndex ||
                            (turnWinnersIndexes != null && turnWinnersIndexes.size() == 3) ||
                            myIndex == starterIndex) {
                        newTurn = true;
                    }

                    log.debug("It's my " +
                            (newTurn ? "new " : "") + "turn " +
                            (first2StartIndex == myIndex ? "i'll throw cards that contains 3 of spades" : ""));

                    // GamePlay checks the selection against the center and the opening-card rule.
                    result = super.checkIfICanThrow(animatedViews, centerLayout, centerLayoutCountChld, game.getPlayers()[activePlayerIndex], newTurn, first2StartIndex == myIndex);

                    if (result) {
                        log.debug("[checkThrow] " + "throwBtn setting view VISIBLE");
                        throwBtnVisibilityVisible();
                    } else {
                        log.debug("[checkThrow] " + "throwBtn setting view GONE");
                        throwBtnVisibilityGone();
                    }
                } else {
                    log.debug("[checkThrow] " + "returning true myIndex isn't active");
                    // Another seat's selection comes from its own device or from the automatic
                    // choice and is accepted as is.
                    result = true;
                }
            } else {
                log.debug("[checkThrow] " + "throwBtn setting view GONE when no animatedViews");
                throwBtnVisibilityGone();
            }
        } finally {
            log.debug("[checkThrow] END with result: " + result);
        }
        return result;
    }

    private void throwBtnVisibilityVisible() {
        log.debug("[throwBtnVisibilityVisible] " + "INIT");
        try {
            throwBtnMltpl.setVisibility(View.VISIBLE);
        } finally {
            log.debug("[throwBtnVisibilityVisible] " + "END");
        }
    }

    private void throwBtnVisibilityGone() {
        log.debug("[throwBtnVisibilityGone] " + "INIT");
        try {
            throwBtnMltpl.setVisibility(View.GONE);
        } finally {
            log.debug("[throwBtnVisibilityGone] " + "END");
        }
    }

    private void passHandAuto(View v) {
        log.debug("[passHandAuto] " + "INIT");
        try {
            if (turnWinnersIndexes != null &&
                    turnWinnersIndexes.contains(activePlayerIndex) &&
                    lastThrownIndex == activePlayerIndex) {
                // A finished seat that threw last hands the lead to the next seat, with 3 wrapping
                // to 0, and the pass message then carries it.
                lastThrownIndex = activePlayerIndex == 3 ? 0 : activePlayerIndex + 1;
                isNewTurnNext = true;
            }
            doPassHand(v);
        } finally {
            log.debug("[passHandAuto] " + "END");
        }
    }

    /**
     * Operazioni da effettuare quando il player passa la mano
     *
     * @param v view che ha avviato il passaggio, puo' essere null
     */
    @Override
    protected void doPassHand(View v) {
        log.debug("[doPassHand] " + "INIT");
        try {
            throwBtnVisibilityGone();
            if (activePlayerIndex != myIndex &&
                    !(turnWinnersIndexes != null &&
                            turnWinnersIndexes.contains(activePlayerIndex))) {
                int actLayInx = determineLayoutIndex(activePlayerIndex);
                actPassText = null;
                // Labels exist only for positions 0 to 2; my bottom seat has none.
                switch (actLayInx) {
                    case 0:
                        actPassText = passText0;
                        break;
                    case 1:
                        actPassText = passText1;
                        break;
                    case 2:
                        actPassText = passText2;
                        break;
                }
                if (actPassText != null) {
                    actPassText.setVisibility(View.VISIBLE);
                }
            }
            if (v != null && v.getId() == throwBtnMltpl.getId()) {
                if (activePlayerIndex != myIndex && !isAutomaticPlayerManagedByMe(activePlayerIndex)) {
                    return;
                }
            }
            // Automatico Algoritmo
            if (activePlayerIndex != myIndex && isAutomaticPlayerManagedByMe(activePlayerIndex)) {
                // A finished automatic seat passes at once; the others wait TIME_ELAPSE.
                if (turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)) {
                    postPassHandAuto();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postPassHandAuto();
                        }
                    }, TIME_ELAPSE);
                }
            } else if (activePlayerIndex == myIndex) {
                // My own pass is sent and the turn moves on without delay.
                postPassHand();
            }
        } finally {
            log.debug("[doPassHand] " + "END");
        }

    }

    private void postPassHandAuto() {
        log.debug("[postPassHandAuto] " + "INIT");
        try {
            if (actPassText != null) {
                actPassText.setVisibility(View.INVISIBLE);
            }
            // With isNewTurnNext, seat 2 passing while seat 3 takes the lead sends "P|2|myId|T|3".
            // Otherwise the plain form "P|2|myId|" is sent.
            if (isNewTurnNext) {
                String postMsg = "P|" + activePlayerIndex + "|" + mMyId + "|" + "T|" + lastThrownIndex;
                sendRealiableMsgToPlayers(null, activePlayerIndex, mMyId, null, postMsg);
                isNewTurnNext = false;
            } else {
                sendRealiableMsgToPlayers(OPERATION_PASS_MSG_HEADER, activePlayerIndex, mMyId, null, null);
            }
            // The turn passes locally only after the message has been sent.
            log.debug("[postPassHandAuto] calling nextPlayer");
            nextPlayer();
        } finally {
            log.debug("[postPassHandAuto] " + "END");
        }
    }

    private void postPassHand() {
        log.debug("[postPassHand] " + "INIT");
        try {
            if (actPassText != null) {
                actPassText.setVisibility(View.INVISIBLE);
            }
            if (isNewTurnNext) {
                String postMsg = "P|" + myIndex + "|" + mMyId + "|" + "T|" + lastThrownIndex;
                sendRealiableMsgToPlayers(null, myIndex, mMyId, null, postMsg);
                isNewTurnNext = false;
            } else {
                sendRealiableMsgToPlayers(OPERATION_PASS_MSG_HEADER, myIndex, mMyId, null, null);
            }
            log.debug("[postPassHand] calling nextPlayer");
            nextPlayer();
        } finally {
            log.debug("[postPassHand] " + "END");
        }
    }

    @Override
    public void resetAllGame() {
        log.debug("[resetAllGame] " + "INIT");
        try {
            if (leftLayout != null) {
                leftLayout.removeAllViews();
            }
            if (topLayout != null) {
                topLayout.removeAllViews();
            }
            if (rightLayout != null) {
                rightLayout.removeAllViews();
            }
            if (bottomLayout != null) {
                bottomLayout.removeAllViews();
            }
            animatedViews = null;
            lastWinnerIndex = -1;
            lastLooserIndex = -1;
            lastThrownIndex = -1;
            first2StartIndex = -1;
            activePlayerIndex = -1;
            turnWinnersIndexes = null;
            doingSwapCards = false;
            swapingCards = false;
            humanSwapingCard = false;
            playersCount = 0;
        } finally {
            log.debug("[resetAllGame] END");
        }
    }

    /**
     * Turns players who left into automatic seats, but only while all four seats are still human.
     * The leaver is renamed. If amIManager4Automatic of the activity is true, this device takes
     * the seat over, plus any automatic seats the leaver managed, announces each with an "A"
     * message, and may play one of them at once. A dialog lists the leavers for 4 s.
     */
    public void onPlayerLeftShowMessage(Room room, List<String> playersWhoLeft) {
        log.debug("[onPlayerLeftShowMessage] room: " + room + " | playersWhoLeft: " + playersWhoLeft);
        try {

            if (game == null || game.getPlayers() == null) {
                return;
            }

            // My own id is removed from the caller's list, which is changed in place.
            playersWhoLeft.remove(mMyId);
            if(playersWhoLeft.isEmpty()) return;

            // Counts the seats still marked human before any change is made here.
            int humanPlayers = 0;
            for (Player player1 : game.getPlayers()) {
                if (player1.isHuman()){
                    humanPlayers++;
                }
            }
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_msg_popup);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.msgListView);

            MultiplRealTimeActivity multiplRealTimeActivity = (MultiplRealTimeActivity) activity;
            // Con al massimo tre giocatori umani nessuno viene sostituito dall'automatico
            if (humanPlayers <= 3) {
                // After one seat has become automatic, later leavers are dropped here, and no
                // dialog is shown.
                return;
            }
            TextView textView = (TextView) dialog.findViewById(R.id.msgText);
            textView.setText(activity.getString(R.string.aiReplacementMsg));
            // Each leaver is matched to a seat by player id; only the first match is handled.
            for (String playerId : playersWhoLeft) {
                for (int playerInx = 0; playerInx < game.getPlayers().length; playerInx++) {
                    Player player = game.getPlayers()[playerInx];
                    if (player.getPlayerId().equals(playerId)) {
                        TextView textView1 = new TextView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView1.setLayoutParams(layoutParams);
                        textView1.setTextColor(Color.parseColor("#FFFFFF"));
                        textView1.setText(player.getName() + " " + activity.getString(R.string.playerLeftRoomMsg));

                        linearLayout.addView(textView1);
                        // The seat keeps its cards and index; only its flag, name and picture
                        // change.
                        player.setHuman(false);
                        setAutoPlayerInfo(player, playerInx);
                        game.getPlayers()[playerInx] = player;
                        if (((MultiplRealTimeActivity) activity).amIManager4Automatic()) {
                            // The hand is re-sorted and organized so that the automatic choice can
                            // use it.
                            player.getHand().setCardsM(game.sortPlayerCards(player));
                            player.organizeCards();
                            List<Integer> autoPlayersManaged = autoPlayersManagersMap.get(myIndex);
                            if (autoPlayersManaged == null) {
                                autoPlayersManaged = new ArrayList<Integer>();
                                autoPlayersManagersMap.put(myIndex,autoPlayersManaged);
                            }

                            if (!autoPlayersManaged.contains(playerInx)) {
                                autoPlayersManaged.add(playerInx);
                            }
                            log.debug("[onPlayerLeftShowMessage] index added to my automatic managed players " + playerInx);
                            // Comunico agli altri che gestisco questo automatico
                            String autoMessage = "A|" + myIndex + "|" + mMyId + "|" + playerInx;
                            // Tells the other devices that my seat manages this one, as
                            // "A|myIndex|myId|seat".
                            sendRealiableMsgToPlayers(null, myIndex, mMyId, null, autoMessage);
                            // Ricavo la lista della persona che è uscita se era un manager di altri
                            if (autoPlayersManagersMap.get(playerInx) != null) {
                                // Seats that the leaver managed are adopted too, each announced
                                // with its own message.
                                List<Integer> leftAutoManaged = autoPlayersManagersMap.get(playerInx);
                                if (leftAutoManaged != null && !leftAutoManaged.isEmpty()) {
                                    log.debug("[onPlayerLeftShowMessage] " + "player that left the room was managing automatic players");
                                    for (Integer automaticIndex : leftAutoManaged) {
                                        Player aiPlayerManagedByHumanThatLeft = game.getPlayers()[automaticIndex];
                                        aiPlayerManagedByHumanThatLeft.setHuman(false);
                                        aiPlayerManagedByHumanThatLeft.getHand().setCardsM(game.sortPlayerCards(aiPlayerManagedByHumanThatLeft));
                                        aiPlayerManagedByHumanThatLeft.organizeCards();
                                        game.getPlayers()[automaticIndex] = aiPlayerManagedByHumanThatLeft;
                                        autoPlayersManaged.add(automaticIndex);
                                        // Comunico agli altri intorno di cambiare i manager degli automatici
                                        String autoMsg2 = "A|" + myIndex + "|" + mMyId + "|" + automaticIndex;
                                        sendRealiableMsgToPlayers(null, myIndex, mMyId, null, autoMsg2);
                                    }
                                }
                            }
                            log.debug("[onPlayerLeftShowMessage] autoPlayersManaged.size(): " + autoPlayersManaged.size());
                            // If one of my automatic seats is the one to act now, or must open the
                            // hand, it is played at once. Only the first match is played. While a
                            // move (such as the last one of the player who left) is still queued or
                            // being played, the turn reaches the seat through playNext instead.
                            for (int managerAutoInx = 0; managerAutoInx < autoPlayersManaged.size(); managerAutoInx++) {
                                int managerAutoIndex = autoPlayersManaged.get(managerAutoInx);
                                if ((managerAutoIndex == activePlayerIndex ||
                                        managerAutoIndex == first2StartIndex) && operationsQueue.isEmpty()
                                        && !handlerdQueue.hasMessages(0) && !mHandler.hasMessages(0)) {
                                    log.debug("[onPlayerLeftShowMessage] " + managerAutoIndex + " index turn");
                                    playNext(managerAutoIndex);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
            dialog.show();

            // Closed after 4000 ms; a failure to dismiss is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (Exception exc) {
                        log.warn("[onPeerLeftShowMessage] Error dismissing dialog", exc);
                    }
                }
            }, 4000);
        } finally {
            log.debug("[onPlayerLeftShowMessage] " + "END");
        }
    }

    /**
     * Builds "cmd|seat|senderId|", plus "C|cards" when cards are given, unless a whole message is
     * passed. It sends this to every other participant whose status is 2. A participant whose
     * status isn't 2 and whose seat is still human goes through the leaver handling instead. this
     * goes along as the IDBRealTimeMltplMsgCallBack of each send.
     */
    private void sendRealiableMsgToPlayers(String cmdType, int indexPlayer, String myId, String cardThrown, String postMsg) {
        log.debug("[sendRealiableMsgToPlayers] " + "INIT");
        try {
            // A device that has left the room (leaveRoom) no longer plays: its timers may still run.
            if (((MultiplRealTimeActivity) activity).room == null) {
                return;
            }
            if (postMsg == null || postMsg.isEmpty()) {
                // "P|1|id|" ends with a pipe. split drops the trailing empty field, so receivers
                // see three tokens, which is enough for their length check.
                postMsg = cmdType + "|" + indexPlayer + "|" + myId + "|" + (cardThrown == null || cardThrown.isEmpty() ? "" : "C|" + cardThrown);
            }
            log.debug("[sendRealiableMsgToPlayers] message to send: " + postMsg);
            // My own id is skipped.
            for (RoomPlayer p : mParticipants) {
                if (p.getPlayerId().equals(mMyId)) {
                    continue;
                }
                // 6: non risponde, 2: unito alla stanza, 4: uscito
                if (p.getStatus() == 6) {
                    log.debug("[sendRealiableMsgToPlayers] " + "Other partecipant is unresponsive!!!");
                    for (Player player : game.getPlayers()) {
                        if (player.getPlayerId().equals(p.getPlayerId()) && player.isHuman()) {
                            List<String> leftPlayerId = new ArrayList<String>();
                            leftPlayerId.add(p.getPlayerId());
                            onPlayerLeftShowMessage(((MultiplRealTimeActivity) activity).room, leftPlayerId);
                        }
                    }
                } else if (p.getStatus() == 2 && p.getStatus() != 4) {
                    log.debug("[sendRealiableMsgToPlayers] sending message to : " +
                            p.getDisplayName() +
                            " with id: " +
                            p.getPlayerId() + " index: " + indexPlayer);
                    // Each participant gets its own send, so each delivery reports its own status.
                    DBMultiplayerMessagesMng.sendReliableMessage(this, mMyId, postMsg.getBytes(), mRoomId, p.getPlayerId());
                } else {
                    log.debug("[sendRealiableMsgToPlayers] Player " + p.getDisplayName() +
                            " with id: " + p.getPlayerId() + " index: " + indexPlayer +" is not joined or has left.");
                    for (Player player : game.getPlayers()) {
                        if (player.getPlayerId().equals(p.getPlayerId()) && player.isHuman()) {
                            List<String> leftPlayerId = new ArrayList<String>();
                            leftPlayerId.add(p.getPlayerId());
                            onPlayerLeftShowMessage(((MultiplRealTimeActivity) activity).room, leftPlayerId);
                        }
                    }
                }
            }
        } finally {
            log.debug("[sendRealiableMsgToPlayers] " + "END");
        }
    }

    @Override
    public void onSendMessageRequested(String messageId, String messageBody, String participantIdToSend) {
        log.debug("[onSendMessageRequested] message id: " + messageId + " of message for participant id: " + participantIdToSend);
        // Keeps each message body under its id, per participant, so that onRealTimeMessageSent can
        // resend it.
        Map<String, String> messageSentMap = lastMessageSent.get(participantIdToSend);
        if (messageSentMap == null) {
            messageSentMap = new HashMap<String, String>();
            lastMessageSent.put(participantIdToSend, messageSentMap);
        }
        messageSentMap.put(messageId, messageBody);
    }

    private void sendUnrealiableMsgToPlayers(String cmdType, int indexPlayer, String myId, String cardThrown, String postMsg) {
        log.debug("[sendUnrealiableMsgToPlayers] " + "INIT");
        try {
            // Without a whole message, the body always contains "C|" followed by cardThrown.
            if (postMsg == null || postMsg.isEmpty()) {
                postMsg = cmdType + "|" + indexPlayer + "|" + myId + "|C|" + cardThrown;
            }
            for (RoomPlayer p : mParticipants) {
                if (p.getPlayerId().equals(mMyId)) {
                    continue;
                }
                if (p.getStatus() == 2 && p.getStatus() != 4) {
                    // Set when the participant's seat is automatic; such participants are skipped.
                    boolean humanFound = false;
                    for (int i = 0; i < game.getPlayers().length; i++) {
                        if (p.getPlayerId().equals(game.getPlayers()[i].getPlayerId())) {
                            humanFound = !game.getPlayers()[i].isHuman();
                        }
                    }
                    if (humanFound) continue;
                    // Sent straight through the Games API, with no callback here.
                    Games.RealTimeMultiplayer.sendUnreliableMessage(mGoogleApiClient, postMsg.getBytes(), mRoomId, p.getPlayerId());
                } else {
                    log.debug("[sendUnrealiableMsgToPlayers] Player " + p.getDisplayName() +
                            " with id: " + p.getPlayerId() + " index: " + indexPlayer +
                            " is not joined or has left.");
                }
            }
        } finally {
            log.debug("[sendUnrealiableMsgToPlayers] " + "END");
        }
    }

	/**
	 * Refreshes the client, own id and room, and drops my own messages and those from players
	 * whose seat is now automatic. It splits the body on pipes and handles it by its first token.
	 * Deals are counted until four hands are in; throws, passes and swaps are queued for
	 * dequeueOpCron; "F" collects finishing ranks; "A" records a takeover.
	 */
	public void processMessageReceived(RealTimeMessage rtm, String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId, ArrayList<RoomPlayer> mParticipants) {
		log.debug("[processMessageReceived] " + "INIT");
		try {
			String partecipantId = rtm.getSenderParticipantId();
			
			if (this.mGoogleApiClient == null) {
				this.mGoogleApiClient = mGoogleApiClient;
			}
			
			if (this.mMyId == null || !this.mMyId.equals(mMyId)) {
				this.mMyId = mMyId;
			}
			
			// The participant list is replaced only together with a new room id.
			if (this.mRoomId == null || this.mRoomId.isEmpty() || !this.mRoomId.equals(mRoomId)) {
				this.mRoomId = mRoomId;
				this.mParticipants = mParticipants;
			}
			
			if (partecipantId.equals(this.mMyId)) {
				log.debug("[processMessageReceived] " + "Message sended from me. I'm not doing anything");
				return;
			}
			// A move still arriving from a player whom an automatic player has replaced is dropped.
			if (game != null && game.getPlayers() != null) {
				for (Player p : game.getPlayers()) {
					if (p != null && partecipantId.equals(p.getPlayerId()) && !p.isHuman()) {
						return;
					}
				}
			}

			byte[] msg = rtm.getMessageData();
			String message = new String(msg);
			log.debug("[processMessageReceived] Message received: " + message);
			// For example, "T|1|pid|C|[a1, b2]" gives five tokens.
			String tokens[] = message.split(MESSAGE_SPLITTER);
			String operation = tokens[0];
			log.debug("[processMessageReceived] operation: " + operation);
			
			// Labels are cleared before the length check, so even an ignored message hides them.
			hidePassTexts();
			if (tokens.length < 3) {
				log.debug("[processMessageReceived] " + "Incomplete message, ignoring it");
				return;
			}
			if (operation.equals(OPERATION_INIT_HEADER)) {
				cardsDistributed = false;
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				// Without the "C" token the message is still read, but it adds no seat.
				if (tokens.length >= 5 && tokens[3].equals(CARDS_MSG_HEADER)) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "playerCards. " + playerCards);
					
					if (players == null || players.length == 0) {
						players = new Player[4];
					}
					// An index outside the seats ends the call before anything is counted.
					if (playerIndex < 0 || playerIndex >= players.length) {
						log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
						return;
					}
					for (RoomPlayer participant : mParticipants) {
						if (participant.getPlayerId().equals(playerId)) {
							log.debug("[processMessageReceived] " + "initiating player with index: " + playerIndex + " and playerId: " + participant.getPlayerId());
							// A seat is created, or replaced when another id holds it; an existing
							// Player with this id is kept.
							if (players[playerIndex] == null || !players[playerIndex].getPlayerId().equals(playerId)) {
								Uri participantIconUri = participant.getIconImageUri() != null ? Uri.parse(participant.getIconImageUri()) : null;
								players[playerIndex] = new Player(participant.getDisplayName(), participant.getPlayerId(), true, participantIconUri);
							}
							if (participant.getPlayerId().equals(mMyId)) {
								// found the local player
								log.debug("[processMessageReceived] " + "this player is me, setting myIndex: " + playerIndex + " myId: " + mMyId);
								myIndex = playerIndex;
							}
						
							// A bare Game is built here when the first "I" arrives before any game
							// exists.
							if (game == null) {
								log.debug("[processMessageReceived] " + "initiating game object");
								game = new Game();
							}
							log.debug("[processMessageReceived] " + "Setting player and his cards in game");
							game.initPlayer(playerIndex, players[playerIndex], playerCards);
						
							// Each accepted seat is counted, and a repeated seat is counted again.
							playersCount++;
							break;
						}
					}
				}
				
				// All four hands are in: start, show the table, and clear the counter and the kept
				// deal messages.
				if (playersCount == 4) {
					super.start();
					startGame(null);
					playersCount = 0;
					messagesQueue.clear();
				}
			} else if (operation.equals(OPERATION_NEW_TURN_HEADER)) {
				
				// keep the message until the cards of all players are received
				MessageContainerVo messageContainer =  new MessageContainerVo();
				messageContainer.setRtm(rtm);
				messageContainer.setMMyId(mMyId);
				messageContainer.setMGoogleApiClient(mGoogleApiClient);
				messageContainer.setMRoomId(mRoomId);
				messageContainer.setMParticipants(mParticipants);
				messageContainer.setOperation(operation);
				// Kept until the deal completes, then cleared when it starts.
				messagesQueue.add(messageContainer);
				
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				// The cards replace the seat's hand only when the message's player id matches one
				// of the current players.
				if (tokens.length >= 5 && tokens[3].equals(CARDS_MSG_HEADER) && isPlayerIndex(playerIndex)) {		// player cards						
					newTurnRuning = true;
					
					String playerCards = tokens[4];
					Player [] plrs = game.getPlayers();
					for (Player p : plrs) {
						if (p.getPlayerId().equals(playerId)) {
							// set the cards to the corresponding player instance
							game.setPlayerCards(playerIndex, playerCards);
							newHandPlayersCount++;
							break;
						}
					}
				}
				// On the fourth hand the game starts with the received cards, and swaps held back
				// in the meantime are queued.
				if (newHandPlayersCount == 4) {
					newHandPlayersCount = 0;
					timerIcon = new RoundView(activity);
					// The hands just received are kept: only the dealer deals them.
					game.setMltplIAmNotInitiator(true);
					super.startGame(null);
					
					newTurnRuning = false;
					
					messagesQueue.clear();
					
					// Swap operations held in the temporary queue go into the main queue only now,
					// after the hand exists.
					if (! operationsQueueTmp.isEmpty()) {
						log.debug("[processMessageReceived] " + "addin all tmp queues to main one");
						operationsQueue.addAll(operationsQueueTmp);
						operationsQueueTmp.clear();
					}
				} 
			} else if (operation.equals(OPERATION_NEW_GAME_HEADER)) {
				
				// keep the message until the cards of all players are received
				MessageContainerVo messageContainer =  new MessageContainerVo();
				messageContainer.setRtm(rtm);
				messageContainer.setMMyId(mMyId);
				messageContainer.setMGoogleApiClient(mGoogleApiClient);
				messageContainer.setMRoomId(mRoomId);
				messageContainer.setMParticipants(mParticipants);
				messageContainer.setOperation(operation);
				messagesQueue.add(messageContainer);
				
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				if (tokens.length >= 5 && tokens[3].equals(CARDS_MSG_HEADER) && isPlayerIndex(playerIndex)) {		// player cards
					String playerCards = tokens[4];
					Player [] plrs = game.getPlayers();
					for (Player p : plrs) {
						if (p.getPlayerId().equals(playerId)) {
							// set the cards to the corresponding player instance
							game.setPlayerCards(playerIndex, playerCards);
							newGamePlayersCount++;
							break;
						}
					}
				}
				// Handled like "N", except that the Game initiator flag and newTurnRuning are left
				// as they are.
				if (newGamePlayersCount == 4) {
					newGamePlayersCount = 0;
					timerIcon = new RoundView(activity);
					super.startGame(null);
					
					messagesQueue.clear();
					
					if (! operationsQueueTmp.isEmpty()) {
						log.debug("[processMessageReceived] " + "addin all tmp queues to main one");
						operationsQueue.addAll(operationsQueueTmp);
						operationsQueueTmp.clear();
					}
				} 
			} else if (operation.equals(OPERATION_THROWN_CARDS_HEADER)) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				String nextOperation;
				if (tokens.length >= 5 && tokens[3].equals(CARDS_MSG_HEADER) && isPlayerIndex(playerIndex)) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "thrown playerCards. " + playerCards);
					// Re-encoded for the queue: "T|1|pid|C|[a1]" becomes "T|[a1]|1".
					nextOperation = "T|" + playerCards + "|" + playerIndex;
					operationsQueue.add(nextOperation);
				}
				
				messagesQueue.clear();
			} else if (operation.equals(OPERATION_PASS_MSG_HEADER)) {
				int playerIndex = Integer.parseInt(tokens[1]);
				if (!isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
					return;
				}
				// The turn moves when the queued pass is played (dequeueOperations), not here.
				String playerId = tokens[2];
				
				int last_thrown_player_index = -1 ;
				// A pass that carries "T|lead" moves lastThrownIndex at once, before the pass
				// itself is replayed.
				if (tokens.length >= 5) {
					String tOperation =  tokens[3];
					if (tOperation != null && tOperation.equals("T")) {
						last_thrown_player_index = Integer.parseInt(tokens[4]);
						if (isPlayerIndex(last_thrown_player_index)) {
							lastThrownIndex = last_thrown_player_index;
						}
					}
				}
				
				// if the player with the turn is a player that has finished the cards, we will not display the pass text
				if (turnWinnersIndexes == null || ! turnWinnersIndexes.contains(playerIndex)) {
					// There is no label for my own position; 0 to 2 are the other seats.
					int playerLociIndex = determineLayoutIndex(playerIndex);
					
					actPassText = null;						
					switch (playerLociIndex) {
					case 0:
						actPassText = passText0;
						break;
					case 1:
						actPassText = passText1;
						break;
					case 2:
						actPassText = passText2;
						break;
					}
					
					// display the pass text in order to show to the users the active player
					if (actPassText != null) {
						actPassText.setVisibility(TextView.VISIBLE);
					}
				}
			
				// Only the seat goes into the queue.
				String nextOperation = "P|" + playerIndex;
				operationsQueue.add(nextOperation);
				
				messagesQueue.clear();
			}  else if (operation.equals(FINISHED_CARDS_MSG_HEADER)) {
				int playerIndex = Integer.parseInt(tokens[1]);
				// "F|seat|delta": the second token here is the delta, not a player id.
				int scoreDelta = Integer.parseInt(tokens[2]);
					
				if (!isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
					return;
				}
				turnIndexScores.put(playerIndex, scoreDelta);
				// setScore runs only once four distinct indexes have a delta. A repeat for the
				// same index overwrites its earlier delta; the map is cleared for the next hand.
				if (turnIndexScores.size() == 4) {
					setScore();
					turnIndexScores.clear();
				}
				
				messagesQueue.clear();
			} else if (operation.equals(SWAP_CARD_FIRST_LAST)) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				String nextOperation;
				if (tokens.length >= 5 && tokens[3].equals(CARDS_MSG_HEADER) && isPlayerIndex(playerIndex)) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "adding swap playerCard. " + playerCards + " to queue");
					nextOperation = "W|" + playerCards + "|" + playerIndex;
					// While a new hand's deal is running, swaps of automatic seats wait in
					// operationsQueueTmp.
					if (! game.getPlayers()[playerIndex].isHuman() && newTurnRuning) {
						operationsQueueTmp.add(nextOperation);
					} else {
						operationsQueue.add(nextOperation);
					}
				}
				
			} else if (operation.equals(OPERATION_AUTO_MNG_MSG_HEADER)) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				// An "A" message needs the automatic seat as its fourth token.
				if (tokens.length < 4 || !isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Invalid automatic player message");
					return;
				}
				// The fourth token is the seat of an automatic player, appended to the list of the
				// sender's seat; repeats are kept.
				int autoPlayerIndex = Integer.parseInt(tokens[3]);
				
				List<Integer> autoPlayersManaged = autoPlayersManagersMap.get(playerIndex);
				if (autoPlayersManaged == null) {
					autoPlayersManaged = new ArrayList<Integer>();
					autoPlayersManagersMap.put(playerIndex, autoPlayersManaged);
				}
				autoPlayersManaged.add(autoPlayerIndex);
			} 
		} finally {
			log.debug("[processMessageReceived] " + "END");
		}
	}

	private void manageSwapOperation(final String cardSwap, final int playerIndex) {
		log.debug("[manageSwapOperation] " + "INIT");
		try {
			// Recorded so that the delayed run can replay it once more.
			playerCardSwap.put(playerIndex, cardSwap);
			// Immediate replay. If it already moved the card, the delayed replay finds no view and
			// changes nothing.
			swapCardAuto(cardSwap, playerIndex);
			Handler manageCardSwapHandler = new Handler();
	    	manageCardSwapHandler.postDelayed(new Runnable() {
		        @Override
		         public void run() {
		        	int pIndex = -1;
		        	String cardSwap = null;
		        	// Takes the first entry of the HashMap, whichever seat it holds. With several
		        	// pending swaps, that order isn't the order of arrival.
		        	for (Map.Entry<Integer,String> entry : playerCardSwap.entrySet()) {
		        		pIndex = entry.getKey();
		        		cardSwap = entry.getValue();
		        		break;
		        	}
		        	
		        	// With an empty map pIndex is -1, and removing it changes nothing.
		        	playerCardSwap.remove(pIndex);
		        		
		        	if (cardSwap != null && ! cardSwap.isEmpty()) {
		        		log.debug("Runnable swapping playerCard. " + cardSwap);
		        		swapCardAuto(cardSwap, pIndex);
		        			
		    			messagesQueue.clear();
		        	}
		         }
	    	 }, TIME_ELAPSE);
		} finally {
			log.debug("[manageSwapOperation] " + "END");
		}
	}

	@Override
	public void startGame(View view) {
		log.debug("[startGame] " + "INIT");
		try {		
			quitGameBtnMltp.setVisibility(View.GONE);
			newGameLabel.setVisibility(View.GONE);
			
			super.startGame(view);
			
			((MultiplRealTimeActivity)activity).mPlaying = true;
		    if (((MultiplRealTimeActivity)activity).mCurScreen != R.id.screen_game) {
		    	((MultiplRealTimeActivity)activity).switchToScreen(R.id.screen_game);
		    }
		} finally {
			log.debug("[startGame] " + "END");
		}
	}	

	private void startNewHand() {
		log.debug("[startNewHand] " + "INIT");
		try {
			// reset the counter before it is set again
			newHandPlayersCount = 0;
			
			// Only the device of the last hand's loser, or the device managing that seat when it
			// is automatic, deals; it then sends "N" from specificStartPlaying. The other devices
			// wait for those messages.
			if (MultiPlayerGamePlay.this.myIndex == MultiPlayerGamePlay.this.lastLooserIndex
					|| isAutomaticPlayerManagedByMe(lastLooserIndex)) {
				log.debug("[startNewHand] " + "I'm starting the new hand");
				iAmHandInitiator = true;
				game.setMltplIAmNotInitiator(false);
				super.startGame(null);
			}
			// Left as non-initiator so that received hands are kept at the next start.
			game.setMltplIAmNotInitiator(true);
		} finally {
			log.debug("[startNewHand] " + "END");
		}
	}

	private void startNewGame() {
		log.debug("[startNewGame] " + "INIT");
		try {
			((MultiplRealTimeActivity)activity).amITheInitiator = false;
			iAmHandInitiator = false;
			newGamePlayersCount = 0;
			
			// lastLooserIndex must be set before it indexes the players array. The loser's device
			// deals, or its manager when the seat is automatic.
			if (lastLooserIndex > -1 && (MultiPlayerGamePlay.this.myIndex == MultiPlayerGamePlay.this.lastLooserIndex
					|| (! game.getPlayers()[lastLooserIndex].isHuman() && isAutomaticPlayerManagedByMe(lastLooserIndex)))) {
				log.debug("[startNewGame] " + "I'm starting the new game");
				((MultiplRealTimeActivity)activity).amITheInitiator = true;
				game.setMltplIAmNotInitiator(false);
				
				// Marks that this device dealt the new game.
				newGameRunning = true;
				
				super.startGame(null);
			}
			game.setMltplIAmNotInitiator(true);
		} finally {
			log.debug("[startNewGame] " + "END");
		}
	}

	@Override
	public void onRealTimeMessageSent(int statusCode, String mesageId, String partecipantId) {		
		log.debug("[onRealTimeMessageSent] " + "INIT with messageStatus: [" + statusCode + "] messageId: [" + mesageId + "] partecipantId: [" + partecipantId + "]");
		try {
			if (DBMultiplayerMessagesMng.STATUS_PARTICIPANT_NOT_CONNECTED == statusCode) {
	        	log.debug("[onRealTimeMessageSent] " + "Message not sent. Other partecipant not connected!!!");
	        	
	    		if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	    		
	    		// A human seat with this id is handled exactly like a player who left the room.
	    		for (Player p : game.getPlayers()) {
	    			if (p.getPlayerId().equals(partecipantId) && p.isHuman()) {
	    				// a human participant not connected is handled like a player who left
	    				List<String> playerIdsLeft = new ArrayList<String>(1);
	    				playerIdsLeft.add(partecipantId);
	    				
	    				onPlayerLeftShowMessage(((MultiplRealTimeActivity)activity).room, playerIdsLeft);
	    			}
	    		}
	        } else if (DBMultiplayerMessagesMng.STATUS_REAL_TIME_ROOM_NOT_JOINED == statusCode) {
	        	log.debug("[onRealTimeMessageSent] " + "Message not sent. Other partecipant not joined or not connected!!!");
	        	
	        	if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	        	
	        } else if (DBMultiplayerMessagesMng.STATUS_OK == statusCode) {
	        	// the message was sent, so the retry counter is reset
	        	if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	        } else {
	        	// The counter is per participant, not per message.
	        	int msgSendCounter = 0;
	        	Integer msgSendCounterObj = this.messageSentCount.get(partecipantId);
	        	if (msgSendCounterObj == null) {
	        		msgSendCounterObj = msgSendCounter;
	        		this.messageSentCount.put(partecipantId, msgSendCounterObj);
	        	}
	        	log.debug("[onRealTimeMessageSent] " + "messageSentCount for partecipantId " + partecipantId + " is " + msgSendCounterObj);
	        	msgSendCounter = msgSendCounterObj;
	
	        	Map<String, String> messagesSentMap = this.lastMessageSent.get(partecipantId);
	        	
	        	if (msgSendCounter >= MAX_MESSAGE_RETRY) {
	        		log.debug("[onRealTimeMessageSent] " + "Max number of send message retries. I'm stopping retrying");
	        		// the max number of retries was reached, so the message is dropped
	        		if (messagesSentMap != null) {
	        			String messageSent = messagesSentMap.remove(mesageId);
	        			log.debug("[onRealTimeMessageSent] " + messageSent + " removed from map");
	        		}
	        	} else if (messagesSentMap != null) {
	        	
	        		String messageSent = messagesSentMap.get(mesageId);
	        		log.debug("[onRealTimeMessageSent] " + "Retrying to send message. Retry number: " + msgSendCounterObj + " message: " + messageSent);
	            	
	        		// A body already removed, or never stored, is not resent and the counter
	        		// doesn't move.
	        		if (messageSent != null && ! messageSent.isEmpty()) {
	            		log.debug("[onRealTimeMessageSent] " + "Sending message...");
	        			// The resend goes through sendRealiableMsgToPlayers, which sends to every
	        			// other joined participant, and the body is stored again under its new id.
	        			sendRealiableMsgToPlayers(null, -1, null, null, messageSent);
	            		// The body is removed under its old id.
	            		messageSent = messagesSentMap.remove(mesageId);
	            		log.debug("[onRealTimeMessageSent] " + "Sent message removed: " + messageSent);
	            		// increment the retry counter
	            		msgSendCounterObj = ++msgSendCounter;
	            		this.messageSentCount.put(partecipantId, msgSendCounterObj);
	            	}
	        	}
	        }
		} finally {
			log.debug("[onRealTimeMessageSent] " + "END");
		}
	}

	/**
	 * Only three labels exist, one for each seat other than mine.
	 */
	private void hidePassTexts() {
		log.debug("[hidePassTexts] " + "INIT");
		try {
			if (passText0 != null) {
				passText0.setVisibility(TextView.INVISIBLE);
			}
			if (passText1 != null) {
				passText1.setVisibility(TextView.INVISIBLE);
			}
			if (passText2 != null) {
				passText2.setVisibility(TextView.INVISIBLE);
			}
		} finally {
			log.debug("[hidePassTexts] " + "END");
		}
	}

	/**
	 * True when the seat holds a player with this id and a non-empty hand. playerIndex must be
	 * inside the players array.
	 */
	private boolean playerInitiatedBefore(String participantId, int playerIndex) {
		log.debug("[playerInitiatedBefore] " + "INIT with partecipantId: " + participantId + " and playerIndex: " + playerIndex);
		boolean playerInitiatedBefore = false;

		try {
			if (participantId == null || participantId.isEmpty() || players == null || players.length == 0) {
				log.debug("[playerInitiatedBefore] " + "No conditions to verify");
				return false;
			}
			
			Player p = players[playerIndex];
			if (p != null && p.getPlayerId() != null && p.getPlayerId().equals(participantId) && p.getHand() != null && p.getHand().getCardsM() != null
					&& ! p.getHand().getCardsM().isEmpty()) {
				playerInitiatedBefore = true;
			}
			return playerInitiatedBefore;
	    } finally {
	    	log.debug("[playerInitiatedBefore] " + "END with result: " + playerInitiatedBefore);
	    }
	}

	private boolean isPlayerIndex(int index) {
		// Range check against the game's players, or against the players field before a game
		// exists; false when neither is set.
		Player[] plrs = (game != null && game.getPlayers() != null) ? game.getPlayers() : players;
		return plrs != null && index >= 0 && index < plrs.length;
	}

	private void setProfileImageFromUri(final Player player, final ImageView imgView){
		log.debug("[setProfileImageFromUri] "+"INIT");
		// With no player or no photo, the default icon is rounded and cached on the player.
		if(player==null || player.getPlPhotoUri()==null){
			log.debug("[setProfileImageFromUri] "+"Player photo uri is null");
			Bitmap profileBtmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.none_profile_icon);
			RoundImage roundImg=new RoundImage(profileBtmp);
			imgView.setImageDrawable(roundImg);
			if(player!=null){
        		player.setRoundImage(roundImg);
			}
		}else{
			// A cached round image is reused without loading again.
			if(player.getRoundImage()!=null){
				log.debug("[setProfileImageFromUri] "+"Player rounded photo is created before. I'm using it");
				//round image is created.
				setRoundProfileImg(player.getRoundImage(),imgView);
			}else{
				// Loading is asynchronous. The view and the cache are set in the callback, with
				// the default icon when no drawable arrives.
				log.debug("[setProfileImageFromUri] "+"Creating rounded photo for player "+player.getName());
				//round image is not created. Let's create it here.
				ImageManager.create(activity).loadImage(new ImageManager.OnImageLoadedListener() {
			        @Override
			        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestDrawable) {
			        	try{
			        	    Bitmap profileBtmp;
							if(drawable==null){
								log.debug("ImageManager.OnImageLoadedListener:"
										+"[onImageLoaded]"+"drawable is null");
								profileBtmp=BitmapFactory.decodeResource(activity.getResources(),
										R.drawable.none_profile_icon);
								prepareAndSetRoundImage(player, imgView, profileBtmp, true);
							}else{
								log.debug("ImageManager.OnImageLoadedListener:"
										+"[onImageLoaded]"+"drawable is not null");
								profileBtmp=((BitmapDrawable)drawable).getBitmap();
								prepareAndSetRoundImage(player, imgView, profileBtmp, true);
							}
			        	}catch(Exception e){
			        		log.error("onImageLoaded", e);
			        	}
			        }
			    }, player.getPlPhotoUri());
				log.debug("[setProfileImageFromUri] "+"END");
			}
		}

	}

	private void prepareAndSetRoundImage(Player player, ImageView imgView, Bitmap profileBtmp, boolean createRoundImg){
		log.debug("[prepareAndSetRoundImage] "+"INIT with profileBtmp = "+profileBtmp);
		// A null bitmap leaves the view unchanged.
		if(profileBtmp!=null){
        	RoundImage roundImg=new RoundImage(profileBtmp);
        	if(createRoundImg){
        		player.setRoundImage(roundImg);	
        	}
        	setRoundProfileImg(roundImg,imgView);
		}
		log.debug("[prepareAndSetRoundImage] "+"END");
	}

	private void setRoundProfileImg(RoundImage roundImg,ImageView imgView){
		log.debug("[setRoundProfileImg] "+"INIT");
		try{
			
			imgView.setImageDrawable(roundImg);
			
		}finally{
			log.debug("[setRoundProfileImg] "+"END");
		}
	}

	@Override
	public void changeCards(View v) {
		log.debug("[changeCards] "+"INIT");
		try {
			// Toggles the rearranging of my cards. Entering shows a border and the play label and
			// hides pass and throw, tagging each "WAS_VISIBLE". Leaving restores the buttons so
			// tagged and clears their tags.
			if (!this.canChangeCards) {
				if(bottomLayout!=null){
					bottomLayout.setBackground(activity.getResources().
							getDrawable(R.drawable.border));
				}
				this.changeBtn.setActivated(true);
				this.changeBtn.setText(R.string.btn_play_text);
				if(passBtn.getVisibility()==View.VISIBLE){
					passBtn.setTag("WAS_VISIBLE");
					passBtn.setVisibility(View.INVISIBLE);
				}
				if(throwBtnMltpl.getVisibility()==View.VISIBLE){
					throwBtnMltpl.setTag("WAS_VISIBLE");
					throwBtnMltpl.setVisibility(View.GONE);
				}
										
				this.canChangeCards = true;
				
			} else {
				this.changeBtn.setActivated(false);
				this.changeBtn.setText(R.string.btn_change_cards_text);
				if(bottomLayout!=null){
					bottomLayout.setBackground(null);
				}
				if(passBtn.getTag()!=null && "WAS_VISIBLE".equals(passBtn.getTag())){
					passBtn.setTag("");
					passBtn.setVisibility(View.VISIBLE);
				}
				if(throwBtnMltpl.getTag()!=null && "WAS_VISIBLE".equals(throwBtnMltpl.getTag())){
					throwBtnMltpl.setTag("");
					throwBtnMltpl.setVisibility(View.VISIBLE);
				}
					
				this.canChangeCards = false;
			}
		} finally {
			log.debug("[changeCards] "+"END");
		}

	}

	private void countAndStartNewHand(){
		// Each call lowers the count and posts one tick. The tick shows the count and calls again
		// until the count reaches 0, then calls startNewHand and resets. Starting from 10, that is
		// 10 posts of countTimeElapse.
		newHandLoadingCount--;
		// Reuses any runnable already set. The reset after each countdown nulls both, so the next
		// countdown builds its own.
		if(lHandler==null){
			lHandler=new Handler();
			lStartingRunable = new Runnable() {

				@Override
				public void run() {
						newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));

						if(newHandLoadingCount<=0){
							startNewHand();
							resetNewHandLoadingCount();
						}else{
							countAndStartNewHand();
						}
				}
			};
		}
		log.debug("countTimeElapse: "+countTimeElapse);
		log.debug("loadingCount: "+newHandLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);					
	}

	private void countAndStartNewGame(){
		// The same pattern for a new game, starting from 20; winnerPopUpCountdown falls at the
		// same ticks.
		newGameLoadingCount--;
		winnerPopUpCountdown--;
		if(lHandler==null){
			lHandler=new Handler();
			lStartingRunable = new Runnable() {

				@Override
				public void run() {
						newHandloadingCountText.setText(String.valueOf(newGameLoadingCount));

						if(newGameLoadingCount<=0){
							// The new game is dealt only when the billing helper allows
							// multiplayer; the count is reset either way.
							if(
								((MultiplRealTimeActivity) activity).mBillUtil!=null
								&& 
								((MultiplRealTimeActivity) activity).mBillUtil.canPlayMultiplayer()
								){
								startNewGame();	
							}
							resetNewGameLoadingCount();
						}else{
							// close the winner's time refund dialog once its countdown is over
							if(
								winnerPopUpCountdown<=0
								&&
								((MultiplRealTimeActivity) activity).mBillUtil!=null
								&&
								((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund!=null
								){
								try{
									((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund.dismiss();
									((MultiplRealTimeActivity) activity).mBillUtil.dialogWinnerTimeRefund=null;
								}catch(Exception e){
									log.warn("[countAndStartNewGame] Error dismissing dialog",e);
								}
								
							}
							countAndStartNewGame();
						}
				}
			};
		}
		log.debug("countTimeElapse: "+countTimeElapse);
		log.debug("loadingCount: "+newGameLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);					
	}

	private void resetNewHandLoadingCount(){
		// Back to 10 and shown, with the tick runnable dropped.
		newHandLoadingCount=NEW_HAND_COUNT_N;
		newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
		resetLocalRunnable();
	}

	private void resetNewGameLoadingCount(){
		newGameLoadingCount=NEW_GAME_COUNT_N;
		winnerPopUpCountdown=NEW_GAME_WINNER_TIME_REFUND_N;
		newHandloadingCountText.setText(String.valueOf(newGameLoadingCount));
		resetLocalRunnable();
	}

	private void resetLocalRunnable(){

		// Removes a pending tick before dropping the handler.
		if(lHandler!=null){
			lHandler.removeCallbacks(lStartingRunable);
		}
		lHandler=null;
		lStartingRunable=null;
	}

	/**
	 * Only a call with a non-zero score and a connected client submits, and pointsSended blocks
	 * later calls. A total of 5300 or more also unlocks an achievement.
	 */
	public void sendPointsToLeaderboard(){
		log.debug("[sendPointsToLeaderboard] "+"INIT");
		try{
			if(totScore==0){
				log.debug("[sendPointsToLeaderboard] "+"totScore is 0");
				return;
			}
			
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				
				if(pointsSended){
					log.debug("[sendPointsToLeaderboard] "+"Points sended before.");
				}else{
					log.debug("[sendPointsToLeaderboard] "+"Sending score "+totScore);
					Games.Leaderboards.submitScore( mGoogleApiClient,activity.getString( R.string.multiplayer_ranking_id ), totScore );
					pointsSended=true;
					
					
					if(totScore>=5300){
						Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_collect_5300_points);
					}
					
				}

			}else{
				log.debug("[sendPointsToLeaderboard] "+"mGoogleApiClient not connected.");
			}
		}finally{
			log.debug("[sendPointsToLeaderboard] "+"END");
		}
	}

	private void setAutoPlayerInfo(Player autoPlayer,int playerIndex){
		log.debug("[setAutoPlayerInfo] "+"INIT");
		try{
			// Seat 2 becomes "Player 3".
			autoPlayer.setName("Player "+(playerIndex+1));
			autoPlayer.setPlPhotoUri(null);
			autoPlayer.setRoundImage(null);
			
			// The name is written at the seat's screen position, and its photo view is hidden.
			int layoutIndex=determineLayoutIndex(playerIndex);

			playerNamesTxtV[layoutIndex].setText(autoPlayer.getName());
			noneProfileImg[layoutIndex].setVisibility(View.GONE);
			
		}finally{
			log.debug("[setAutoPlayerInfo] "+"END");
		}
	}

	@Override
	protected void setActiveLayoutToPlay(int activePlayer) {
		log.debug("[setActiveLayoutToPlay] "+"INIT");
		try{
			stopChronometer();
			super.setActiveLayoutToPlay(activePlayer);
			
			
			if(game.getPlayers()[activePlayerIndex].isHuman() && !swapingCards){
				switch (activePlayer) {
					case 0:
						this.chronometerFrame_0.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_0);
						break;
					case 1:
						this.chronometerFrame_1.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_1);
						break;
					case 2:
						this.chronometerFrame_2.setVisibility(View.VISIBLE);
						startChronometer(chronometerText_2);
						break;
					case 3:
						this.chronometerFrame_3.setVisibility(View.VISIBLE);	
						startChronometer(chronometerText_3);
						break;
				}
			}

		}finally{
			log.debug("[setActiveLayoutToPlay] "+"END");
		}

	}

	public void stopChronometer(){
		log.debug("[stopChronometer] "+"INIT");
		try{
			// The frames at all four positions are hidden.
			if(countDownTimer!=null){
				countDownTimer.cancel();
				countDownTimer=null;
			}
			this.chronometerFrame_1.setVisibility(View.GONE);
			this.chronometerFrame_2.setVisibility(View.GONE);
			this.chronometerFrame_3.setVisibility(View.GONE);	
			this.chronometerFrame_0.setVisibility(View.GONE);
		}finally{
			log.debug("[stopChronometer] "+"END");
		}
	}

	private void startChronometer(TextView chrontometerText){
		log.debug("[startChronometer] "+"INIT");
		try{
			final TextView text=chrontometerText;
			// Runs MILLISECONDS_TIME_LIMIT in ticks of TICK_TIME_INTERVAL and writes the time
			// left.
			countDownTimer =
				new CountDownTimer(MILLISECONDS_TIME_LIMIT, TICK_TIME_INTERVAL) {
				    public void onTick(long millisUntilFinished) {
				    	// Minutes within the hour and seconds within the minute: 29000 ms gives 0
				    	// and 29, shown as "00:29".
				    	text.setText(String.format(CHRONO_FORMAT, 
				    			TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)-
				    			TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
				    			TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
				    			TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
				    		));
				    }
	
				    // Time is up for whichever human seat is active; chronometerFinished acts only
				    // for mine.
				    public void onFinish() {
				    	text.setText("00:00");
				    	chronometerFinished();
				    }
				 }.start();
		}finally{
			log.debug("[startChronometer] "+"END");
		}
	}

	private void showMsgNotConnected(){
		log.debug("[showMsgNotConnected] "+"INIT");
		try{
	        final Dialog dialog;    
	        dialog = new Dialog(activity);  
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.custom_msg_popup); 
	        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	        TextView message=(TextView) dialog.findViewById(R.id.msgText);
	        message.setText(activity.getString(R.string.connection_instable_msg));
	        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
	        wmlp.windowAnimations = R.anim.popupanim;
	        dialog.show();
	        // Closed after 4000 ms; the game is then quit whether or not dismissing worked.
	        new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	try{
	            		dialog.dismiss();
	            	}catch(Exception e){
	            		log.warn("[showMsgNotConnected] Error dismissing dialog", e);
	            	}
	                ((MultiplRealTimeActivity) activity).quitGame(null);
	            }
	        }, 4000);
		}finally{
			log.debug("[showMsgNotConnected] "+"END");
		}
	}

	private void chronometerFinished(){
		log.debug("[chronometerFinished] "+"INIT");
		try{
			if(!amIStillConnectedToRoom()){
				showMsgNotConnected();
				return;
			}
			if(activePlayerIndex==myIndex){
				
				// Blocks throwCard taps while the automatic move runs.
				throwingauto=true;
				
				// mandatory is throwing one card.
				if(first2StartIndex==myIndex || lastThrownIndex==myIndex){
					passBtn.setVisibility(View.INVISIBLE);
					// By default my rightmost card is thrown.
					View childView = bottomLayout.getChildAt(bottomLayout.getChildCount()-1);				
					if(first2StartIndex==myIndex && !((THREE_OF_SPADES_IMG_NAME.equals(String.valueOf(childView.getTag()))))){
						for(int i = bottomLayout.getChildCount()-1;i>=0;i--){
							childView=bottomLayout.getChildAt(i);
							if(THREE_OF_SPADES_IMG_NAME.equals(String.valueOf(childView.getTag()))){
								break;
							}
						}
					}

					if(animatedViews!=null){
						animatedViews.clear();
					}
					// throwAuto clears throwingauto, and the "T" message is sent after it.
					throwAuto(String.valueOf(childView.getTag()),false);
					
					sendRealiableMsgToPlayers(OPERATION_THROWN_CARDS_HEADER,myIndex,mMyId,String.valueOf(childView.getTag()),null);	
				}
				// pass
				else{
					// GamePlay's pass is used, and the flag is cleared at once.
					super.passHand(null);
					throwingauto=false;
				}
			}
		}finally{
			log.debug("[chronometerFinished] "+"END");
		}
	}

    // check if I am still connected to room
	private boolean amIStillConnectedToRoom(){
		log.debug("[amIStillConnectedToRoom] "+"INIT");
		RoomPlayer player=null;
		boolean iAmConnected=true;
		try{
			for (Iterator<RoomPlayer> i = mParticipants.iterator(); i.hasNext(); ) {
				player = i.next();
				if(player.getPlayerId().equals(mMyId)){
					iAmConnected=Utilities.isNetworkAvailable(activity) 
							&& player.isConnectedToRoom() 
							&& player.getStatus()!=6
							&& player.getStatus()!=4;
					return iAmConnected;
				}
			}
		}finally{
			log.debug("[amIStillConnectedToRoom] "+"END with iAmConnected: "+iAmConnected);
		}

		return iAmConnected;
	}

}
