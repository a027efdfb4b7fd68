package com.brilenia.murlan.util;

import java.util.Comparator;

/**
 * Comparator for Card Names
 */
public class CardsNamesComparator extends BaseComparator
								implements Comparator<String> {
	
	/**
	 * Read only by equals.
	 */
	private String cardName;
	
	/**
	 * @param isLowerScale
	 */
	public CardsNamesComparator(boolean isLowerScale) {
		super(isLowerScale);
	}
	
	

	/**
	 * @param cardName
	 * @param isLowerScale
	 */
	public CardsNamesComparator(String cardName, boolean isLowerScale) {
		super(isLowerScale);
		this.cardName = cardName;
	}



	/**
	 * Implementing the comparator for Card Names
	 */
	@Override
	public int compare(String cardImg1, String cardImg2) {
		
		// A null name compares as equal to anything.
		if (cardImg1 == null || cardImg2 == null) {
			return 0;
		}

		// Ascending by rank; the small rank range keeps the difference from overflowing.
		return super.getCardNFromName(cardImg1)
				- super.getCardNFromName(cardImg2);
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return cardName.equals(obj);
	}


}
