/*
 * Checks Hand both as the judge of a human throw and as the computer player's chooser. Most rule
 * checks go through beats, which turns card names into tagged Views and asks
 * checkHumanCardsToThrow whether they may follow the previous throw; an empty list stands for an
 * empty table. Computer checks build a Hand at a given level through hand, which puts every card
 * in and then calls organizeCards before any question is asked. counts and noThrows supply the
 * other players' card counts and the throw history that the computer methods read.
 */
package com.brilenia.murlan.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brilenia.murlan.game.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hand's rules, checked on views tagged with card names as GamePlay makes them, and its
 * computer players. Previous throws are listed as the table shows them, highest first.
 */
@RunWith(RobolectricTestRunner.class)
public class HandTest {

    /**
     * One level-1 Hand used only as a rule judge. No cards are put into it here, so its answers
     * come from the views and previous names passed in.
     */
    private final Hand rules = new Hand(1);

    @Test
    public void singlesPairsAndTriplesBeatTheSameKindOnlyWhenHigher() {
        // Names are a letter plus a two-digit rank. h02 beating s01 shows that the 2 ranks above
        // the ace, and an equal rank, h08 on s08, is refused.
        assertTrue(beats(cards("h09"), cards("s08")));
        assertFalse(beats(cards("h08"), cards("s08")));
        assertTrue(beats(cards("h02"), cards("s01")));
        assertTrue(beats(cards("h10", "s10"), cards("h09", "d09")));
        // A mismatched pair is refused even as a free lead, and a count mismatch (a single on a
        // pair, a pair on a triple) fails whatever the ranks are.
        assertFalse(beats(cards("h10", "s09"), null, true));
        assertFalse(beats(cards("h13"), cards("h05", "s05")));
        assertTrue(beats(cards("h04", "s04", "d04"), cards("h03", "s03", "c03")));
        assertFalse(beats(cards("h13", "s13"), cards("h05", "s05", "d05")));
    }

    @Test
    public void straightIsBeatenBySameLengthOneRankHigher() {
        List<String> threeToSeven = cards("c07", "d06", "s05", "h04", "s03");
        // Only a straight of the same length with every rank one higher beats. 4–8 on 3–7 passes,
        // while 5–9 (two higher) and the six-card 4–9 fail.
        assertTrue(beats(cards("h04", "s05", "d06", "c07", "h08"), threeToSeven));
        assertFalse(beats(cards("h05", "s06", "d07", "c08", "h09"), threeToSeven));
        assertFalse(beats(cards("h04", "s05", "d06", "c07", "h08", "h09"), threeToSeven));
        assertFalse(beats(cards("h04", "s05", "d06", "c07"), null, true));
        // A joker cannot stand in a straight, and the ace closes one at the top, since 10–A beats
        // 9–K.
        assertFalse(beats(cards("h10", "h11", "h12", "h13", "jb"), null, true));
        assertTrue(beats(cards("h10", "h11", "h12", "h13", "d01"), cards("s13", "s12", "s11", "s10", "s09")));
        // Shrunk by GamePlay to its first and last card.
        assertTrue(beats(cards("h05", "s06", "d07", "c08", "h09"), cards("h08", "s04")));
    }

    @Test
    public void lowStraightRunsFromAceThroughTwo() {
        // The ace also opens the lowest straight, A–5. It may lead, and 2–6 beats it whether the
        // table lists all five cards or only c05 and s01.
        List<String> aceToFive = cards("c05", "d04", "s03", "h02", "s01");
        assertTrue(beats(aceToFive, null, true));
        assertTrue(beats(cards("d02", "c03", "h04", "s05", "h06"), aceToFive));
        assertTrue(beats(cards("d02", "c03", "h04", "s05", "h06"), cards("c05", "s01")));
        assertTrue(beats(cards("c03", "h04", "s05", "h06", "h07"), cards("h06", "s05", "d04", "c03", "d02")));
        // Wrapping from the king through the ace into the 2 is no straight.
        assertFalse(beats(cards("h11", "h12", "h13", "d01", "s02"), null, true));
    }

    @Test
    public void fourOfAKindBeatsAnythingButAHigherFour() {
        // Four of a kind beats a joker and a straight, a pair of aces does not beat it, and
        // between two fours only the higher rank wins.
        List<String> fourThrees = cards("h03", "s03", "d03", "c03");
        assertTrue(beats(fourThrees, cards("jr")));
        assertTrue(beats(fourThrees, cards("h08", "s07", "d06", "c05", "h04")));
        assertFalse(beats(cards("h01", "s01"), fourThrees));
        assertTrue(beats(cards("h04", "s04", "d04", "c04"), fourThrees));
        assertFalse(beats(fourThrees, cards("h04", "s04", "d04", "c04")));
    }

