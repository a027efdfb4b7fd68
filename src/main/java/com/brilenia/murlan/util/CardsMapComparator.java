/*
 * Orders map entries whose values are cards by the rank that BaseComparator reads from each card's
 * image name. Ace and two go high or low according to the scale flag.
 */
package com.brilenia.murlan.util;

import android.view.View;

import com.brilenia.murlan.deck.Card;

import java.util.Comparator;
import java.util.Map.Entry;

/**
 * Comparator for Map Entry Cards
 */
public class CardsMapComparator extends BaseComparator 
								implements Comparator<Entry<String, Card>> {
	
	private Entry<String, Card> entry;
	
	/**
	 * @param isLowerScale
	 */
	public CardsMapComparator(boolean isLowerScale) {
		super(isLowerScale);
	}
	
	

	/**
	 * @param view
	 * @param isLowerScale
	 */
	public CardsMapComparator(View view, boolean isLowerScale) {
		super(isLowerScale);
		this.entry = entry;
	}



	/**
	 * Implementing the comparator for Entry(<String,Card>)
	 */
	@Override
	public int compare(Entry<String, Card> entry1, Entry<String, Card> entry2) {
		
		// If either entry is null, the pair compares as equal; only the entries are checked, not
		// their values.
		if (entry1 == null || entry2 == null) {
			return 0;
		}
		
		String cardImg1 = entry1.getValue().getCardImg();
		String cardImg2 = entry2.getValue().getCardImg();


		// The ranks are subtracted, so a lower first card gives a negative result. On the high
		// scale, "h5" against "h1" gives 5 - 14 = -9, so the five sorts first.
		return super.getCardNFromName(cardImg1)
				- super.getCardNFromName(cardImg2);
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return entry.equals(entry);
	}


}
