/*
 * Builds a 54-card deck of 52 suit cards plus two jollies and shuffles it with random pair swaps;
 * cards are then dealt from the front. Difficulty changes only the number of swaps.
 */
package com.brilenia.murlan.deck;

import com.brilenia.murlan.log.LocalLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Deck {

    private static final int SUITS_NUMBER = 4;
    private static final int RANKS_NUMBER = 13;
    private static final int JOLLIES_NUMBER = 2;

    private LocalLog log = new LocalLog(Deck.class);

    private List<Card> cards;
    private int difficultyLevel;

    public Deck(int difficultyLevel) {
        log.debug("initializing Deck...");
        this.difficultyLevel = difficultyLevel;
        newDeckInstance();
    }

    public void newDeckInstance() {
        // The same list is reused on a rebuild, so a list obtained earlier from getCards sees the
        // new cards.
        if (cards == null) {
            cards = new ArrayList<>();
        } else {
            cards.clear();
        }

        // Each pass swaps two randomly picked positions, which may be the same position. Level 3
        // makes 102 passes instead of 100.
        int numberOfMixes = 100;
        Card tmpCard;

        if (difficultyLevel == 3) {
            numberOfMixes = 102;
        }
        Card card = null;

        //normal cards
        for (int i = 1; i <= SUITS_NUMBER; i++)
            for (int j = 1; j <= RANKS_NUMBER; j++) {
                card = new Card((i - 1), (j - 1));

                cards.add(card);
                log.debug("Card "+card);
            }

        //Jollies
        for (int i = 1; i <= JOLLIES_NUMBER; i++) {
            card = new Card((i - 1));
            cards.add(card);
            log.debug("Card "+card);
        }

        //now mix n times
        Random r = new Random();
        int n1 = 0;
        int n2 = 0;
        int cardsN = getTotalCards();
        log.debug("Cards number " + cardsN);

        for (int i = 0; i < numberOfMixes; i++) {
            n1 = r.nextInt(cardsN);
            n2 = r.nextInt(cardsN);

            tmpCard = cards.get(n2);
            log.debug("Mixing Card " + tmpCard);
            cards.set(n2, cards.get(n1));
            cards.set(n1, tmpCard);
        }
    }

    public Card drawFromDeck() {
        // Takes cards from the front of the shuffled list; on an empty deck, remove(0) throws
        // IndexOutOfBoundsException.
        Card card = this.cards.remove(0);
        return card;

    }

    public int getTotalCards() {
        return cards.size();
    }


    public List<Card> getCards() {
        // Returns the live list, not a copy.
        return cards;
    }


}
