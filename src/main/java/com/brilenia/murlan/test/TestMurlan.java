package com.brilenia.murlan.test;

import android.view.View;

import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.game.Game;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.crypt.AESCryptingUtil;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * A class used for testing
 */
public class TestMurlan {

	/**
	 * The name of the scale cards
	 */
	public static final String SCALE_CARDS_LIST = "scaleCards";

	/**
	 * The name of the group cards
	 */
	public static final String CARDS_ORGANIZED_KEY_PREFIX = "groupCards";

	/**
	 * The name of the quad cards
	 */
	public static final String CARDS_ORGANIZED_4_KEY_PREFIX = "quadCards";

	/**
	 * Writes each line to standard output, prefixed by the class name.
	 */
	private static final ThisLocalLog log = new ThisLocalLog(TestMurlan.class);

	/**
	 * @param args
	 *            the command line options
	 */
	public static void main(String[] args) {
		// Only the AES round trip runs from here.
		cryptTest();
	}

	private static void testDistrbuteCards() {
		log.debug("[testDistrbuteCards] " + "INIT");
		try {
			Game game = new Game(Utilities.DIFFICULTY_LEVEL_NOVICE);
			game.distributeCards(testRandomN());
		} finally {
			log.debug("[testDistrbuteCards] " + "END");
		}
	}

	private static void testStringArr2String() {
		log.debug("[testStringArr2String] " + "INIT");
		try {
			List<String> thrownCardNames = new ArrayList<String>();
			for (int i = 0; i < 6; i++) {
				// For i in 0..5 this gives c01 through c06.
				thrownCardNames.add("c" + ((i < 10) ? "0" + (i + 1) : (i + 1)));
			}
			log.debug("[testStringArr2String] thrownCardNames: " + thrownCardNames);
		} finally {
			log.debug("[testStringArr2String] " + "END");
		}
	}

	/**
	 * @return a number between 0 and 3
	 */
	private static int testRandomN() {
		log.debug("[testRandomN] " + "INIT");
		int result = -1;
		try {
			Random rand = new Random();
			// Only this first draw, in 0..3, is returned. The 100 later draws are only logged.
			result = rand.nextInt(4);
			for (int i = 0; i < 100; i++) {
				log.debug("[testRandomN] " + rand.nextInt(4));
			}
		} finally {
			log.debug("[testRandomN] " + "END with: " + result);
		}
		return result;
	}

