package com.brilenia.murlan.game;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {

	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
	
	private TextView newGameLabel;
	
	/* profile image views */
	protected ImageView pointsProfileImage0;
	protected ImageView pointsProfileImage1;
	protected ImageView pointsProfileImage2;
	protected ImageView pointsProfileImage3;
	
	private Button quitGameBtnMltp;

	private void playAutomatic(int previousIndex) {
		log.debug("[" + "playAutomatic" + "] " + "INIT" + " with index: " + previousIndex);
		
		try {
			log.debug("[" + "playAutomatic" + "] " + "lastWinnerIndex: " + lastWinnerIndex + " lastLooserIndex: " + lastLooserIndex);
			/* a previous hand has a winner and a looser */
			if(lastWinnerIndex > -1 && lastLooserIndex > -1) {
				Player looser = game.getPlayers()[lastLooserIndex];
				/* if looser player has two jokers and swaping cards is "true" then a
				 * "show msg" is going to be displayed */
				if(looser.getHand().getCardsM().containsKey("jb") 
						&& looser.getHand().getCardsM().containsKey("jr")) {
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
				if(!(starterIndex.intValue() == myIndex)) {
					passBtn.setVisibility(View.VISIBLE);
				}
			}

			log.debug("[" + "playAutomatic" + "] " + "lastThrownIndex" + lastThrownIndex + "activePlayerIndex: " + activePlayerIndex);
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
					if(previousIndex != myIndex) {
						switch(activePlayerIndex) {
							case 0:
								othersCardsNum.put("west", (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
								othersCardsNum.put("north", (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
								othersCardsNum.put("east", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								break;
							case 1:
								othersCardsNum.put("west", (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
								othersCardsNum.put("north", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								othersCardsNum.put("east", (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
								break;
							case 2:
								othersCardsNum.put("west", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
								othersCardsNum.put("north", (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
								othersCardsNum.put("east", (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
								break;
						}
					}
					
					/* gather all active player's cards */
					LinearLayout ll = determineActualLayout(previousIndex);
					
					if(ll != null) {
						/** take the cards to throw **/
						final List<Card> cardsToThrow = 
								prepareAutoCardsToThrow(
										centerLayout, 
										game.getPlayers()[activePlayerIndex], 
										firstThrow || starterIndex.intValue() == activePlayerIndex, 
										first2StartIndex == activePlayerIndex, 
										allCardsThrown, 
										othersCardsNum);
						
						log.debug("[" + "playAutomatic" + "] " + "cards to throw: " + cardsToThrow);
						
						/* search for a match */
						if(cardsToThrow != null && !cardsToThrow.isEmpty()) {
							log.debug("[" + "playAutomatic" + "] " + "picking cards to throw");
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
			othersCardsNum.put("west", 0);
			othersCardsNum.put("north", 0);
			othersCardsNum.put("east", 0);
			
			switch(activePlayerIndex) {
			case 0:
				othersCardsNum.put("west", (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				othersCardsNum.put("north", (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
				othersCardsNum.put("east", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				break;
			case 1:
				othersCardsNum.put("west", (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
				othersCardsNum.put("north", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				othersCardsNum.put("east", (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				break;
			case 2:
				othersCardsNum.put("west", (game.getPlayers()[3].getHand().getCardsM()==null) ? 0 : game.getPlayers()[3].getHand().getCardsM().size());
				othersCardsNum.put("north", (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				othersCardsNum.put("east", (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				break;
			case 3:
				othersCardsNum.put("west", (game.getPlayers()[0].getHand().getCardsM()==null) ? 0 : game.getPlayers()[0].getHand().getCardsM().size());
				othersCardsNum.put("north", (game.getPlayers()[1].getHand().getCardsM()==null) ? 0 : game.getPlayers()[1].getHand().getCardsM().size());
				othersCardsNum.put("east", (game.getPlayers()[2].getHand().getCardsM()==null) ? 0 : game.getPlayers()[2].getHand().getCardsM().size());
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
				
				stopChronometer();
				
				/* remember the winner and the looser of this hand */
				lastWinnerIndex = turnWinnersIndexes.get(0).intValue();
				lastLooserIndex = turnWinnersIndexes.get(turnWinnersIndexes.size()-1).intValue();
				
				/* displays the new card button for a new hand and points obtained from last hand */
				if(endHandLayout != null) {
					log.debug("[" + "nextPlayer" + "] " + "endHandLayout is not null");
					/* make sure not buttons are available */
					changeBtn.setVisibility(View.INVISIBLE);
					passBtn.setVisibility(View.INVISIBLE);
					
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
					p0.setPoints(p0.getPoints() + 3);
					p1.setPoints(p1.getPoints() + 2);
					p2.setPoints(p2.getPoints() + 1);
					p3.setPoints(p3.getPoints() + 0);
					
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
						
						for(int i = 0; i < 4; i++) {
							Player tmp = ps[i];
							switch(i) {
							case 0:
								setProfileImageFromUri(tmp, pointsProfileImage0);
								player_name_points0.setText(tmp.getName());
								totPoints0.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points0.setText(String.valueOf(3));
								} else if(tmp.getName().equals(p1.getName())) {
									points0.setText(String.valueOf(2));
								} else if(tmp.getName().equals(p2.getName())) {
									points0.setText(String.valueOf(1));
								} else if(tmp.getName().equals(p3.getName())) {
									points0.setText(String.valueOf(0));
								}
								break;
							case 1:
								setProfileImageFromUri(tmp, pointsProfileImage1);
								player_name_points1.setText(tmp.getName());
								totPoints1.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points1.setText(String.valueOf(3));
								} else if(tmp.getName().equals(p1.getName())) {
									points1.setText(String.valueOf(2));
								} else if(tmp.getName().equals(p2.getName())) {
									points1.setText(String.valueOf(1));
								} else if(tmp.getName().equals(p3.getName())) {
									points1.setText(String.valueOf(0));
								}
							case 2:
								setProfileImageFromUri(tmp, pointsProfileImage2);
								player_name_points2.setText(tmp.getName());
								totPoints2.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points2.setText(String.valueOf(3));
								} else if(tmp.getName().equals(p1.getName())) {
									points2.setText(String.valueOf(2));
								} else if(tmp.getName().equals(p2.getName())) {
									points2.setText(String.valueOf(1));
								} else if(tmp.getName().equals(p3.getName())) {
									points2.setText(String.valueOf(0));
								}
								break;
							case 3:
								setProfileImageFromUri(tmp, pointsProfileImage3);
								player_name_points3.setText(tmp.getName());
								totPoints3.setText(String.valueOf(tmp.getPoints()));
								if(tmp.getName().equals(p0.getName())) {
									points3.setText(String.valueOf(3));
								} else if(tmp.getName().equals(p1.getName())) {
									points3.setText(String.valueOf(2));
								} else if(tmp.getName().equals(p2.getName())) {
									points3.setText(String.valueOf(1));
								} else if(tmp.getName().equals(p3.getName())) {
									points3.setText(String.valueOf(0));
								}
								break;
							}
						}
						
						/* add one game to games count */
						countAndStartNewGame();
					} else {
						// displaying points by finishing position
						myHighScore.setText(String.valueOf(totScore));
						points0.setText(String.valueOf(3));
						points1.setText(String.valueOf(2));
						points2.setText(String.valueOf(1));
						points3.setText(String.valueOf(0));
						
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
							alwaysFirst = false;
						}
						
						countAndStartNewHand();
					}
					// displaying the end hand layout
					endHandLayout.setVisibility(View.VISIBLE);
				}
				
			} else if(turnWinnersIndexes != null && turnWinnersIndexes.size() == 3) {
				/* find the only player that hasn't finished yet */
				int loserPlayer = -1;
				for(int i = 0; i < 4; i++) {
					if(turnWinnersIndexes.contains(i)) {
						continue;
					} else {
						loserPlayer = i;
						break;
					}
				}
				if(!totScoreUpdated) {
					super.updateTotScore(turnWinnersIndexes.indexOf(myIndex));
				}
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
}
