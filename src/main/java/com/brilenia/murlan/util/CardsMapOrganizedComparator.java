/*
 * Orders the entries of an organized hand. Each key names a card or group, and each value is
 * either a nested LinkedHashMap, ranked as a scale, or a list of cards. A scale ranks 18 and a
 * four-card list ranks 19, above every single card and joker rank. An ascending sort therefore
 * puts them last.
 */
package com.brilenia.murlan.util;

import android.view.View;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Comparator for Map Cards Organized
 */
public class CardsMapOrganizedComparator extends BaseComparator 
								implements Comparator<Entry<String, Object>> {
	
	private Entry<String, Object> entry;
	
	/**
	 * @param isLowerScale
	 */
	public CardsMapOrganizedComparator(boolean isLowerScale) {
		super(isLowerScale);
	}
	
	

	/**
	 * @param view
	 * @param isLowerScale
	 */
	public CardsMapOrganizedComparator(View view, boolean isLowerScale) {
		super(isLowerScale);
		this.entry = entry;
	}



	/**
	 * Implementing the comparator for Entry(<String,Object>)
	 */
	@Override
	public int compare(Entry<String, Object> entry1, Entry<String, Object> entry2) {
		
		if (entry1 == null || entry2 == null) {
			return 0;
		}
		
		String cardImg1 = String.valueOf(entry1.getKey());
		String cardImg2 = String.valueOf(entry2.getKey());


		int value1 = 0, value2 = 0;
		
		// The LinkedHashMap test comes first; any other value is cast to List, and that cast
		// throws if the value is not a List.
		if (entry1.getValue() instanceof LinkedHashMap) {
			value1 = super.getCardNForScaleName(cardImg1);
		} else if (((List) entry1.getValue()).size() == 4) {
			// A list of exactly four cards ranks 19 whatever its key, while a list of three under
			// "groupCards9" parses to 9.
			value1 = super.getCardNForQuad();
		} else {
			value1 = super.getCardNFromName(cardImg1);
		}
		
		if (entry2.getValue() instanceof LinkedHashMap) {
			value2 = super.getCardNForScaleName(cardImg2);
		} else if (((List) entry2.getValue()).size() == 4) {
			value2 = super.getCardNForQuad();
		} else {
			value2 = super.getCardNFromName(cardImg2);
		}
		
		
		// Both sides are ranked the same way, so a scale against a quad gives 18 - 19 = -1 and the
		// scale comes first.
		return value1 - value2;
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return entry.equals(entry);
	}


	
}