    @Test
    public void firstHandOfAGameOpensWithTheThreeOfSpades() {
        // With newTurn true and an empty table, the throw must hold s03 and still be a valid
        // combination: s03 alone or with h03 passes, while h03 alone or s03 with h04 fails.
        assertTrue(rules.checkHumanCardsToThrow(views("s03"), null, true));
        assertTrue(rules.checkHumanCardsToThrow(views("s03", "h03"), null, true));
        assertFalse(rules.checkHumanCardsToThrow(views("h03"), null, true));
        assertFalse(rules.checkHumanCardsToThrow(views("s03", "h04"), null, true));
    }

    @Test
    public void jokersAreTheTopSinglesAndMakeNoPair() {
        // jr ranks above jb and jb above the 2; two jokers are refused as a pair even on a free
        // lead.
        assertTrue(beats(cards("jr"), cards("jb")));
        assertTrue(beats(cards("jb"), cards("h02")));
        assertFalse(beats(cards("jb"), cards("jr")));
        assertFalse(beats(cards("jb", "jr"), null, true));
        // A marker on the table is no card: the lead is free; a card another player threw is read.
        assertTrue(beats(cards("h04"), cards("NEW_TURN")));
        // Returns a Card for a name even though no cards were ever put into this Hand.
        assertNotNull(rules.getCardByCardName("h13"));
    }

    @Test
    public void computerAnswersBetterAsTheLevelRises() {
        // The ten cards: a pair of 5s, a single 9, a single 2, and pairs of 10s, jacks and queens.
        // Every call below builds a fresh Hand, so each answer starts from these same ten cards.
        String[] cards = {"h05", "s05", "d09", "h02", "h10", "s10", "d11", "s11", "c12", "s12"};
        // Level 1 breaks its pair of 5s, level 2 keeps it and throws its single 9.
        assertEquals("h05", hand(1, cards).getCardToThrow("h04", noThrows(), counts(10)).getCardImg());
        assertEquals("d09", hand(2, cards).getCardToThrow("h04", noThrows(), counts(10)).getCardImg());
        // Only the 2 beats a king: level 1 throws it, level 2 saves it and passes.
        assertEquals("h02", hand(1, cards).getCardToThrow("h13", noThrows(), counts(10)).getCardImg());
        // A null single answer means a pass.
        assertNull(hand(2, cards).getCardToThrow("h13", noThrows(), counts(10)));
        // Level 3 throws it against an opponent with 2 cards, or once both jokers are out.
        assertNull(hand(3, cards).getCardToThrow("h13", noThrows(), counts(10)));
        assertEquals("h02", hand(3, cards).getCardToThrow("h13", noThrows(), counts(2)).getCardImg());
        // Each history entry lists its cards in brackets after an underscore. With jb and jr both
        // listed, the 2 is the top single still out.
        assertEquals("h02", hand(3, cards).getCardToThrow("h13", Arrays.asList("_[jb]", "_[jr, h03]"), counts(10)).getCardImg());
        // A pair is answered with a pair, and nobody beats a pair of kings.
        assertEquals(cards("h05", "s05"), names(hand(2, cards).getCardsToThrow(cards("h04", "s04"), noThrows(), counts(10))));
        // For groups, the no-answer is an empty list, not null. It holds at every level, even with
        // an opponent on one card.
        for (int level = 1; level <= 3; level++) {
            assertTrue(hand(level, cards).getCardsToThrow(cards("h13", "s13"), noThrows(), counts(1)).isEmpty());
        }
    }

    @Test
    public void computerAnswersAStraightAtLevelOneButKeepsItsLongerOneAtLevelTwo() {
        // The hand is a six-card straight 4–9. Level 1 cuts 4–8 from it to answer 3–7, while level
        // 2 returns nothing rather than break it.
        String[] cards = {"h04", "s05", "d06", "c07", "h08", "h09"};
        List<String> threeToSeven = cards("c07", "d06", "s05", "h04", "s03");
        assertEquals(cards("h04", "s05", "d06", "c07", "h08"),
                names(hand(1, cards).getCardsToThrow(threeToSeven, noThrows(), counts(10))));
        assertTrue(hand(2, cards).getCardsToThrow(threeToSeven, noThrows(), counts(10)).isEmpty());
    }

    @Test
    public void computerLeads() {
        // With newTurn true the lead always contains s03, even though level 3 also holds h03.
        assertTrue(names(hand(3, "h03", "s03", "d07", "h10").getNewTurnCards2Throw(true, noThrows(), counts(13))).contains("s03"));
        String[] cards = {"h03", "s04", "d05", "c06", "h07", "d09", "s09"};
        // Level 1 leads its pair of 9s, while level 2 leads its five-card straight 3–7.
        assertEquals(cards("d09", "s09"), names(hand(1, cards).getNewTurnCards2Throw(false, noThrows(), counts(10))));
        assertEquals(cards("h03", "s04", "d05", "c06", "h07"), names(hand(2, cards).getNewTurnCards2Throw(false, noThrows(), counts(10))));
        // With an opponent on his last card, level 3 leads its pair rather than its lowest single.
        String[] noStraight = {"h05", "d09", "s09", "h12"};
        // counts(1) leaves west on a single card.
        assertEquals(cards("h05"), names(hand(2, noStraight).getNewTurnCards2Throw(false, noThrows(), counts(1))));
        assertEquals(cards("d09", "s09"), names(hand(3, noStraight).getNewTurnCards2Throw(false, noThrows(), counts(1))));
    }

