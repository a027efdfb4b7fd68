package com.brilenia.murlan.game;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.vo.MessageContainerVo;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.brilenia.murlan.util.paint.RoundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Game play for a four-player real-time room. Other participants' moves arrive as pipe-separated
 * text and become entries of operationsQueue. Failed sends are retried from lastMessageSent.
 */
public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {

	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);

	private String mMyId;

	String mRoomId = null;

	ArrayList<RoomPlayer> mParticipants = null;

	/**
	 * Holds "N" and "G" messages while a deal is in progress. Cleared when the deal completes and
	 * after most other operations.
	 */
	private List<MessageContainerVo> messagesQueue = new ArrayList<MessageContainerVo>();
	
	private Button quitGameBtnMltp;
	
	private TextView newGameLabel;
	
	// queue of the operations received asynchronously from other players
	private LinkedList<String> operationsQueue = new LinkedList<String>();
	
	protected RoundView timerIcon;
	
	// true when this device started the current hand
	private boolean iAmHandInitiator = false;

	
	int playersCount = 0;
	
	public boolean newGameRunning = false;

	
	TextView actPassText = null;
	
	LinkedList<String> operationsQueueTmp = new LinkedList<String>();
	
	/**
	 * Score delta per player index, from "F" messages.
	 */
	private Map<Integer, Integer> turnIndexScores = new HashMap<Integer, Integer>();

	// messages sent, by participant id and message id
	private Map<String, Map<String, String>> lastMessageSent = new HashMap<String, Map<String, String>>();

	// send retries, by participant id
	Map<String, Integer> messageSentCount = new HashMap<String, Integer>();
	
	// counters for manage the received new hand/new game operations from all players
	private int newHandPlayersCount = 0;
	private int newGamePlayersCount = 0;

	// true while the cards of a new hand are being received
	private boolean newTurnRuning = false;
	
	
	
	
	
	/**
	 * Tokens are the operation, the player index, then the player id (a score delta for "F"). A
	 * "C" in the fourth token marks cards in the fifth. A non-numeric index throws
	 * NumberFormatException out of this method.
	 */
	public void processMessageReceived(RealTimeMessage rtm, String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId, ArrayList<RoomPlayer> mParticipants) {
		log.debug("[processMessageReceived] " + "INIT");
		try {
			String partecipantId = rtm.getSenderParticipantId();
			
			// The first non-null client is kept and later ones are ignored.
			if (this.mGoogleApiClient == null) {
				this.mGoogleApiClient = mGoogleApiClient;
			}
			
			if (this.mMyId == null || !this.mMyId.equals(mMyId)) {
				this.mMyId = mMyId;
			}
			
			// The participant list is replaced only when the room id changes; a new list for the
			// same room is ignored.
			if (this.mRoomId == null || this.mRoomId.isEmpty() || !this.mRoomId.equals(mRoomId)) {
				this.mRoomId = mRoomId;
				this.mParticipants = mParticipants;
			}
			
			// Messages whose sender is this device are dropped before parsing.
			if (partecipantId.equals(this.mMyId)) {
				log.debug("[processMessageReceived] " + "Message sended from me. I'm not doing anything");
				return;
			}

			byte[] msg = rtm.getMessageData();
			String message = new String(msg);
			log.debug("[processMessageReceived] Message received: " + message);
			// split takes a regex, so the pipe is escaped. "T|2|id|C|xyz" gives five tokens:
			// operation, player index, player id, the "C" marker and the cards.
			String tokens[] = message.split("\\|");
			String operation = tokens[0];
			log.debug("[processMessageReceived] operation: " + operation);
			
			// Pass texts are hidden for every message, including incomplete ones rejected below.
			hidePassTexts();
			if (tokens.length < 3) {
				log.debug("[processMessageReceived] " + "Incomplete message, ignoring it");
				return;
			}
			if (operation.equals("I")) {
				cardsDistributed = false;
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				if (tokens.length >= 5 && String.valueOf(tokens[3]).equals("C")) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "playerCards. " + playerCards);
					
					// The array is sized for four players on the first deal.
					if (players == null || players.length == 0) {
						players = new Player[4];
					}
					if (playerIndex < 0 || playerIndex >= players.length) {
						log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
						return;
					}
					for (RoomPlayer participant : mParticipants) {
						if (participant.getPlayerId().equals(playerId)) {
							log.debug("[processMessageReceived] " + "initiating player with index: " + playerIndex + " and playerId: " + participant.getPlayerId());
							// A slot already holding the same player id keeps its Player object.
							if (players[playerIndex] == null || !players[playerIndex].getPlayerId().equals(playerId)) {
								Uri participantIconUri = Uri.parse(participant.getIconImageUri());
								players[playerIndex] = new Player(participant.getDisplayName(), participant.getPlayerId(), true, participantIconUri);
							}
							if (participant.getPlayerId().equals(mMyId)) {
								// found the local player
								log.debug("[processMessageReceived] " + "this player is me, setting myIndex: " + playerIndex + " myId: " + mMyId);
								myIndex = playerIndex;
							}
						
							if (game == null) {
								log.debug("[processMessageReceived] " + "initiating game object");
								game = new Game();
							}
							log.debug("[processMessageReceived] " + "Setting player and his cards in game");
							game.initPlayer(playerIndex, players[playerIndex], playerCards);
						
							// The count rises once per matched card message and the game starts on
							// the fourth. An id not found among the participants is not counted.
							playersCount++;
							break;
						}
					}
				}
				
				if (playersCount == 4) {
					super.start();
					startGame(null);
					// Reset so the next deal counts from zero.
					playersCount = 0;
					messagesQueue.clear();
				}
			} else if (operation.equals("N")) {
				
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
				// An out-of-range index, or a player id not in the game, adds no cards and is not
				// counted.
				if (tokens.length >= 5 && String.valueOf(tokens[3]).equals("C") && isPlayerIndex(playerIndex)) {		// player cards						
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
				// The fourth counted hand starts play through the base startGame, which skips this
				// class's button, label and screen handling.
				if (newHandPlayersCount == 4) {
					newHandPlayersCount = 0;
					timerIcon = new RoundView(activity);
					super.startGame(null);
					
					newTurnRuning = false;
					
					messagesQueue.clear();
					
					// Swaps held during the deal are appended in arrival order after play starts.
					if (! operationsQueueTmp.isEmpty()) {
						log.debug("[processMessageReceived] " + "addin all tmp queues to main one");
						operationsQueue.addAll((LinkedList<String>)operationsQueueTmp.clone());
						operationsQueueTmp.clear();
					}
				} 
			} else if (operation.equals("G")) {
				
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
				if (tokens.length >= 5 && String.valueOf(tokens[3]).equals("C") && isPlayerIndex(playerIndex)) {		// player cards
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
				// Same flow as a new hand, but newTurnRuning is left untouched.
				if (newGamePlayersCount == 4) {
					newGamePlayersCount = 0;
					timerIcon = new RoundView(activity);
					super.startGame(null);
					
					messagesQueue.clear();
					
					if (! operationsQueueTmp.isEmpty()) {
						log.debug("[processMessageReceived] " + "addin all tmp queues to main one");
						operationsQueue.addAll((LinkedList<String>)operationsQueueTmp.clone());
						operationsQueueTmp.clear();
					}
				} 
			} else if (operation.equals("T")) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				String nextOperation;
				if (tokens.length >= 5 && String.valueOf(tokens[3]).equals("C") && isPlayerIndex(playerIndex)) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "thrown playerCards. " + playerCards);
					// The queued entry puts the cards before the index, so "T|1|id|C|xyz" becomes
					// "T|xyz|1".
					nextOperation = "T|" + playerCards + "|" + playerIndex;
					operationsQueue.add(nextOperation);
				}
				
				messagesQueue.clear();
			} else if (operation.equals("P")) {
				int playerIndex = Integer.parseInt(tokens[1]);
				if (!isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
					return;
				}
				activePlayerIndex = playerIndex;
				String playerId = tokens[2];
				
				int last_thrown_player_index = -1 ;
				// An optional "T" in the fourth token with an index in the fifth records who threw
				// last. An out-of-range index there is ignored, but the turn still moves.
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
					int playerLociIndex = determineLayoutIndex(activePlayerIndex);
					
					actPassText = null;						
					// Only layout positions 0 to 2 have a pass text; any other position shows
					// none.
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
			
				String nextOperation = "P|" + playerIndex;
				operationsQueue.add(nextOperation);
				
				messagesQueue.clear();
			}  else if (operation.equals("F")) {
				int playerIndex = Integer.parseInt(tokens[1]);
				// Here the third token is a score delta, not a player id.
				int scoreDelta = Integer.parseInt(tokens[2]);
					
				if (!isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Player index out of range: " + playerIndex);
					return;
				}
				turnIndexScores.put(playerIndex, scoreDelta);
				// setScore runs only once four distinct indexes have a delta. A repeat for the
				// same index overwrites its earlier delta, and the map is not cleared here.
				if (turnIndexScores.size() == 4) {
					setScore();
				}
				
				messagesQueue.clear();
			} else if (operation.equals("W")) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				String nextOperation;
				if (tokens.length >= 5 && String.valueOf(tokens[3]).equals("C") && isPlayerIndex(playerIndex)) {								// player cards
					String playerCards = tokens[4];
					log.debug("[processMessageReceived] " + "adding swap playerCard. " + playerCards + " to queue");
					nextOperation = "W|" + playerCards + "|" + playerIndex;
					// Swaps of automatic players that arrive while a new hand's cards are still
					// coming in are held in operationsQueueTmp. They move to operationsQueue once
					// all four hands are set.
					if (! game.getPlayers()[playerIndex].isHuman() && newTurnRuning) {
						operationsQueueTmp.add(nextOperation);
					} else {
						operationsQueue.add(nextOperation);
					}
				}
				
			} else if (operation.equals("A")) {
				int playerIndex = Integer.parseInt(tokens[1]);
				String playerId = tokens[2];
				if (tokens.length < 4 || !isPlayerIndex(playerIndex)) {
					log.debug("[processMessageReceived] " + "Invalid automatic player message");
					return;
				}
				// The fourth token is an integer id appended to that player's list; repeats are
				// kept.
				int myId = Integer.parseInt(tokens[3]);
				
				List<Integer> myIds = autoPlayersManagersMap.get(playerIndex);
				if (myIds == null) {
					myIds = new ArrayList<Integer>();
					autoPlayersManagersMap.put(playerIndex, myIds);
				}
				myIds.add(myId);
			} 
		} finally {
			log.debug("[processMessageReceived] " + "END");
		}
	}
	
	/**
	 * Per automatic player index, the ids announced in "A" messages.
	 */
	private Map<Integer, List<Integer>> autoPlayersManagersMap = new HashMap<Integer, List<Integer>>();
	
	/**
	 * Pending swap per player index, read by the delayed task in manageSwapOperation.
	 */
	Map<Integer,String> playerCardSwap = new HashMap<Integer, String>();
	
	private void manageSwapOperation(final String cardSwap, final int playerIndex) {
		log.debug("[manageSwapOperation] " + "INIT");
		try {
			// A second swap for the same index before the delay ends replaces the pending one.
			playerCardSwap.put(playerIndex, cardSwap);
			swapCardAuto(cardSwap, playerIndex);
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one.
			Handler manageCardSwapHandler = new Handler();
	    	manageCardSwapHandler.postDelayed(new Runnable() {
		        @Override
		         public void run() {
		        	int pIndex = -1;
		        	String cardSwap = null;
		        	// The delayed task takes the first entry in HashMap order. When several
		        	// players' swaps are pending, this need not be the swap this call stored.
		        	for (Map.Entry<Integer,String> entry : playerCardSwap.entrySet()) {
		        		pIndex = entry.getKey();
		        		cardSwap = entry.getValue();
		        		break;
		        	}
		        	
		        	// With an empty map, pIndex stays -1, the remove does nothing and no swap is
		        	// applied.
		        	playerCardSwap.remove(pIndex);
		        		
		        	if (cardSwap != null && ! cardSwap.isEmpty()) {
		        		log.debug("Runnable swapping playerCard. " + cardSwap);
		        		swapCardAuto(cardSwap, pIndex);
		        			
		    			messagesQueue.clear();
		        	}
		         }
	    	 }, 800);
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
		    // Switches only when another screen is showing.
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
			
			// The last loser deals the new hand. For an automatic loser, the device that manages
			// it deals.
			if (MultiPlayerGamePlay.this.myIndex == MultiPlayerGamePlay.this.lastLooserIndex
					|| isAutomaticPlayerManagedByMe(lastLooserIndex)) {
				log.debug("[startNewHand] " + "I'm starting the new hand");
				iAmHandInitiator = true;
				// The not-initiator flag must be false while super.startGame runs, so this device
				// acts as dealer. It is set back to true right after on every path, including on
				// devices that do not deal.
				game.setMltplIAmNotInitiator(false);
				super.startGame(null);
			}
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
			
			// lastLooserIndex is checked first, because -1 would index outside the players array.
			if (lastLooserIndex > -1 && (MultiPlayerGamePlay.this.myIndex == MultiPlayerGamePlay.this.lastLooserIndex
					|| (! game.getPlayers()[lastLooserIndex].isHuman() && isAutomaticPlayerManagedByMe(lastLooserIndex)))) {
				log.debug("[startNewGame] " + "I'm starting the new game");
				((MultiplRealTimeActivity)activity).amITheInitiator = true;
				game.setMltplIAmNotInitiator(false);
				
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
			if (7003 == statusCode) {
	        	log.debug("[onRealTimeMessageSent] " + "Message not sent. Other partecipant not connected!!!");
	        	
	    		if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	    		
	    		// On this status a human recipient is handled as having left; an automatic player
	    		// is not.
	    		for (Player p : game.getPlayers()) {
	    			if (p.getPlayerId().equals(partecipantId) && p.isHuman()) {
	    				// a human participant not connected is handled like a player who left
	    				List<String> playerIdsLeft = new ArrayList<String>(1);
	    				playerIdsLeft.add(partecipantId);
	    				
	    				onPlayerLeftShowMessage(((MultiplRealTimeActivity)activity).room, playerIdsLeft);
	    			}
	    		}
	        } else if (7004 == statusCode) {
	        	log.debug("[onRealTimeMessageSent] " + "Message not sent. Other partecipant not joined or not connected!!!");
	        	
	        	if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	        	
	        } else if (0 == statusCode) {
	        	// the message was sent, so the retry counter is reset
	        	if (this.messageSentCount.containsKey(partecipantId)) {
	    			this.messageSentCount.remove(partecipantId);
	    		}
	        } else {
	        	int msgSendCounter = 0;
	        	Integer msgSendCounterObj = this.messageSentCount.get(partecipantId);
	        	if (msgSendCounterObj == null) {
	        		msgSendCounterObj = Integer.valueOf(msgSendCounter);
	        		this.messageSentCount.put(partecipantId, msgSendCounterObj);
	        	}
	        	log.debug("[onRealTimeMessageSent] " + "messageSentCount for partecipantId " + partecipantId + " is " + msgSendCounterObj);
	        	msgSendCounter = msgSendCounterObj.intValue();
	
	        	Map<String, String> messagesSentMap = this.lastMessageSent.get(partecipantId);
	        	
	        	// The counter is per participant, not per message. It starts at 0 and rises only
	        	// after a resend, so at most three resends happen. The fourth failure drops the
	        	// stored text.
	        	if (msgSendCounter >= 3) {
	        		log.debug("[onRealTimeMessageSent] " + "Max number of send message retries. I'm stopping retrying");
	        		// the max number of retries was reached, so the message is dropped
	        		if (messagesSentMap != null) {
	        			String messageSent = messagesSentMap.remove(mesageId);
	        			log.debug("[onRealTimeMessageSent] " + messageSent + " removed from map");
	        		}
	        	} else if (messagesSentMap != null) {
	        	
	        		String messageSent = messagesSentMap.get(mesageId);
	        		log.debug("[onRealTimeMessageSent] " + "Retrying to send message. Retry number: " + msgSendCounterObj + " message: " + messageSent);
	            	
	        		if (messageSent != null && ! messageSent.isEmpty()) {
	            		log.debug("[onRealTimeMessageSent] " + "Sending message...");
	        			sendRealiableMsgToPlayers(null, -1, null, null, messageSent);
	            		// Once resent, the text is removed under the old id, so a repeated failure
	            		// for that id finds nothing to resend.
	            		messageSent = messagesSentMap.remove(mesageId);
	            		log.debug("[onRealTimeMessageSent] " + "Sent message removed: " + messageSent);
	            		// increment the retry counter
	            		msgSendCounterObj = Integer.valueOf(++msgSendCounter);
	            		this.messageSentCount.put(partecipantId, msgSendCounterObj);
	            	}
	        	}
	        }
		} finally {
			log.debug("[onRealTimeMessageSent] " + "END");
		}
	}

	/**
	 * The views are checked for null because they may not be bound yet when a message arrives.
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

	private boolean playerInitiatedBefore(String participantId, int playerIndex) {
		log.debug("[playerInitiatedBefore] " + "INIT with partecipantId: " + participantId + " and playerIndex: " + playerIndex);
		boolean playerInitiatedBefore = false;

		try {
			// Returns false when there is nothing to compare; playerIndex is used as given.
			if (participantId == null || participantId.isEmpty() || players == null || players.length == 0) {
				log.debug("[playerInitiatedBefore] " + "No conditions to verify");
				return false;
			}
			
			Player p = players[playerIndex];
			// True only when the slot holds the same id and a non-empty hand.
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
		// The game's players array is preferred, and the local array is used before a game exists.
		// Returns false when neither exists.
		Player[] plrs = (game != null && game.getPlayers() != null) ? game.getPlayers() : players;
		return plrs != null && index >= 0 && index < plrs.length;
	}
}
