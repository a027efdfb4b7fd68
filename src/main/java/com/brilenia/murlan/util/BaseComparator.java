package com.brilenia.murlan.util;

import com.brilenia.murlan.log.LocalLog;

public class BaseComparator {

	private static final LocalLog log = new LocalLog(BaseComparator.class);
	
	private boolean isLowerScale;
	
	/**
	 * @param isLowerScale whether an ace and a two rank as low cards
	 */
	public BaseComparator(boolean isLowerScale) {
		super();
		this.isLowerScale = isLowerScale;
	}
	
	/**
	 * Maps a card name to a rank: jokers "jb" and "jr" rank 16 and 17, and "scaleCards" ranks 18,
	 * above every numbered card.
	 */
	protected int getCardNFromName(String cardName) {
		log.debug("[getCardNFromName] INIT "
				+ "with cardName: " + cardName + " "
				+ "and isLowerScale: " + this.isLowerScale);
		
		
		int cardNr = 0;
	
		try {
			if (cardName.equals("jb")) {
				cardNr = 16;
			} else if (cardName.equals("jr")) {
				cardNr = 17;
			} else if ("scaleCards".equals(cardName)) {
				cardNr = 18;
			} else {
				//Extracting only the card number
				if (cardName.contains("groupCards")) {
					// The prefix "groupCards" is ten characters, so "groupCards5" ranks 5; the
					// prefix must lead the name for this cut to work.
					cardNr = Integer.valueOf(cardName.substring(10));
				} else if (cardName.contains("quadCards")) {
					cardNr = Integer.valueOf(cardName.substring(9));
				} else {
					// One leading character is dropped, so "h12" ranks 12; a remainder that is not
					// a number throws NumberFormatException after the end is logged.
					cardNr = Integer.valueOf(cardName.substring(1));
				}
				
				//Managing if card is an ace or a two
				//If it isn't a lower scale an ace and a two
				//are ranked above the other cards
				if (cardNr == 1 && !this.isLowerScale) {
					// In the high scale an ace becomes 14 and a two 15, above every other numbered
					// card.
					cardNr = 14;
				} else if (cardNr == 2 && !this.isLowerScale) {
					cardNr = 15;
				}
			}
		} finally {
			log.debug("[getCardNFromName] END with cardNr: "
					+ cardNr);
		}
		
		return cardNr;
	}
	
	protected int getCardNForScaleName(String scaleName) {
		log.debug("[getCardNForScaleName] INIT "
				+ "with scaleName: " + scaleName);
		
		// Every scale ranks 18, whatever its name.
		int cardNr = 18;
		
		log.debug("[getCardNForScaleName] "
				+ "END with cardNr: " + cardNr);
		
		return cardNr;
	}
	
	protected int getCardNForQuad() {
		log.debug("[getCardNForQuad] "
				+ "EXECUTE returning " + 19);
		// A quad ranks 19, above scales and jokers.
		return 19;
	}
}
