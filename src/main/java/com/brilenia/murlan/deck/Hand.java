/*
 * Holds one player's cards and decides both whether a throw is legal and what a computer player
 * throws. Cards live in cardsM by name; organizeCards splits them into units kept in
 * cardsOrganized, which putCard2Map and removeCard rebuild after every change and
 * getCardsOrganized builds on first use. getThrow reads any list of names as a {kind, lowest,
 * highest, length} record and beats compares two such records; the human check and the computer
 * choices all meet there. getOptions lists the throws a computer may make, lowest first, so the
 * first one that beats is the cheapest answer.
 */
package com.brilenia.murlan.deck;

import android.view.View;

import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.BaseComparator;
import com.brilenia.murlan.util.CardsMapOrganizedComparator;
import com.brilenia.murlan.util.CardsViewsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cards of one player, the rules of a throw and the choices of a computer player.
 * <p>
 * Cards are keyed by image name ("h05", "s13", "jb", "jr") in display order. Strength is
 * BaseComparator's: 3..13, A 14, 2 15, jb 16, jr 17; in a low straight (one holding a 2) A counts
 * 1 and 2 counts 2. A throw is 1 to 3 cards of one rank, four of a kind, or a straight of five or
 * more consecutive ranks without jokers (A-2-3-4-5 up to A-...-K, 3-...-A).
 * <p>
 * A computer hand is organized (organizeCards) into fours ("quadCards&lt;N&gt;"), straights
 * ("scaleCards", "scaleCards2", as LinkedHashMap) and groups of one rank ("groupCards&lt;N&gt;",
 * 1 to 3 cards), N being the strength, sorted by CardsMapOrganizedComparator: groups upwards,
 * then straights, then fours. Levels: 1 throws the lowest that beats and breaks groups freely;
 * 2 keeps its groups, straights and fours and saves 2s and jokers until its last 8 cards; 3 also
 * plays everything against an opponent with few cards, and spends a strong single card when
 * the cards thrown show that nothing left out can beat it.
 */
public class Hand {
    private static final LocalLog log = new LocalLog(Hand.class);

    /**
     * Keys of cardsOrganized; the strength or the straight's count is appended, so a single 5 is
     * "groupCards5" and the second straight is "scaleCards2".
     */
    public static final String SCALE_CARDS_KEY = "scaleCards";
    public static final String CARDS_ORGANIZED_KEY_PREFIX = "groupCards";
    public static final String CARDS_ORGANIZED_4_KEY_PREFIX = "quadCards";

    /**
     * The card the first throw of a game must hold.
     */
    private static final String THREE_OF_SPADES = "s03";
    /**
     * Fewest cards of a straight; also the size from which an organized unit counts as a straight,
     * since groups hold at most 4.
     */
    private static final int MIN_SCALE = 5;
    /**
     * Kind of a straight in a throw read by getThrow; groups of one rank have their count, 1 to 4.
     */
    private static final int SCALE = 5;
    /**
     * 2s and jokers, which levels 2 and 3 save.
     */
    private static final int STRONG = 15;
    /**
     * With this many cards or fewer, levels 2 and 3 play their 2s, jokers and fours.
     */
    private static final int LAST_CARDS = 8;
    /**
     * An opponent with this many cards or fewer (but some) makes level 3 play everything.
     */
    private static final int FEW_CARDS = 3;

    /**
     * HIGH gives the normal strengths and keys every rank map here; LOW is used only to re-read a
     * straight that holds a 2.
     */
    private static final Strength HIGH = new Strength(false);
    private static final Strength LOW = new Strength(true);

    private final int difficulty;
    /**
     * Name to card in display order; names are unique, so putting a held name again replaces its
     * card.
     */
    private final LinkedHashMap<String, Card> cardsM = new LinkedHashMap<>();
    /**
     * Null until organizeCards; then kept in step with every card put or removed.
     */
    private LinkedHashMap<String, Object> cardsOrganized;

