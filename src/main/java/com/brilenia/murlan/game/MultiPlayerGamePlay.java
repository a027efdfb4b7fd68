package com.brilenia.murlan.game;

import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.vo.MessageContainerVo;
import com.brilenia.murlan.util.CardMovingMediatorImpl;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.brilenia.murlan.util.paint.RoundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Game play for real-time multiplayer matches.
 */
public class MultiPlayerGamePlay extends GamePlay  implements IDBRealTimeMltplMsgCallBack{

	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
	
	Button throwBtnMltpl; 

	private TextView newGameLabel;
	

	private Button quitGameBtnMltp;

	protected ImageView pointsProfileImage0;
	protected ImageView pointsProfileImage1;
	protected ImageView pointsProfileImage2;
	protected ImageView pointsProfileImage3;

	protected ImageView[] noneProfileImg;

	protected RoundView timerIcon;
	

	/**
	 * Minutes and seconds, zero-padded: 30 seconds prints "00:30".
	 */
	private static final String CHRONO_FORMAT = "%02d:%02d";

	private static final int TICK_TIME_INTERVAL = 1000;

	protected FrameLayout chronometerFrame_0;
	protected TextView chronometerText_0;
	protected FrameLayout chronometerFrame_1;
	protected TextView chronometerText_1;
	protected FrameLayout chronometerFrame_2;
	protected TextView chronometerText_2;
	protected FrameLayout chronometerFrame_3;
	protected TextView chronometerText_3;

	/**
	 * The countdown limit is 30 seconds, which is 30 ticks of TICK_TIME_INTERVAL.
	 */
	private static final int MILLISECONDS_TIME_LIMIT = 30000;

	private CountDownTimer countDownTimer;

	private Handler lHandler;

	private Runnable lStartingRunable;

	private static final int NEW_HAND_COUNT_N = 10;
	
	private static final int NEW_GAME_COUNT_N = 20;

	static final int MAX_MESSAGE_RETRY = 3;



	/**
	 * Maps each seat index to the layout that holds that seat's cards. It is rebuilt on every call
	 * to specificStartPlaying.
	 */
	private Map<Integer, LinearLayout> indexedLayouts;



	/**
	 * The second argument is null here. Players are supplied later through createPlayersAndStart.
	 */
	public MultiPlayerGamePlay(MultiplRealTimeActivity nActivity) {
		super(nActivity, null);
		difficultyLevel = 3;
	}


