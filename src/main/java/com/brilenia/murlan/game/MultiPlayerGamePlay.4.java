package com.brilenia.murlan.game;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {
	
	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
	
	/**
	 * Maps a player index to the indexes of the automatic players that player manages.
	 */
	private Map<Integer, List<Integer>> autoPlayersManagersMap = new HashMap<Integer, List<Integer>>();
	boolean doingSwapCards = false;
	
	private String mMyId;
	
	/**
	 * Looks up the players managed by this device's index; an empty map or a missing entry yields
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
	
		TextView actPassText = null;
		
		@Override
		protected void changeCardsFirstLast() {
			
			log.debug("[changeCardsFirstLast] " + "INIT");
			
			try {
				// actPassText may be null before anything has set it.
				if (actPassText != null) {
					actPassText.setVisibility(View.INVISIBLE);
				}
				
				winnerPlayer = game.getPlayers()[lastWinnerIndex];
				looserPlayer = game.getPlayers()[lastLooserIndex];
				winnerPlName.setText(winnerPlayer.getName());
				looserPlName.setText(looserPlayer.getName());
				
				winnerLayout = determineActualLayout(lastWinnerIndex);
				looserLayout = determineActualLayout(lastLooserIndex);				
				// changeCardsLayout must not already have a parent when this runs, or adding it to
				// the center layout throws.
				centerLayout.addView(changeCardsLayout);
				looserPlHas2JokersMsg.setVisibility(View.GONE);
				changeCardsPlCards.setVisibility(View.VISIBLE);
				changeCardsLayout.setVisibility(View.VISIBLE);
				
				// When this device is the loser, the first card of its row is given up without any
				// choice.
				if (lastLooserIndex==myIndex) 
				{
					View cardView = looserLayout.getChildAt(0);
					
					// Clears the second card's left margin so it sits flush once the first card is
					// removed; the loser's row must hold at least two cards here.
					View secondCard = looserLayout.getChildAt(1);
					LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondCard.getLayoutParams();
					secondParams.leftMargin = 0;
					((View)secondCard).setLayoutParams(secondParams);
					
					looserLayout.removeView(cardView);
					
					// The card's name is stored as the view's tag and identifies the card in the
					// hand.
					looserPlayer.removeCard(String.valueOf(cardView.getTag()));
					int index = determineLayoutIndex(lastLooserIndex);
					player_cardsText[index].setText("("+String.valueOf(looserPlayer.getHand().getCardsM().size()) + ")");
					
					ImageView img = new ImageView (MultiPlayerGamePlay.this.activity);
					
					img.setTag(cardView.getTag());
					img.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(cardView.getTag())));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The small modes use fixed sizes of 47x71 or 43x67, with smallThrown checked
					// first; otherwise the relative card size is used.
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
					// Announces the placed card with the index of the player it came from.
					sendRealiableMsgToPlayers("W", myIndex, mMyId, String.valueOf(img.getTag()), null);
							
							// The exchange is scheduled only once both holders have a card, so
							// whichever side places its card second starts the 3-second wait.
							if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
								
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										
										doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
										
									}
								}, 3000L);
							}
				}
				else if (!looserPlayer.isHuman() && isAutomaticPlayerManagedByMe(lastLooserIndex)) {
					
					View cardView = looserLayout.getChildAt(looserLayout.getChildCount()-1);
					int cardIndex = looserLayout.indexOfChild(cardView);

					int index = determineLayoutIndex(lastLooserIndex);
					
				    // The card taken from an automatic loser is always the last child, so this
				    // branch always runs for the loser; the card before it becomes the new last
				    // card and needs at least two cards in the row.
				    if (cardIndex == looserLayout.getChildCount()-1) {
				    	
				    	// the card before the removed last one turns into the new last card
				    	View nextCard = looserLayout.getChildAt(cardIndex-1);
				    	
				    	// Layout indexes 0 and 2 are horizontal rows and 1 is vertical; the new
				    	// last card shows the matching card back and takes over the removed card's
				    	// layout params.
				    	switch (index) 
	    				{
	    				case 0:
	    				case 2:
	    					
		    				((ImageView)nextCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),Card.getBlueBackHorisImg()));
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
							if (MultiPlayerGamePlay.this.smallThrown || MultiPlayerGamePlay.this.extraSmallThrown) {
								// In the small modes the two values are applied as width and
								// height in swapped order between the horizontal and vertical
								// cases.
								int[] cardParams = getFoolDimensionOffset(false);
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
								int[] cardParams = getFoolDimensionOffset(false);
									params.width =  cardParams[0];
									params.height = cardParams[1];
								params.gravity = Gravity.CENTER_VERTICAL;
							} 
							nextCard.setLayoutParams(params);
	    					
	    					break;
	    				
	    				}
				    	
				    }					
					
					looserLayout.removeView(cardView);
					
					looserPlayer.removeCard(String.valueOf(cardView.getTag()));
					
					player_cardsText[index].setText("("+String.valueOf(looserPlayer.getHand().getCardsM().size()) + ")");
					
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
					// The card belongs to the automatic loser, so the message carries that
					// player's index rather than this device's.
					sendRealiableMsgToPlayers("W", lastLooserIndex, mMyId, String.valueOf(img.getTag()), null);
							
							if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
								
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										
										doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
										
									}
								}, 3000L);
							}
				
				}						
				
				int index = determineLayoutIndex(lastWinnerIndex);
				
				// Only the device listed as manager of an automatic winner picks its card; other
				// devices fall to the branch below.
				if (winnerLayout != null && lastWinnerIndex!=myIndex && !winnerPlayer.isHuman() &&
						isAutomaticPlayerManagedByMe(lastWinnerIndex)) 
		    	{
		    		setActiveLayoutToPlay(index);
		    		
			    	changingCardsHumanMsg.setVisibility(View.GONE);
			    	changingCardsMsg.setVisibility(View.VISIBLE);
		    		
		    		View cardView = null;
		    		// Scans left to right and stops at the first card valued above 10; before
		    		// that, the first card that is not part of a scale or quad is chosen. For
		    		// example, values 3 (in a scale), 5, 12 give the 5; if the first card is above
		    		// 10, nothing is chosen and the fallback below takes child 0.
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
		    		if (cardView == null) {
		    			cardView = winnerLayout.getChildAt(0);
		    		}
		    		int cardIndex = winnerLayout.indexOfChild(cardView);
					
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
								int[] cardParams = getFoolDimensionOffset(false);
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
								int[] cardParams = getFoolDimensionOffset(false);
									params.width =  cardParams[0];
									params.height = cardParams[1];
								params.gravity = Gravity.CENTER_VERTICAL;
							} 
							nextCard.setLayoutParams(params);
	    					
	    					break;
	    				
	    				}
				    	
				    }					
					
					winnerLayout.removeView(cardView);		    		
		    		winnerPlayer.removeCard(String.valueOf(cardView.getTag()));
		    		
		    		player_cardsText[index].setText("("+String.valueOf(winnerPlayer.getHand().getCardsM().size()) + ")");
		    		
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
					sendRealiableMsgToPlayers("W", lastWinnerIndex, mMyId, String.valueOf(img.getTag()), null);
						
						if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
						
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									
									doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
									
								}
							}, 3000L);
						}
		    	} else {
		    		
		    		setActiveLayoutToPlay(index);
		    		activePlayerIndex = lastWinnerIndex;
		    		
		    		// Only a human winner on this device is prompted to choose; otherwise the
		    		// winner's card is expected to arrive from another player.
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
				// Lets the human winner select a card to give.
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
				if (animatedViews != null && !animatedViews.isEmpty()) {				
							
					View cardView = animatedViews.get(0);
					
		            int cardN = Utilities.getCardNFromName(String.valueOf(cardView.getTag()),true);
		            // Cards above 10 cannot be given to the loser, so the tap is ignored and the
		            // swap button and selection state stay as they were.
		            if(cardN>10)
		            {
		            	return;
		            }
		            
		            if (winnerLayout==null) winnerLayout = determineActualLayout(lastWinnerIndex);
					
					throwCard2ChangeBtn.setVisibility(View.GONE);
					humanSwapingCard = false;
					//remove selected card and set it to center layout
					winnerLayout.removeView(cardView);
					winnerPlayer.removeCard(String.valueOf(cardView.getTag()));
					// player_cardsText is indexed by lastWinnerIndex directly here.
					int index = lastWinnerIndex;
					player_cardsText[index].setText("("+String.valueOf(winnerPlayer.getHand().getCardsM().size()) + ")");
					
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
			 		// Cleared so the same selection is not reused on the next throw.
			 		animatedViews.clear();
			 		sendRealiableMsgToPlayers("W", myIndex, mMyId, String.valueOf(img.getTag()), null);
			 		
					if (winnerCardToCh.getChildCount()>0 && looserCardToCh.getChildCount()>0) {
						
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								
								doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
								
							}
						}, 3000L);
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
				// Stays true until the post-swap step finishes; an early return there leaves it
				// set.
				doingSwapCards = true;
				
				// Both views are read before the holders are cleared, because a view that still
				// has a parent cannot be added to another layout; re-adding them crosswise swaps
				// the two cards on screen.
				View winnerView = winnerCardToCh.getChildAt(0);
				View looserView = looserCardToCh.getChildAt(0);
				
				winnerCardToCh.removeAllViews();
				looserCardToCh.removeAllViews();
				
				winnerCardToCh.addView(looserView);
				looserCardToCh.addView(winnerView);
				
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						postChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
						
					}
				}, 4000L);
				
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
				
				// If either holder has been emptied, the hands are left unchanged and the swap
				// flags are not reset.
				if (winnerView == null || looserView == null) {
					log.warn("[postChangeCardsFirstLast] " + "winnerView or looserView null. winnerView: " + winnerView + " | looserView: " + looserView);
					return;
				}
				
				Card winncard = new Card(String.valueOf(winnerView.getTag())); 
				
				log.debug("[postChangeCardsFirstLast] " + "winnerPlayer: " + winnerPlayer);
				log.debug("[postChangeCardsFirstLast] " + "winnerView: " + winnerView);
				log.debug("[postChangeCardsFirstLast] " + "card: " + winncard);		
				// After the swap, the winner's holder contains the loser's card and vice versa, so
				// each player receives the other's card.
				winnerPlayer.putCard2Map(winncard);
	            LinkedHashMap<String, Card> map = game.sortPlayerCards(winnerPlayer);
	            winnerPlayer.getHand().setCardsM(map);
	            Card loocard = new Card (String.valueOf(looserView.getTag()));
				looserPlayer.putCard2Map(loocard);				
	            game.sortPlayerCards(looserPlayer);
				map = game.sortPlayerCards(looserPlayer);
		        looserPlayer.getHand().setCardsM(map);		        
		        int index = determineLayoutIndex(lastWinnerIndex);
		        player_cardsText[index].setText("("+String.valueOf(winnerPlayer.getHand().getCardsM().size()) + ")");
		        int looserIndex = determineLayoutIndex(lastLooserIndex);
		        player_cardsText[looserIndex].setText("("+String.valueOf(looserPlayer.getHand().getCardsM().size()) + ")");
		        winnerCardToCh.removeAllViews();
		        looserCardToCh.removeAllViews();
		        
		        // Both rows are rebuilt from the newly sorted hands rather than patched.
		        winnerLayout.removeAllViews();
		        looserLayout.removeAllViews();
				
		        // Each setLayoutCards call starts from a fresh zeroed array.
		        int[] cardParameters = new int[]{0, 0};
				setLayoutCards(winnerLayout, winnerPlayer, index, cardParameters);
				cardParameters = new int[]{0, 0};
				setLayoutCards(looserLayout, looserPlayer, looserIndex, cardParameters);										
				
				doingSwapCards = false;			
				
				//reset
		        swapingCards=false;
			    humanSwapingCard=false;
			    
			    clearCenterLayout();
			    
			    // The next turn goes to first2StartIndex when it has been set (above -1),
			    // otherwise to starterIndex.
			    playNext(first2StartIndex>-1 ? first2StartIndex : starterIndex);
			}
			finally {
				log.debug("[postChangeCardsFirstLast] " + "END");
			}
		}
		
}