	private static void testViewsSort() {
		log.debug("[testViewsSort] " + "INIT");
		try {
			List<String> linkedList = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				// Builds 03, 04, 05, 02, 01. With lower scale, 1 and 2 keep their values, so the
				// sort gives 01, 02, 03, 04, 05.
				linkedList.add((i < 3) ? "0" + (i + 3) : "0" + (5 - i));
			}
			log.debug("[testViewsSort] " + "NOT ordered result: " + linkedList);

			Collections.sort(linkedList, new CardsNamesComparatorTest(true));
			log.debug("[testViewsSort] " + "Ordered result: " + linkedList);
		} finally {
			log.debug("[testViewsSort] " + "END");
		}
	}

	/**
	 * @param c
	 *            the card, only logged
	 */
	private static void createAndInsertScale(Card c) {
		log.debug("[createAndInsertScale] INIT with cardName: " + c);

		Card topCard = null;
		try {
			// hold All your Card cardNames
			List<Card> allCardNames = new LinkedList<Card>();

			// load the test cards
			int typeCounter = 0;
			for (int i = 0; i < 13; i++) {
				// The second argument runs 0..5, then 7..13, because the counter moves up after i
				// == 5.
				allCardNames.add(new Card(1, i + typeCounter));
				if (i == 5) {
					typeCounter++;
				}
			}

			log.debug("[createAndInsertScale] allCardNames: " + allCardNames);

			Card firstCard = new Card(1, 2);
			int initCardN = firstCard.getRank();
			// An image name containing "01" moves the start two ranks up, and one containing "02"
			// moves it one rank up.
			if (firstCard.getCardImg().contains("01")) {
				initCardN = initCardN + 2;
			} else if (firstCard.getCardImg().contains("02")) {
				initCardN = initCardN + 1;
			}
			log.debug("[createAndInsertScale] initCardN: " + initCardN);

			int nextCardN = initCardN + 1;
			LinkedHashMap<String, Card> tmpCards = new LinkedHashMap<String, Card>();

			// verify if all cardsImg have that CardImg number
			if (!allCardNames.toString().contains((nextCardN < 10) ? "0" + nextCardN : String.valueOf(nextCardN))) {
				return;
			}

			tmpCards.put(firstCard.getCardImg(), firstCard);
			// Ranks at or below the current one are skipped. A rank exactly one higher extends the
			// run, and the first larger gap ends it.
			for (Card c2 : allCardNames) {
				if (c2.getRank() > initCardN) {
					if (c2.getRank() - initCardN == 1) {
						tmpCards.put(c2.getCardImg(), c2);
						initCardN++;
					} else {
						// the sequence is broken
						break;
					}
				}
			}

			log.debug("[createAndInsertScale] tmpCards: " + tmpCards);

			// check scale completion on high level
			if ((tmpCards.size() == 3)
					&& (new ArrayList<Card>(tmpCards.values()).get(tmpCards.size() - 1).getRank() == 4)) {
				// get 01 and 02
				if (allCardNames.toString().contains("01") && allCardNames.toString().contains("02")) {
					int cardN = 0;
					for (Card c2 : allCardNames) {
						if (c2.getRank() == 0) {
							tmpCards.put(c2.getCardImg(), c2);
							cardN++;
						} else if (c2.getRank() == 1) {
							tmpCards.put(c2.getCardImg(), c2);
							cardN++;
						} else {
							continue;
						}

						// get the max 2 cards needed to complete the scale
						if (cardN == 2) {
							break;
						}
					}
				}
			} else if ((tmpCards.size() == 4)
					&& (new ArrayList<Card>(tmpCards.values()).get(tmpCards.size() - 1).getRank() == 5)) {
				// get 02
				if (allCardNames.toString().contains("02")) {
					for (Card c2 : allCardNames) {
						if (c2.getRank() == 1) {
							tmpCards.put(c2.getCardImg(), c2);
							break;
						}
					}
				}
			} else if ((tmpCards.size() == 4)
					&& (new ArrayList<Card>(tmpCards.values()).get(tmpCards.size() - 1).getRank() == 12)) {
				// get 01
				if (allCardNames.toString().contains("01")) {
					for (Card c2 : allCardNames) {
						if (c2.getRank() == 0) {
							tmpCards.put(c2.getCardImg(), c2);
							break;
						}
					}
				}
			}

			log.debug("[createAndInsertScale] tmpCards: " + tmpCards);

		} catch (Exception e) {
			log.error("[createAndInsertScale] ", e);
		} finally {
			log.debug("[createAndInsertScale] " + "END with : " + topCard);
		}

	}

	/**
	 * 
	 * @param cardName
	 *            the card name
	 * @param isLowerScale
	 *            identifies if the scale have jr and jb to the end or at the begining
	 * @return the n of that group
	 */
	public static int getCardNFromName(String cardName, boolean isLowerScale) {
		// jb maps to 16, jr to 17 and scaleCards to 18. Any other name gives the number after a
		// groupCards or quadCards prefix, or after its first character. Outside the lower scale, 1
		// becomes 14 and 2 becomes 15, so c01 gives 1 or 14. A null name throws
		// NullPointerException, and a non-numeric rest throws NumberFormatException; finally still
		// logs before either escapes.
		log.debug("[getCardNFromName] INIT with cardName: " + cardName);

		int cardNr = 0;
		try {
			// check if its joker black
			if (cardName.equals("jb")) {
				cardNr = 16;
				// check if its joker red
			} else if (cardName.equals("jr")) {
				cardNr = 17;
				// check scaleTypeCards
			} else if (SCALE_CARDS_LIST.equals(cardName)) {
				cardNr = 18;
				// check card group
			} else {
				// if an 2 and 1 always are the last ones on the scale
				cardNr = Integer.valueOf(cardName.contains(CARDS_ORGANIZED_KEY_PREFIX) ? cardName
						.substring(CARDS_ORGANIZED_KEY_PREFIX.length()) : cardName.contains(CARDS_ORGANIZED_4_KEY_PREFIX) ? cardName
						.substring(CARDS_ORGANIZED_4_KEY_PREFIX.length()) : cardName.substring(1));

				// check if its 1
				if (cardNr == 1 && !isLowerScale) {
					cardNr = 14;
					// check if its 2
				} else if (cardNr == 2 && !isLowerScale) {
					cardNr = 15;
				}
			}
		} finally {
			log.debug("[getCardNFromName] " + "END with cardNr: " + cardNr);
		}
		return cardNr;
	}

	private static void testScaleComparation() {
		log.debug("[testScaleComparation] " + "INIT");
		try {
			List<String> cardNamesThrown = new ArrayList<String>();
			List<String> views2Throw = new ArrayList<String>();
			for (int i = 0; i < 7; i++) {
				int j = i + 7;
				cardNamesThrown.add("c" + ((j < 10) ? "0" + j : j));
			}
			for (int i = 0; i < 7; i++) {
				int j = i + 8;
				views2Throw.add("c" + ((j < 10) ? "0" + j : j));
			}

			// With views c08..c14 and thrown c07..c13, neither list counts as lower scale. The
			// first ranks give 8-7=1 and the last give 14-13=1, so the comparison returns true.
			compareScales2Throw(views2Throw, cardNamesThrown);
		} finally {
			log.debug("[testScaleComparation] " + "END");
		}
	}

	/**
	 * True only when both lists have the same non-zero size and the first and last names of
	 * views2Throw are each exactly one rank above those of cardNamesThrown. The lower-scale check
	 * looks only at views2Throw, and its result is applied to both lists.
	 */
	private static boolean compareScales2Throw(List<String> views2Throw, List<String> cardNamesThrown) {
		log.debug("[compareScales2Throw] INIT with cardNamesThrown: " + cardNamesThrown);

		boolean result = false;
		try {
			// check cards sizes
			if (views2Throw == null || views2Throw.isEmpty() || cardNamesThrown == null || cardNamesThrown.isEmpty()) {
				// return false as incompatible scales
				log.debug("[compareScales2Throw] " + "views2Throw or cardNamesThrown or both are null or empty");
				return false;
			} else if (views2Throw.size() != cardNamesThrown.size()) {
				// return false as incompatible scales
				log.debug("[compareScales2Throw] " + "views2Throw and cardNamesThrown have not the same size");
				return false;
			}

			// check if its lower scale
			boolean isLowerScale = checkIfLowerScale(views2Throw.toString());

			String firstCardName = views2Throw.get(0);
			String lastCardName = views2Throw.get(views2Throw.size() - 1);
			String firstCardName2Throw = cardNamesThrown.get(0);
			String lastCardName2Throw = cardNamesThrown.get(cardNamesThrown.size() - 1);
			// compute cards N
			int firstCardN = getCardNFromName(String.valueOf(firstCardName), isLowerScale);
			int lastCardN = getCardNFromName(String.valueOf(lastCardName), isLowerScale);
			int firstCardN2Throw = getCardNFromName(firstCardName2Throw, isLowerScale);
			int lastCardN2Throw = getCardNFromName(lastCardName2Throw, isLowerScale);

			// check fi the rule that you are not going to dismatch the first and last cards is satisfied
			if ((firstCardN - firstCardN2Throw == 1) && (lastCardN - lastCardN2Throw == 1)) {
				result = true;
			}
		} finally {
			log.debug("[compareScales2Throw] " + "END with result: " + result);

		}

		return result;
	}

	/**
	 * 
	 * @param scaleViews
	 *            the scale of views
	 * @return if its lower scale
	 */
	private static boolean checkIfLowerScaleViews(List<View> scaleViews) {
		// A null or empty list is checked as "[]", which gives false. A null tag becomes the text
		// "null".
		log.debug("[checkIfLowerScaleViews] " + "INIT with scaleViews size: " + (scaleViews!=null?scaleViews.size():0));
		List<String> cardNamesList = null;
		try {
			cardNamesList = new ArrayList<String>();
			if (scaleViews != null && !scaleViews.isEmpty()) {
				for (View view : scaleViews) {
					cardNamesList.add(String.valueOf(view.getTag()));
				}
			}
			return checkIfLowerScale(cardNamesList.toString());
		} finally {
			log.debug("[checkIfLowerScaleViews] " + "END");
		}
	}

	/**
	 * 
	 * @param scaleName
	 *            the scale name
	 * @return if its lower scale
	 */
	private static boolean checkIfLowerScale(String scaleName) {
		// This is a plain substring test on the whole text, so any "02" together with "03", or
		// "01" together with "02", marks a lower scale. For example, [c01, c02, c03] is true.
		log.debug("[checkIfLowerScale] INIT with scaleName: " + scaleName);

		boolean isLowerScale = false;
		try {
			if (scaleName.contains("02") && scaleName.contains("03")) {
				isLowerScale = true;
			} else if (scaleName.contains("01") && scaleName.contains("02")) {
				isLowerScale = true;
			}
		} finally {
			log.debug("[checkIfLowerScale] " + "END is lower scale: " + isLowerScale);
		}

		return isLowerScale;
	}

	/**
	 * Prints the keys of a LinkedHashMap of cards
	 */
	private static void testPrintMapKeys() {
		log.debug("[testPrintMapKeys] " + "INIT");
		try {
			LinkedHashMap<String, Card> cardsM = new LinkedHashMap<String, Card>();
			cardsM.put((new Card(0, 1)).toString(), new Card(0, 1));
			cardsM.put((new Card(0, 2)).toString(), new Card(0, 2));
			cardsM.put((new Card(1, 1)).toString(), new Card(1, 1));
			cardsM.put((new Card(0, 4)).toString(), new Card(0, 4));

			String cardsIHave = (cardsM.keySet().toString());

			log.debug("[testPrintMapKeys] cardsM keyes: " + cardsIHave);

			// String.split takes a regex and drops trailing empty pieces, so the length counts
			// pieces rather than matches.
			log.debug("[testPrintMapKeys] (cardsIHave.split(\"02\")).length: " + cardsIHave.split("02").length);
		} finally {
			log.debug("[testPrintMapKeys] " + "END");
		}
	}

	/**
	 * Prints the keys of a LinkedHashMap in insertion order
	 */
	private static void printLinkedHashMapKeyes() {
		log.debug("[printLinkedHashMapKeyes] " + "INIT");
		try {
			LinkedHashMap<String, String> cardsMapOrganized = new LinkedHashMap<String, String>();
			cardsMapOrganized.put("Che_due_coglioni", "he derr");
			cardsMapOrganized.put("Che_due_coglioni1", "he derr");
			cardsMapOrganized.put("Che_due_coglioni2", "he derr");
			cardsMapOrganized.put("Che_due_coglioni3", "he derr");
			log.debug("[printLinkedHashMapKeyes] cardsMapOrganized.keySet().toString(): "
					+ cardsMapOrganized.keySet().toString());
		} finally {
			log.debug("[printLinkedHashMapKeyes] " + "END");
		}
	}

	private static void testBooleanFromString() {
		log.debug("[testBooleanFromString] " + "INIT");
		try {
			// Any text other than "true", ignoring case, unboxes to false.
			boolean booleanFromStr = new Boolean("false");
			log.debug("[testBooleanFromString] booleanFromStr: " + booleanFromStr);
		} finally {
			log.debug("[testBooleanFromString] " + "END");
		}
	}

	private static void testNumbersFormat() {
		log.debug("[testNumbersFormat] " + "INIT");
		try {
			DecimalFormat df = new DecimalFormat("#.##");
			int time = 97;
			String timeText = String.valueOf(time);
			// 97 / 60 = 1.6166..., which "#.##" formats as "1.62".
			float timeF = ((float) time) / 60;
			timeText = df.format(timeF);
			log.debug("[testNumbersFormat] setting time: " + timeF);
			log.debug("[testNumbersFormat] setting time text: " + timeText);

		} finally {
			log.debug("[testNumbersFormat] " + "END");
		}
	}

	private static void cryptTest() {
		log.debug("[cryptTest] " + "INIT");
		try {
			String phrase = "120";
			log.debug("[cryptTest] " + "frase: [" + phrase + "]");

			HashMap<String, String> cryptConfig = new HashMap<String, String>();
			// These keys must match the names read in encryptAES and decryptAES.
			cryptConfig.put("encrypt.iv", "AES_IV_PLACEHOLDER");
			cryptConfig.put("encrypt.key", "AES_KEY_PLACEHOLDER");

			String encrypt = encryptAES(phrase, cryptConfig);
			log.debug("[cryptTest] encrypted: [" + encrypt + "]");

			// decryptAES takes the hex text directly, in the same form encryptAES returns.
			String decrypt = decryptAES(
					"e15bf4b73671cc64ddc62f4a8b884476c4a351e845ab871b8d979bb5f10a89a92eb6070dcd5ca1f156defbf3c5195fa4e74a6a43f982376e8d02aa65fa38e10db0ac7954667a8181c8803130854c60ba0797700c8d82adf1ae2366c07d884ffd3c11c4b24cb15ec26b6fdb8e18d1f5ada691b1a00be4dbe7e5ba6531b42780fb",
					cryptConfig);
			log.debug("[cryptTest] decrypted: [" + decrypt + "]");
		} finally {
			log.debug("[cryptTest] " + "END");
		}
	}

	/**
	 * Encrypt the given String using the AES algorithm.
	 * 
	 * @param value
	 *            the String to encrypt
	 * @param cryptProps
	 *            the iv and key
	 * @return the encrypted String or null if it was not possible to encrypt.
	 */
	private static String encryptAES(final String value, HashMap<String, String> cryptProps) {
		log.debug("[encryptAES] " + "INIT");
		try {
			final String seed = cryptProps.get("encrypt.iv");
			final String key = cryptProps.get("encrypt.key");

			final AESCryptingUtil utils = new AESCryptingUtil(seed, key);
			// The hex digits come through URL encoding unchanged, so the returned text is the hex
			// of the cipher bytes.
			return URLEncoder.encode(AESCryptingUtil.bytesToHex(utils.encrypt(value)), "UTF-8");
		} catch (Exception e) {
			log.error("[encryptAES] ", e);
			return null;
		} finally {
			log.debug("[encryptAES] " + "END");
		}
	}

	/**
	 * Decrypt the given String using the AES algorithm.
	 * 
	 * @param value
	 *            the String to decrypt
	 * @param cryptProps
	 *            the iv and key
	 * @return the decrypted String or null if it was not possible to decrypt.
	 */
	private static String decryptAES(final String value, HashMap<String, String> cryptProps) {
		log.debug("[decryptAES] " + "INIT");
		try {
			final String seed = cryptProps.get("encrypt.iv");
			final String key = cryptProps.get("encrypt.key");

			final AESCryptingUtil util = new AESCryptingUtil(seed, key);

			// The decrypted bytes are read as UTF-8.
			return new String(util.decrypt(value), "UTF-8");
		} catch (Exception e) {
			log.error("[decryptAES] ", e);
			return null;
		} finally {
			log.debug("[decryptAES] " + "END");
		}
	}

	private static void testResuorcesInt() {
		log.debug("[testResuorcesInt] " + "INIT");
		try {
			log.debug("[testResuorcesInt] " + "R.integer.prod_time_low_amount_key: "
					+ R.integer.prod_time_low_amount_key);
		} finally {
			log.debug("[testResuorcesInt] " + "END");
		}
	}

	/**
	 * My local log
	 */
	private static class ThisLocalLog {
		private Class clazz;

		public ThisLocalLog(Class clazz) {
			super();
			this.clazz = clazz;
		}

		public void debug(String s) {
			System.out.println(this.clazz.getName() + " " + s);
		}

		public void error(String s, Throwable e) {
			System.out.println(this.clazz.getName() + " " + s);
			// The stack trace goes to standard error, apart from the message line.
			e.printStackTrace();
		}
	}

	/**
	 * A comparator for Murlan cards names for test
	 */
	public static class CardsNamesComparatorTest implements Comparator<String> {

		/**
		 * Identifies if the cards needs to be ordered in lower scale or not
		 */
		private boolean isLowerScale;

		private String cardName;

		/**
		 * 
		 * @param lowerScale
		 *            the way on how the cards will be ordered JR/JB first
		 */
		public CardsNamesComparatorTest(boolean lowerScale) {
			isLowerScale = lowerScale;
		}

		public CardsNamesComparatorTest(String cardName, boolean lowerScale) {
			isLowerScale = lowerScale;
			this.cardName = cardName;
		}

		@Override
		public int compare(String first, String second) {
			// Negative, zero or positive according to the mapped ranks of the two names.
			return getCardNFromName(first) - getCardNFromName(second);
		}

		@Override
		public boolean equals(Object obj) {
			return cardName.equals(obj);
		}

		/**
		 * 
		 * @param cardName
		 *            the card name
		 * @return the n of that group
		 */
		protected int getCardNFromName(String cardName) {
			log.debug("[getCardNFromName] INIT with cardName: " + cardName + " and isLowerScale: "
					+ this.isLowerScale);

			int cardNr = 0;
			try {
				// check if its joker black
				if (cardName.equals("jb")) {
					cardNr = 16;
					// check if its joker red
				} else if (cardName.equals("jr")) {
					cardNr = 17;
					// check scaleTypeCards
				} else if (SCALE_CARDS_LIST.equals(cardName)) {
					cardNr = 18;
					// check card group
				} else {
					// if an 2 and 1 always are the last ones on the scale
					cardNr = Integer.valueOf(cardName.contains(CARDS_ORGANIZED_KEY_PREFIX) ? cardName
							.substring(CARDS_ORGANIZED_KEY_PREFIX.length()) : cardName.substring(1));

					// check if its 1
					if (cardNr == 1 && !isLowerScale) {
						cardNr = 14;
						// check if its 2
					} else if (cardNr == 2 && !isLowerScale) {
						cardNr = 15;
					}
				}
			} finally {
				log.debug("[getCardNFromName] " + "END with cardNr: " + cardNr);
			}
			return cardNr;
		}

		/**
		 * 
		 * @param scaleName
		 *            the scale name
		 * @return the n of that scale
		 */
		protected int getCardNForScaleName(String scaleName) {
			// The name is only logged. The result is 1 for a lower scale, otherwise 2.
			log.debug("[getCardNForScaleName] INIT with scaleName: " + scaleName);
			int cardNr = 0;
			try {
				if (this.isLowerScale) {
					cardNr = 1;
				} else {
					cardNr = 2;
				}
			} finally {
				log.debug("[getCardNForScaleName] " + "END with cardNr: " + cardNr);
			}

			return cardNr;
		}
	}
}
