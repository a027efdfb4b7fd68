package com.brilenia.murlan.util;

import android.view.View;

import java.util.Comparator;

/**
 * Comparator for Views
 */
public class CardsViewsComparator extends BaseComparator 
								implements Comparator<View> {
	
	/**
	 * Read only by equals.
	 */
	private View view;
	
	/**
	 * @param isLowerScale
	 */
	public CardsViewsComparator(boolean isLowerScale) {
		super(isLowerScale);
	}
	
	

	/**
	 * @param view
	 * @param isLowerScale
	 */
	public CardsViewsComparator(View view, boolean isLowerScale) {
		super(isLowerScale);
		this.view = view;
	}



	/**
	 * Implementing the comparator for Views
	 */
	@Override
	public int compare(View view1, View view2) {
		
		if (view1 == null || view2 == null) {
			return 0;
		}
		
		// The tag holds the card name; a null tag becomes "null", which fails the number parse.
		String cardImg1 = String.valueOf(view1.getTag());
		String cardImg2 = String.valueOf(view2.getTag());


		// Ascending by rank; the difference of small ranks cannot overflow.
		return super.getCardNFromName(cardImg1)
				- super.getCardNFromName(cardImg2);
	}
	
	/**
	 * Overriding equals for this comparator
	 */
	@Override
	public boolean equals(Object obj) {
		return view.equals(obj);
	}


}
