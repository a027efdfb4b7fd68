/*
 * Models one playing card, either a normal suit and rank card or one of two jollies, and converts
 * it to and from a short image name such as h05 or jr. Suit and rank are zero-based indexes into
 * the suits and ranks arrays. Jolly stays -1 for a normal card and is 0 or 1 for a jolly. The
 * image name is built on first use and cached. Ordering turns image names back into a strength
 * number, so compareTo depends on getCardImg.
 */
package com.brilenia.murlan.deck;

import com.brilenia.murlan.log.LocalLog;

import java.util.Comparator;

public class Card implements Comparable<Card> {
    private static final LocalLog log = new LocalLog(Card.class);

    /**
     * Array index is the suit number, and getCardImg uses the first letter, so the order h, s, d,
     * c must match the letters parsed in the String constructor.
     */
    private static String[] suits = {"hearts","spades","diamonds","clubs"};
    private static String[] ranks = {"Ace","2","3","4","5","6","7","8","9","10","Jack","Queen","King"};
    private static String[] jollies = {"BlackJolly","RedJolly"};
    /**
     * Delegates to compareTo, so sorting with it puts the strongest card first.
     */
    public static Comparator<Card> CardComparator = new Comparator<Card>() {

        public int compare(Card card1, Card card2) {

            return card1.compareTo(card2);
        }
    };

    public static final String BLACK_JOLLY_CARD_IMG = "jb";
    public static final String RED_JOLLY_CARD_IMG = "jr";

    private int rank;
    private int suit;
    //jolly value initialized as invalid
    private int jolly = -1;
    private String imgName;
    private int imgId;


    /**
     * Suit and rank are zero-based. Jolly keeps its -1 default, which getCardImg reads as a normal
     * card.
     */
    public Card(int suit, int rank) {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * Jolly 0 is the black one and 1 the red one, matching the jollies array; suit and rank stay
     * 0.
     */
    Card(int jolly) {
        this.jolly = jolly;
    }

    /**
     * Anything other than jb or jr is read as a suit letter plus a one-based rank, so c02 gives
     * suit 3 and rank 1. An unknown letter leaves suit at -1, and a non-numeric rank part makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Card(String imgName) {
        if (imgName.equals(BLACK_JOLLY_CARD_IMG)) {
            jolly = 0;
        } else if (imgName.equals(RED_JOLLY_CARD_IMG)) {
            jolly = 1;
        } else {
            //h05,c02,...,d08
            String suitNChar = imgName.substring(0, 1); //suit

            int suit;
            if (suitNChar.equals("h")) {
                suit = 0; //hearts
            } else if (suitNChar.equals("s")) {
                suit = 1; //spades
            } else if (suitNChar.equals("d")) {
                suit = 2; //diamonds
            } else if (suitNChar.equals("c")) {
                suit = 3; //clubs
            } else {
                suit = -1; //not a suit
            }

            String rankNChar = imgName.substring(1); //rank number
            // Stored rank is zero-based: "13" becomes 12, the King.
            int rank = Integer.valueOf(rankNChar) - 1;

            this.rank = rank;
            this.suit = suit;
        }
    }

    public static String rankAsString(int rank){
        return ranks[rank];
    }

    public static String jollyAsString(int rank){
        return jollies[rank];
    }

    @Override
    public String toString() {
        return getCardImg();
    }

    public int getRank() {
        return rank;
    }

    public int getSuit() {
        return suit;
    }

    public int getJolly() {
        return jolly;
    }

    public String getCardImg() {
        //h05,c02,d08
        if (imgName == null || imgName.isEmpty()) {
            if (this.jolly > -1) {
                String jollyRank = jollyAsString(this.jolly);
                if ("BlackJolly".equals(jollyRank)) {
                    this.imgName = BLACK_JOLLY_CARD_IMG;
                } else {
                    this.imgName = RED_JOLLY_CARD_IMG;
                }
            } else {
                String suit = suits[this.suit];
                suit = suit.substring(0, 1);

                // Ranks below 9 are padded to two digits. Rank 4 in hearts gives h05, and rank 11
                // gives h12.
                this.imgName = suit + ((this.rank < 9 ? "0" + (this.rank + 1) : (this.rank + 1)));
            }
        }
        return this.imgName;

    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    @Override
    public int compareTo(Card cardToCompare) {

        log.debug("[compareTo] this card: "+this+" another: "+cardToCompare);


        String thisCardImg = this.getCardImg();
        String otherCardImg = cardToCompare.getCardImg();

        int thisCardN = getCardNFromName(thisCardImg);
        int otherCardN = getCardNFromName(otherCardImg);

        // The difference is reversed, so a stronger other card gives a positive result. For
        // example, this h05 (5) against d01 (Ace, 14) gives 9, which is clamped to 1 and places
        // the Ace first.
        int result = otherCardN - thisCardN;
        log.debug("[compareTo] result: "+result);


        if(result > 0){
            result = 1;
        }else if(result < 0){
            result = -1;
        }
        return result;
    }

    /**
     * Strength scale: 3 to 13 keep their number, Ace becomes 14, 2 becomes 15, the black jolly 16
     * and the red jolly 17. Same-rank cards of different suits compare as equal.
     */
    private int getCardNFromName(String cardName) {
        int cardN = 0;
        if (cardName.equals(BLACK_JOLLY_CARD_IMG)) {
            cardN = 16;
        } else if (cardName.equals(RED_JOLLY_CARD_IMG)) {
            cardN = 17;
        } else {
            cardN = Integer.valueOf(cardName.substring(1));

            if (cardN == 1) { //Ace1
                cardN = 14;
            } else if (cardN == 2) { //2
                cardN = 15;
            }
        }
        return cardN;
    }


    //------------------
    // Image names
    //------------------

    public String getRedBackHorisImg() {
        return "b2fh";
    }

    public String getRedBackVertImg() {
        return "b2fv";
    }



    public static String getBlueBackHorisImg(){
        return  "b1fh";
    }

    public static String getBlueBackVertImg(){
        return "b1fv";
    }


    public static String getBlueBackHorisSmallImg(){
        return  "b1pt";
    }

    public static String getBlueBackVertSmallImg(){
        return "b1pl";
    }


}
