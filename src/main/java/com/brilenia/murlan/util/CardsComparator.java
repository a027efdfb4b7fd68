package com.brilenia.murlan.util;

import com.brilenia.murlan.deck.Card;

import java.util.Comparator;

/**
 * Comparator for Cards
 */
public class CardsComparator extends BaseComparator 
								implements Comparator<Card> {
	
	/**
	 * Read only by equals.
	 */
	private Card card;
	
	/**
	 * @param isLowerScale
	 */
	public CardsComparator(boolean isLowerScale) {
		super(isLowerScale);
	}
	
	

	/**
	 * @param card
	 * @param isLowerScale
	 */
	public CardsComparator(Card card, boolean isLowerScale) {
		super(isLowerScale);
		this.card = card;
	}



	/**
	 * Implementing the comparator for Card
	 */
	@Override
	public int compare(Card card1, Card card2) {
		
		// A null on either side compares as equal.
		if (card1 == null || card2 == null) {
			return 0;
		}
		
		String cardImg1 = card1.getCardImg();
		String cardImg2 = card2.getCardImg();


		// Ranks stay within 0 to 19, so the difference cannot overflow; a positive result puts
		// card1 after card2.
		return super.getCardNFromName(cardImg1)
				- super.getCardNFromName(cardImg2);
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return card.equals(obj);
	}


}