    /**
     * @param difficulty computer level 1 to 3; 0 (multiplayer players) plays as 1
     */
    public Hand(int difficulty) {
        this.difficulty = difficulty;
    }

    public void putCard2Map(Card card) {
        cardsM.put(card.getCardImg(), card);
        // Once organized, the units are rebuilt from scratch after each change, so no card sits in
        // a stale unit; before organizeCards the hand stays unorganized.
        if (cardsOrganized != null) {
            organizeCards();
        }
    }

    public void removeCard(String cardName) {
        cardsM.remove(cardName);
        // An unknown name changes nothing in cardsM but still rebuilds the units.
        if (cardsOrganized != null) {
            organizeCards();
        }
    }

    public void removeAllCards() {
        cardsM.clear();
        // Back to unorganized: later puts don't organize until organizeCards or a computer choice
        // asks for the units.
        cardsOrganized = null;
    }

    /**
     * The map itself, in display order; callers keep it.
     */
    public LinkedHashMap<String, Card> getCardsM() {
        return cardsM;
    }

    /**
     * Copies the cards in the order given into the same map, which callers keep.
     */
    public void setCardsM(LinkedHashMap<String, Card> cardsMap) {
        // The copy comes first because the argument may be cardsM itself (getCardsM hands it out);
        // clearing first would empty the source.
        LinkedHashMap<String, Card> ordered = new LinkedHashMap<>(cardsMap);
        cardsM.clear();
        cardsM.putAll(ordered);
    }

    /**
     * Splits the hand into fours, then the longest straights of what is left, then groups of one
     * rank, and sorts them with CardsMapOrganizedComparator.
     */
    public void organizeCards() {
        log.debug("[organizeCards] INIT");
        try {
            // getRanks builds fresh lists, so the steps below may shrink them without touching
            // cardsM.
            TreeMap<Integer, List<Card>> ranks = getRanks();
            LinkedHashMap<String, Object> units = new LinkedHashMap<>();
            // Fours are taken first, through the iterator so removal while looping is allowed;
            // their cards never enter a straight.
            for (Iterator<Map.Entry<Integer, List<Card>>> it = ranks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, List<Card>> rank = it.next();
                if (rank.getValue().size() == 4) {
                    units.put(CARDS_ORGANIZED_4_KEY_PREFIX + rank.getKey(), rank.getValue());
                    it.remove();
                }
            }
            List<List<Card>> scales;
            int scalesN = 0;
            // Each round recomputes the straights of what is left and takes the longest, the
            // earliest on a tie (lowest first rank); each round removes at least 5 cards, so the
            // loop ends. Example: 3,4,5,6,7,7,8 gives 3-7, 3-8 and 4-8; 3-8 is taken and one 7
            // stays as groupCards7.
            while (!(scales = getScales(ranks)).isEmpty()) {
                List<Card> longest = scales.get(0);
                for (List<Card> scale : scales) {
                    if (scale.size() > longest.size()) {
                        longest = scale;
                    }
                }
                LinkedHashMap<String, Card> scale = new LinkedHashMap<>();
                for (Card card : longest) {
                    scale.put(card.getCardImg(), card);
                    // One card of each rank joins the straight; an emptied rank must be dropped,
                    // since getScales only stops at a missing key and would call get(0) on an
                    // empty list.
                    List<Card> rank = ranks.get(HIGH.of(card.getCardImg()));
                    rank.remove(card);
                    if (rank.isEmpty()) {
                        ranks.remove(HIGH.of(card.getCardImg()));
                    }
                }
                scalesN++;
                // The first straight gets the bare key, later ones a number from 2.
                units.put(SCALE_CARDS_KEY + (scalesN > 1 ? scalesN : ""), scale);
            }
            // What remains are 1 to 3 cards of one rank, keyed by strength.
            for (Map.Entry<Integer, List<Card>> rank : ranks.entrySet()) {
                units.put(CARDS_ORGANIZED_KEY_PREFIX + rank.getKey(), rank.getValue());
            }
            List<Map.Entry<String, Object>> sorted = new ArrayList<>(units.entrySet());
            // The comparator fixes the unit order the computer choices rely on: lowest group
            // first, fours last.
            Collections.sort(sorted, new CardsMapOrganizedComparator(false));
            cardsOrganized = new LinkedHashMap<>();
            for (Map.Entry<String, Object> unit : sorted) {
                cardsOrganized.put(unit.getKey(), unit.getValue());
            }
        } finally {
            log.debug("[organizeCards] END with: " + cardsOrganized);
        }
    }