    @Test
    public void organizedHandKeepsFoursAndStraightsApart() {
        // organizeCards sorts the twelve cards into rank groups, a scale map and quads. The lone
        // s10 stays in groupCards10 because h10 ends the straight 5–10, jr sits in groupCards17,
        // and the four 3s are kept apart in quadCards3.
        Hand hand = hand(2, "h03", "s03", "d03", "c03", "h05", "s06", "d07", "c08", "h09", "h10", "s10", "jr");
        assertTrue(hand.toString().contains("{groupCards10=[s10], groupCards17=[jr], scaleCards={"));
        assertTrue(hand.toString().endsWith("quadCards3=[h03, s03, d03, c03]}"));
        assertTrue(hand.scaleOrQuadContainCardName("h03"));
        assertTrue(hand.scaleOrQuadContainCardName("h10"));
        assertFalse(hand.scaleOrQuadContainCardName("jr"));
        // Removing h09 breaks the straight, so h10 is no longer reported as part of a straight or
        // a four.
        hand.removeCard("h09");
        assertFalse(hand.scaleOrQuadContainCardName("h10"));
    }

    @Test
    public void thrownViewsSortUpwardsWithTheLowStraightAware() {
        // sortViewList reorders the views in place by rank. Among 2–5 the ace sorts first, as in
        // A–5, while in 10–A it sorts last.
        List<View> low = views("h05", "s02", "d01", "c03", "h04");
        rules.sortViewList(low);
        assertEquals(cards("d01", "s02", "c03", "h04", "h05"), tags(low));
        List<View> high = views("h01", "h13", "h10", "h12", "h11");
        rules.sortViewList(high);
        assertEquals(cards("h10", "h11", "h12", "h13", "h01"), tags(high));
    }

    private boolean beats(List<String> toThrow, List<String> previous) {
        return beats(toThrow, previous, false);
    }

    /**
     * A null previous becomes an empty list, which is how the rules read an empty table.
     */
    private boolean beats(List<String> toThrow, List<String> previous, boolean newTurn) {
        return rules.checkHumanCardsToThrow(views(toThrow.toArray(new String[0])),
                previous == null ? Collections.<String>emptyList() : previous, newTurn);
    }

    private static Hand hand(int level, String... names) {
        // organizeCards runs once, after every card is in and before the hand is returned for
        // questions.
        Hand hand = new Hand(level);
        for (String name : names) {
            hand.putCard2Map(new Card(name));
        }
        hand.organizeCards();
        return hand;
    }

    private static List<View> views(String... names) {
        List<View> views = new ArrayList<>();
        for (String name : names) {
            // A View needs a Context, which Robolectric's application supplies. The tag carries
            // the card name that the rules read.
            View view = new View(RuntimeEnvironment.getApplication());
            view.setTag(name);
            views.add(view);
        }
        return views;
    }

    private static List<String> cards(String... names) {
        return Arrays.asList(names);
    }

    private static List<String> names(List<Card> cards) {
        List<String> names = new ArrayList<>();
        for (Card card : cards) {
            names.add(card.getCardImg());
        }
        return names;
    }

    private static List<String> tags(List<View> views) {
        List<String> tags = new ArrayList<>();
        for (View view : views) {
            tags.add(String.valueOf(view.getTag()));
        }
        return tags;
    }

    private static List<String> noThrows() {
        return new ArrayList<>();
    }

    /**
     * The other players' card counts as GamePlay passes them, the west one holding fewest.
     */
    private static Map<String, Integer> counts(int west) {
        // west holds the given count and north and east hold ten, so only west can trigger the
        // few-cards play.
        Map<String, Integer> counts = new HashMap<>();
        counts.put("west", west);
        counts.put("north", 10);
        counts.put("east", 10);
        return counts;
    }

    /** Game.setPlayerCards: the list text of a hand with no cards left empties the seat. */
    @Test
    public void emptyHandTextLeavesTheSeatWithoutCards() {
        Game game = new Game(3, "Tom", 1);
        // Seat 0 is filled first, so the second call proves that "[]" clears cards already there.
        game.setPlayerCards(0, "[h05, jr]");
        game.setPlayerCards(0, "[]");
        assertTrue(game.getPlayers()[0].getHand().getCardsM().isEmpty());
    }
}
