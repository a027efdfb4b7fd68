package com.brilenia.murlan.game;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Game play for a multi-player table: seat rotation is computed relative to this device's player
 * (myIndex), and automatic players this device manages are played locally.
 */
public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {
	private static final LocalLog log;
	/**
	 * Set in playNext when this device's player has already finished and was also the last to
	 * throw, so the turn passes on as a new turn.
	 */
	protected boolean isNewTurnNext=false;

	static {
		log = new LocalLog(MultiPlayerGamePlay.class);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void setLayoutCards(LinearLayout layout, Player player, int first2StartIndex, int[]rightHPos) {
		log.debug("[setLayoutCards] INIT");
		try {
			Map cardsM = player.getHand().getCardsM();
			LinearLayout.LayoutParams lp;
			int height;
			int width;
			int prop;
			int[] prop2;
			int imgId;
			String imgName;
			int size = cardsM.size();
			log.debug("cards size: " + size);
			int imgIdx = 0;
			prop = super.getDimensionOffset(false);
			prop2 = super.getFoolDimensionOffset(false);
			for (Iterator iterator = cardsM.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Card card = (Card) entry.getValue();
				// Only before any loser is known: the seat whose hand holds the card image "s03"
				// becomes first2StartIndex (the field, not the parameter).
				if (lastLooserIndex < 0) {
					if ("s03".equals(card.getCardImg())) {
						this.first2StartIndex = first2StartIndex;
					}
				}
				ImageView imgView = new ImageView(activity);
				// The view id joins the seat index and card position as text, e.g. seat 2 and card
				// 11 give "211", which becomes 211.
				String viewId1 = "" + first2StartIndex + imgIdx;
				imgView.setId(Integer.valueOf(viewId1));
				imgIdx++;
				// Incremented first, so image levels run from 1 to size.
				imgView.setImageLevel(imgIdx);
				if (layout.getId() == leftLayout.getId() || layout.getId() == rightLayout.getId()) {
					// Only the last card gets the full-size back; every earlier card gets the
					// small back.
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
							// Side layouts swap prop2: index 1 is the width and index 0 is the
							// height. The top layout below uses them the other way round.
							lp.width = prop2[1];
							lp.height = prop2[0];
							lp.gravity = Gravity.CENTER_HORIZONTAL;
						} else {
							// Small backs keep only a strip, e.g. prop 4 gives a height of 8.
							height = 12 - prop;
							lp.height = height;
						}
						imgView.setLayoutParams(lp);
					} else {
						// This changes the margin of the whole side layout, not of the card. It is
						// only applied for a percent strictly between 0 and 100 and a margin of
						// zero or less.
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
							lp.width = prop2[0] - 4;
							lp.height = prop2[1] - 4;
							lp.gravity = Gravity.CENTER_VERTICAL;
						} else {
							width = 12 - prop;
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
					// Only the local hand shows card faces; the other layouts show backs.
					imgName = card.getCardImg();
					log.debug("imgName: " + imgName);
					imgId = Utilities.getDrawable(activity.getApplicationContext(),
							imgName);
					log.debug("imgId: " + imgId);
					card.setImgId(imgId);
					imgView.setImageResource(imgId);
					// Reassigned so each card's position builds on the result for the previous
					// card. The caller keeps its own array reference.
					rightHPos=super.prepareHPos(imgView,rightHPos,true);
					super.attachViewAnimations(imgView);
				}
				// The map key stored here is read back from the view tag in
				// prepareAutoCardsToThrow.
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
		log.debug("[prepareAutoCardsToThrow] INIT with isNewTurn: "
				+ isNewTurn + " and isFirstHand: " + isFirstHand);
		log.debug("[prepareAutoCardsToThrow] allCardsThrown: "
				+ allCardsThrown);
		List<Card> cards2Throw = new ArrayList<Card>();
		try {
			// Returns an empty list rather than null.
			if (null == centerLayout) {
				log.debug("[prepareAutoCardsToThrow] "
						+ "centerLayout null");
				return cards2Throw;
			}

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
				// The last child of the center layout is the most recent throw. A LinearLayout
				// holds a multi-card throw whose children carry card keys as tags.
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
			// Non-human players this device manages skip the layout and button handling below.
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

			// After a finished game, card swapping takes over the turn and returns before
			// animations are reset or buttons are shown.
			if(lastWinnerIndex>-1&&lastLooserIndex>-1){
				// A loser holding both "jb" and "jr" gets a message instead of the first/last card
				// exchange.
				if(game.getPlayers()[lastLooserIndex].getHand().getCardsM().containsKey("jb")
						&&game.getPlayers()[lastLooserIndex].getHand().getCardsM().containsKey("jr")){

					if(swapingCards){
						showMsgLooserHas2Jokers();
						return;
					}

				}else if(swapingCards){
					changeCardsFirstLast();
					return;
				}
			}

			// Clears click animations left over from the previous turn.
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
				// Pass is offered only to a player who neither holds first2StartIndex nor is the
				// starter.
				if (first2StartIndex != myIndex) {
					if (starterIndex != myIndex) {
						passBtn.setVisibility(View.VISIBLE);
					}
				}
			}
			log.debug("[playNext] lastThrownIndex: " + lastThrownIndex
					+ " activePlayerIndex: " + activePlayerIndex);
			if (myIndex == activePlayerIndex) {
				// A player who has already finished passes automatically. If they threw last,
				// lastThrownIndex moves to the next seat (3 wraps to 0).
				if (turnWinnersIndexes != null
						&& turnWinnersIndexes.contains(activePlayerIndex)) {
					changeBtn.setVisibility(View.INVISIBLE);
					if(lastThrownIndex == myIndex){
						lastThrownIndex = (activePlayerIndex != 3 ? activePlayerIndex + 1 : 0);
						isNewTurnNext = true;
					}
					super.passHand(null);
				}else{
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
	 * Automatic play for a seat this device manages: updates the active layout, then plays without
	 * the pass-button or swap checks.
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

}