    /**
     * Whether the human's selected cards may be thrown on what lies on the table.
     *
     * @param cardsViews    the selected views, tagged with card names
     * @param previousCards the last throw (possibly shrunk to its first and last card); null on
     *                      the first hand of a game, when the throw must hold s03
     * @param newTurn       a free lead: any valid throw
     */
    public boolean checkHumanCardsToThrow(List<View> cardsViews, List<String> previousCards, boolean newTurn) {
        log.debug("[checkHumanCardsToThrow] INIT with previousCards: " + previousCards + " newTurn: " + newTurn);
        boolean result = false;
        try {
            List<String> names = new ArrayList<>();
            for (View view : cardsViews) {
                // Each view's tag is read as a card name.
                names.add(String.valueOf(view.getTag()));
            }
            // The selection is read whole, never shrunk: two cards of different ranks then span a
            // length below MIN_SCALE and are no throw.
            int[] toThrow = getThrow(names, false);
            if (toThrow != null) {
                if (previousCards == null) {
                    // First hand of the game: any valid throw that holds s03.
                    result = names.contains(THREE_OF_SPADES);
                } else {
                    // The last throw is read after dropping markers; when it reads as nothing,
                    // beats returns true and the selection passes.
                    result = newTurn || beats(toThrow, getThrow(getCardNames(previousCards), true));
                }
            }
        } finally {
            log.debug("[checkHumanCardsToThrow] END with result: " + result);
        }
        return result;
    }

    /**
     * This hand's card of that name, or else a new card for any valid name (a card another player
     * threw); null for a name that is no card.
     */
    public Card getCardByCardName(String cardName) {
        Card card = cardsM.get(cardName);
        // Names outside the hand are accepted only as a joker or as a suit letter plus 01 to 13,
        // so markers come back null; getCardNames relies on that.
        if (card == null && cardName != null
                && (cardName.equals(Card.BLACK_JOLLY_CARD_IMG) || cardName.equals(Card.RED_JOLLY_CARD_IMG)
                || cardName.matches("[hsdc](0[1-9]|1[0-3])"))) {
            card = new Card(cardName);
        }
        return card;
    }