	private String mMyId;
	

	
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
			// Shows the starting new-hand count before any countdown has run.
			newHandloadingCountText.setText(String.valueOf(this.newHandLoadingCount));
		} finally{
			// This logs END even when a lookup or cast above throws.
			log.debug("[initialize] "+"END");
		}
	}

	String mRoomId = null;

	ArrayList<RoomPlayer> mParticipants = null;
	
	public void createPlayersAndStart(String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId,
			ArrayList<RoomPlayer> mParticipants) {
		log.debug("[createPlayersAndStart] "+"INIT");
		try {
			timerIcon = new RoundView(activity);
			players = null;
			// There are always four slots, whatever the number of participants. Slots not filled
			// by the loop stay null.
			players = new Player[4];
			int index = 0;
			// Only participants that pass the status check get a seat. index counts only those, so
			// seats are packed from 0 in list order. myIndex is set only when the local id matches
			// a kept participant.
			for(RoomPlayer p : mParticipants){
				if(p.getStatus() == 2 && p.getStatus() != 4){
					Uri imgUri = Uri.parse(p.getIconImageUri());
					players[index] = new Player(p.getDisplayName(), p.getPlayerId(), true, imgUri);
					if(p.getPlayerId().equals(mMyId)){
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
			// The Game is built before super.start() so that init() finds game non-null and keeps
			// these players.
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
			// In multiplayer, game is already set by createPlayersAndStart. The other branches
			// choose a random starter and then pick a Game constructor based on which player data
			// is set.
			if (game != null){
				log.debug("[init] "+ "Game initiated by multiplayer game play");
			} else {
				log.debug("[init] "+ "players: "+ players);
				super.setRandomStarterIndex();
				if(players != null){//Multiplayer
					log.debug("[init] "+ "initiating game with pre setted players");
					game = new Game(players);
				} else if(this.playersName != null && this.starterIndex != null) {
					log.debug("[init] "+ "initiating game with pre setted player names");
					game = new Game(this.playersName, Integer.valueOf(myIndex), this.difficultyLevel);
				} else if(this.starterIndex != null) {
					log.debug("[init] "+ "initiating game with myIndex, myName and difficultyLevel");
					game = new Game(Integer.valueOf(myIndex), this.myName, this.difficultyLevel);
				} else {
					log.debug("[init] "+ "initiating game with myIndex and difficultyLevel");
					game = new Game(Integer.valueOf(myIndex), this.difficultyLevel);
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
			indexedLayouts = new HashMap<Integer, LinearLayout>();
			for(int i=0; i<players.length; i++){
				// The default of 2 is the right-hand name and card-count slot, so branches that
				// choose rightLayout leave it as it is. The slots are 0 left, 1 top, 2 right and 3
				// bottom, and the profile images use the same order.
				int containerId = 2;
				int[] firstCard2Body = new int[]{0,0};
				Player pl = players[i];

				LinearLayout pLayout = null;
				// Seats are placed relative to the local player. An offset of (i - myIndex + 4) %
				// 4 gives 0 for bottom, 1 for left, 2 for top and 3 for right. For myIndex 2, seat
				// 0 is top, seat 1 is right and seat 3 is left.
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
				// containerId indexes the four-element name, card-count and image arrays, so every
				// seat has to resolve to 0..3 by this point.
				playerNamesTxtV[containerId].setText(getPlayerNameToPrint(pl.getName()));
				player_cardsText[containerId].setText("("+pl.getHand().getCardsM().size()+")");
				log.debug("[specificStartPlaying] "+ "nameTextIndex: "+ containerId);
				this.setProfileImageFromUri(pl, noneProfileImg[containerId]);
				playerNamesTxtV[containerId].setVisibility(View.VISIBLE);
				player_cardsText[containerId].setVisibility(View.VISIBLE);
				indexedLayouts.put(i, pLayout);
				// On the first hand (lastLooserIndex below zero) only the room initiator sends
				// each seat's starting cards. On later hands the player who started the hand sends
				// them as a new turn instead. The card keys are sent in the key set's toString
				// form.
				if(((MultiplRealTimeActivity) activity).amITheInitiator && this.lastLooserIndex < 0){
					sendRealiableMsgToPlayers(MultiPlayerGamePlay.OPERATION_INIT_HEADER, i, pl.getPlayerId(),pl.getHand().getCardsM().keySet().toString(), null);
				} else if(this.iAmHandInitiator){
					sendRealiableMsgToPlayers(MultiPlayerGamePlay.OPERATION_NEW_TURN_HEADER, i, pl.getPlayerId(),pl.getHand().getCardsM().keySet().toString(), null);
				}
				
				setLayoutCards(pLayout, pl, i, firstCard2Body);



			}
			// This is cleared only after every seat has been sent, so the next hand does not send
			// again unless the flag is set again.
			this.iAmHandInitiator = false;
			// This is read after the loop, so it is the hand held by the Game's player at myIndex.
			myCards = game.getPlayers()[this.myIndex].getHand().getCardsM();
		} finally{
			log.debug("[specificStartPlaying] "+"END");
		}

	}

	private String getPlayerNameToPrint(String playerName) {
		log.debug("[getPlayerNameToPrint] "+"INIT with playerName: "+playerName);
		try {
			// Names of eight characters or fewer are shown unchanged. If the name has a space, the
			// first word becomes its initial and the remaining words, each followed by a dot, are
			// cut to five characters: "Abc Defghijk" gives "A.Defgh..". Without a space the name
			// is cut to six characters: "Abcdefghij" gives "Abcdef...". playerName must not be
			// null.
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
	
	public static final String CARDS_MSG_HEADER = "C";

	public static final String FINISHED_CARDS_MSG_HEADER = "F";

	public static final String SCORE_MSG_HEADER = "S";
	
	public static final String TURN_MSG_HEADER = "T";
	
	public static final String MESSAGE_DELIMITER = "|";

	/**
	 * String.split takes a regular expression, where a bare | means alternation, so the delimiter
	 * is escaped before splitting.
	 */
	public static final String MESSAGE_SPLITTER = "\\"+MESSAGE_DELIMITER;

	private List<MessageContainerVo> messagesQueue = new ArrayList<>();
	
	private LinkedList<String> operationsQueue = new LinkedList<>();

	public static final String OPERATION_LOG_MSG_HEADER = "L";
	
	public static final String OPERATION_PASS_MSG_HEADER = "P";
	
	public static final String OPERATION_THROWN_CARDS_HEADER = "T";
	
	public static final String OPERATION_NEW_TURN_HEADER = "N";
	
	public static final String READY_TO_PLAY_HEADER = "R";

	protected boolean isNewTurnNext = false;

	/**
	 * The loading counters start from their constants: 10 for a new hand and 20 for a new game.
	 */
	private int newHandLoadingCount = MultiPlayerGamePlay.NEW_HAND_COUNT_N;
	
	private int newGameLoadingCount = MultiPlayerGamePlay.NEW_GAME_COUNT_N;

	private TextView newHandloadingCountText;

	private int countTimeElapse = 1000;
	
	public static final String OPERATION_NEW_GAME_HEADER = "G";
	
	private boolean iAmHandInitiator = false;

	private int newHandPlayersCount = 0;
	
	private int newGamePlayersCount = 0;
	
	public static final String SWAP_CARD_FIRST_LAST = "W";

	public static final String OPERATION_AUTO_MNG_MSG_HEADER = "A";

	private Map<Integer, List<Integer>> autoPlayersManagersMap = new HashMap<>();
	
	boolean doingSwapCards = false;
	
	public static final String OPERATION_INIT_HEADER = "I";
	
	protected boolean wasLastThrownList = false;
	
	public Handler handlerdCron = new Handler();
	
	public Runnable dequeueCronRunnable = null;
	
	public Handler handlerdQueue = new Handler();
	
	TextView actPassText = null;

	private Map<String, Map<String, String>> lastMessageSent = new HashMap<>();

	LinkedList<String> operationsQueueTmp = new LinkedList<>();
	
	private boolean newTurnRuning = false;

	int playersCount = 0 ;	
	

	Map<Integer, String> playerCardSwap = new HashMap<>();
	
	public boolean newGameRunning = false;


	Map<String, Integer> messageSentCount = new HashMap<>();

	private int winnerPopUpCountdown = NEW_GAME_WINNER_TIME_REFUND_N;
	
	boolean throwingauto = false;

	
	private Map<Integer, Integer> turnIndexScores = new HashMap<>();
	
	private static final int NEW_GAME_WINNER_TIME_REFUND_N = 7;
	
}