    /**
     * Whether the card is part of an organized straight or four of a kind.
     */
    public boolean scaleOrQuadContainCardName(String cardName) {
        // Unorganized, no card counts as part of a straight or four.
        if (cardsOrganized != null) {
            for (Object unit : cardsOrganized.values()) {
                List<Card> cards = getUnitCards(unit);
                // Organized groups hold at most 3 cards, so a unit of 4 or more is a four or a
                // straight.
                if (cards.size() >= 4 && getNames(cards).contains(cardName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A computer's lead, never empty while it holds cards: the organized unit holding s03 on the
     * first hand; at level 1 the lowest group; from level 2 a straight, else the lowest group
     * below the 2s (at level 3, with an opponent on his last card, no single but the highest).
     */
    public List<Card> getNewTurnCards2Throw(boolean mustContainS03, List<String> allCardsThrown,
                                           Map<String, Integer> otherCounts) {
        log.debug("[getNewTurnCards2Throw] INIT with mustContainS03: " + mustContainS03 + " otherCounts: " + otherCounts);
        List<Card> result = null;
        try {
            List<List<Card>> units = new ArrayList<>();
            // Units come in organized order: groups upwards, then straights, then fours;
            // getCardsOrganized organizes first if needed.
            for (Object unit : getCardsOrganized().values()) {
                units.add(getUnitCards(unit));
            }
            if (units.isEmpty()) {
                // No units means no cards: an empty list.
                return result = new ArrayList<>();
            }
            // Level 3 only: some opponent holds exactly one card.
            boolean lastCardOpponent = difficulty >= 3 && otherCounts != null && otherCounts.containsValue(1);
            for (List<Card> unit : units) {
                // With s03 required, the unit holding it is chosen (s03 sits in at most one unit);
                // otherwise, from level 2, the first straight.
                if (mustContainS03 ? getNames(unit).contains(THREE_OF_SPADES)
                        : difficulty >= 2 && result == null && unit.size() >= MIN_SCALE) {
                    result = unit;
                }
            }
            if (result == null && difficulty >= 2) {
                for (List<Card> unit : units) {
                    // Weak: a group of 1 to 3 below the 2s; strength 15 and up (2s, jokers) is
                    // saved.
                    boolean weak = unit.size() <= 3 && HIGH.of(unit.get(0).getCardImg()) < STRONG;
                    // Against a last-card opponent a single never ends the loop, so the last
                    // single seen wins, even a 2 or joker, while a weak pair or triple met later
                    // still ends it. Example: units 4, 6-6, K throw the 6s; units 4, K, 2 throw
                    // the 2.
                    if (lastCardOpponent && unit.size() == 1) {
                        result = unit;
                    } else if (weak) {
                        result = unit;
                        break;
                    }
                }
            }
            if (result == null) {
                // Level 1, or nothing weak found: the first unit, the lowest group, or a straight
                // or four when no group remains.
                result = units.get(0);
            }
            // A fresh list, so the caller may change it without altering the lists in
            // cardsOrganized.
            result = new ArrayList<>(result);
        } finally {
            log.debug("[getNewTurnCards2Throw] END with: " + result);
        }
        return result;
    }

    /**
     * A computer's answer to a throw of cards; empty to pass. With nothing readable to beat, a
     * lead.
     */
    public List<Card> getCardsToThrow(List<String> lastCardsThrown, List<String> allCardsThrown,
                                      Map<String, Integer> otherCounts) {
        log.debug("[getCardsToThrow] INIT with lastCardsThrown: " + lastCardsThrown + " otherCounts: " + otherCounts);
        List<Card> result = new ArrayList<>();
        try {
            // The last throw may be shrunk to its first and last card; markers are dropped first.
            int[] last = getThrow(getCardNames(lastCardsThrown), true);
            if (last == null) {
                // Nothing readable to beat (only markers, or an empty list): lead as on a free
                // turn.
                return result = getNewTurnCards2Throw(false, allCardsThrown, otherCounts);
            }
            boolean fewCardsOpponent = false;
            if (difficulty >= 3 && otherCounts != null) {
                for (Integer count : otherCounts.values()) {
                    // Any opponent with 1 to 3 cards counts; a count of 0 or null does not.
                    fewCardsOpponent |= count != null && count > 0 && count <= FEW_CARDS;
                }
            }
            // keep holds organized units whole where possible; strong allows 2s, jokers and fours
            // when not keeping or once this hand is down to 8 cards. Example: level 2 with 10
            // cards plays only units and their parts below the 2s; at 8 cards it may use 2s,
            // jokers and fours too.
            boolean keep = difficulty >= 2 && !fewCardsOpponent;
            for (List<Card> option : getOptions(keep, !keep || cardsM.size() <= LAST_CARDS)) {
                // Options run lowest first, so the first that beats is the cheapest answer.
                if (beats(getThrow(getNames(option), false), last)) {
                    return result = option;
                }
            }
            // Level 3 against a single: a card the options left out (a 2 or joker while strong is
            // off) is still spent when nothing outstanding beats it. Example: on an A (14), a 2
            // (15) is played once both jokers are thrown or held here.
            if (difficulty >= 3 && last[0] == 1) {
                for (List<Card> rank : getRanks().values()) {
                    // The first card of each rank, weakest rank first; cards in an organized
                    // straight or four stay.
                    Card card = rank.get(0);
                    if (HIGH.of(card.getCardImg()) > last[1] && !scaleOrQuadContainCardName(card.getCardImg())
                            && isTopCard(card, allCardsThrown)) {
                        result.add(card);
                        break;
                    }
                }
            }
        } finally {
            log.debug("[getCardsToThrow] END with: " + result);
        }
        return result;
    }

    /**
     * A computer's answer to a single card, as getCardsToThrow; null to pass, also when only a
     * four of a kind would beat it (one Card cannot carry it).
     */
    public Card getCardToThrow(String lastCardThrown, List<String> allCardsThrown, Map<String, Integer> otherCounts) {
        List<Card> cards = getCardsToThrow(Collections.singletonList(lastCardThrown), allCardsThrown, otherCounts);
        return cards.size() == 1 ? cards.get(0) : null;
    }

    /**
     * Sorts thrown views upwards by strength; a straight holding a 2 counts A as 1 and 2 as 2.
     */
    public void sortViewList(List<View> views) {
        List<String> names = new ArrayList<>();
        for (View view : views) {
            names.add(String.valueOf(view.getTag()));
        }
        // Any 2 among the views switches the comparator to the low values the class comment gives
        // for A and 2.
        Collections.sort(views, new CardsViewsComparator(checkIfLowerScale(names, false)));
    }

    @Override
    public String toString() {
        return "cards: " + cardsM.keySet() + (cardsOrganized != null ? " organized: " + cardsOrganized : "");
    }

    //------------------
    // Rules
    //------------------

    /**
     * Reads a throw as {kind, lowest, highest, length}: kind is the count of a group of one rank
     * (1 to 4) or SCALE. Two cards of different ranks that may be shrunk are the first and last
     * card of a straight. Null when the names are no valid throw.
     */
    private static int[] getThrow(List<String> names, boolean mayBeShrunk) {
        if (names.isEmpty()) {
            return null;
        }
        List<Integer> values = new ArrayList<>();
        for (String name : names) {
            values.add(HIGH.of(name));
        }
        int first = Collections.min(values);
        int last = Collections.max(values);
        if (first == last) {
            // One rank: 1 to 4 cards give {count, strength, strength, count}; 5 or more cards of
            // one rank are no throw.
            return names.size() <= 4 ? new int[]{names.size(), first, last, names.size()} : null;
        }
        // Only a list of exactly two cards may be a shrunk straight.
        boolean shrunk = mayBeShrunk && names.size() == 2;
        // Mixed ranks with a joker are never a throw, since jokers stand in no straight.
        if (last >= 16) {
            return null;
        }
        // A low straight is re-read with A as 1 and 2 as 2, so A-2-3-4-5 spans 1 to 5 instead of 3
        // to 15.
        if (checkIfLowerScale(names, shrunk)) {
            values.clear();
            for (String name : names) {
                values.add(LOW.of(name));
            }
            first = Collections.min(values);
            last = Collections.max(values);
        }
        // A shrunk straight's length is its span; a full one must hold distinct, consecutive
        // values. Example: h03 s04 d05 c06 h07 gives {5, 3, 7, 5}; h03 s04 d05 c06 h08 spans 6
        // with 5 cards and is null; the shrunk pair [s07, h03] gives {5, 3, 7, 5} as well.
        int length = shrunk ? last - first + 1 : names.size();
        boolean consecutive = shrunk || (new HashSet<>(values).size() == length && last - first + 1 == length);
        return length >= MIN_SCALE && consecutive ? new int[]{SCALE, first, last, length} : null;
    }

    /**
     * A straight is low when it holds a 2. Shrunk to two cards, the thrown order is highest first,
     * so one ending with the ace is low too ([5, A] of A-2-3-4-5, against [A, 5] of 5-...-A).
     */
    private static boolean checkIfLowerScale(List<String> names, boolean shrunk) {
        // names.toString() joins all names, so any name holding "02", a 2 of any suit, marks the
        // straight low.
        return names.toString().contains("02") || (shrunk && names.get(names.size() - 1).endsWith("01"));
    }

    /**
     * Four of a kind beats any other throw; otherwise the same kind and length, higher, and a
     * straight with its first and last card each one rank higher. Nothing to beat: true.
     */
    private static boolean beats(int[] toThrow, int[] last) {
        // Nothing readable to beat, or a four on anything but a four.
        if (last == null || (toThrow[0] == 4 && last[0] != 4)) {
            return true;
        }
        // Different kinds or lengths never beat: a pair can't answer a single, nor a 6-card
        // straight a 5-card one.
        if (toThrow[0] != last[0] || toThrow[3] != last[3]) {
            return false;
        }
        // A straight must move up by exactly one rank: 4-8 beats 3-7, 5-9 does not; A-5 {5,1,5,5}
        // is beaten by 2-6, read low as {5,2,6,5}. Groups and fours just need a higher strength.
        return toThrow[0] == SCALE ? toThrow[1] - last[1] == 1 && toThrow[2] - last[2] == 1
                : toThrow[1] > last[1];
    }

    //------------------
    // Computer players
    //------------------

    /**
     * The throws a computer may make, lowest first, fours last. Without keep: any 1 to 3 cards of
     * a rank, any straight, any four. With keep: the organized groups whole, then parts of them,
     * the organized straights and fours; without strong, no 2s, jokers or fours.
     */
    private List<List<Card>> getOptions(boolean keep, boolean strong) {
        TreeMap<Integer, List<Card>> ranks = new TreeMap<>();
        List<List<Card>> scales = new ArrayList<>();
        List<List<Card>> fours = new ArrayList<>();
        // With keep, organized units are sorted by size: 5 or more a straight, exactly 4 a four,
        // else a group keyed by its strength.
        if (keep) {
            for (Object unit : getCardsOrganized().values()) {
                List<Card> cards = getUnitCards(unit);
                if (cards.size() >= MIN_SCALE) {
                    scales.add(cards);
                } else if (cards.size() == 4) {
                    fours.add(cards);
                } else {
                    ranks.put(HIGH.of(cards.get(0).getCardImg()), cards);
                }
            }
        } else {
            // Without keep, every rank and every straight of the whole hand, overlapping ones
            // included; a four also yields its 1 to 3 card parts below.
            ranks = getRanks();
            scales = getScales(ranks);
            for (List<Card> cards : ranks.values()) {
                if (cards.size() == 4) {
                    fours.add(cards);
                }
            }
        }
        List<List<Card>> options = new ArrayList<>();
        List<List<Card>> parts = new ArrayList<>();
        for (Map.Entry<Integer, List<Card>> rank : ranks.entrySet()) {
            List<Card> cards = rank.getValue();
            // Up to 3 cards of each rank, weakest rank first; ranks 15 and up only with strong.
            // Example with keep and groups 5-5 and 9: options [5,5], [9], then the part [5].
            for (int n = 1; (strong || rank.getKey() < STRONG) && n <= Math.min(3, cards.size()); n++) {
                (keep && n < cards.size() ? parts : options).add(new ArrayList<>(cards.subList(0, n)));
            }
        }
        // Parts come after all whole groups, so a group is broken only when no whole one beats.
        options.addAll(parts);
        options.addAll(scales);
        // Fours last: every throw that is not a four is tried before one.
        if (strong) {
            options.addAll(fours);
        }
        return options;
    }

    /**
     * Whether every card stronger than this one has been thrown or is in this hand.
     */
    private boolean isTopCard(Card card, List<String> allCardsThrown) {
        // The thrown names are searched as one text; a null list reads as "null" and holds no
        // card.
        String thrown = String.valueOf(allCardsThrown);
        List<String> others = new ArrayList<>();
        others.add(Card.BLACK_JOLLY_CARD_IMG);
        others.add(Card.RED_JOLLY_CARD_IMG);
        // Every name of the deck: the two jokers and the cards Card(suit, rank) gives for 4 suits
        // and 13 ranks.
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                others.add(new Card(suit, rank).getCardImg());
            }
        }
        for (String other : others) {
            // Only strictly stronger cards matter; one that is neither thrown nor held here means
            // the card can still be beaten.
            if (HIGH.of(other) > HIGH.of(card.getCardImg()) && !thrown.contains(other) && !cardsM.containsKey(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every straight of these ranks, one card a rank, by first rank then length. Step 1 is the
     * low ace and 14 the high one; a straight through the 2 (step 2) stops at the king.
     */
    private static List<List<Card>> getScales(TreeMap<Integer, List<Card>> ranks) {
        List<List<Card>> scales = new ArrayList<>();
        // Straights start at steps 1 to 10; a later start leaves fewer than 5 steps up to 14.
        for (int first = 1; first <= 14 - MIN_SCALE + 1; first++) {
            List<Card> scale = new ArrayList<>();
            // A run from the low ace or the 2 ends at 13: no ace may follow the king there.
            for (int step = first; step <= (first <= 2 ? 13 : 14); step++) {
                // Steps 1 and 14 both read the aces (key 14), step 2 the 2s (key 15); the first
                // missing rank ends the run.
                List<Card> rank = ranks.get(step == 1 || step == 14 ? 14 : step == 2 ? 15 : step);
                if (rank == null) {
                    break;
                }
                scale.add(rank.get(0));
                // Each run adds every prefix of 5 or more cards: ranks 3 to 8 give 3-7 and 3-8,
                // then 4-8 from the next start.
                if (scale.size() >= MIN_SCALE) {
                    scales.add(new ArrayList<>(scale));
                }
            }
        }
        return scales;
    }

    /**
     * This hand's cards by strength, weakest first.
     */
    private TreeMap<Integer, List<Card>> getRanks() {
        TreeMap<Integer, List<Card>> ranks = new TreeMap<>();
        for (Card card : cardsM.values()) {
            int strength = HIGH.of(card.getCardImg());
            // Cards of one rank keep their cardsM order, so get(0) of a rank is the one shown
            // first.
            if (!ranks.containsKey(strength)) {
                ranks.put(strength, new ArrayList<Card>());
            }
            ranks.get(strength).add(card);
        }
        return ranks;
    }

    private LinkedHashMap<String, Object> getCardsOrganized() {
        if (cardsOrganized == null) {
            organizeCards();
        }
        return cardsOrganized;
    }

    @SuppressWarnings("unchecked")
    private static List<Card> getUnitCards(Object unit) {
        // Straights are stored as LinkedHashMap name to card and come back as a new list; groups
        // and fours are the stored lists themselves.
        return unit instanceof LinkedHashMap ? new ArrayList<>(((LinkedHashMap<String, Card>) unit).values())
                : (List<Card>) unit;
    }

    private static List<String> getNames(List<Card> cards) {
        List<String> names = new ArrayList<>();
        for (Card card : cards) {
            names.add(card.getCardImg());
        }
        return names;
    }

    /**
     * The names that are cards, dropping markers such as GamePlay.NEW_TURN_TAG.
     */
    private List<String> getCardNames(List<String> names) {
        List<String> cardNames = new ArrayList<>();
        for (String name : names) {
            // Kept: names this hand holds or that getCardByCardName accepts as cards.
            if (getCardByCardName(name) != null) {
                cardNames.add(name);
            }
        }
        return cardNames;
    }

    /**
     * BaseComparator's strength of a card name.
     */
    private static class Strength extends BaseComparator {
        Strength(boolean isLowerScale) {
            super(isLowerScale);
        }

        /**
         * Gives BaseComparator's getCardNFromName to this class; the flag passed to BaseComparator
         * picks the low straight values.
         */
        int of(String cardName) {
            return getCardNFromName(cardName);
        }
    }
}
