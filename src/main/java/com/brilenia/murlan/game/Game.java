/*
 * Holds the four seats of a round, names the players, builds the deck, deals or loads each
 * player's cards and sorts every hand. The constructors choose the human seat and the source of
 * names: a single human name, an array with one name per seat, or random names from a fixed list.
 * Random names are never repeated and never equal to the human's name. Dealing happens only when
 * mltplIAmNotInitiator is false. When it is true, distributeCards only re-sorts hands that are
 * already filled, for example by setPlayerCards from a text list of image names. After sorting,
 * each non-human hand is also organized.
 */
package com.brilenia.murlan.game;

import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.deck.Deck;
import com.brilenia.murlan.log.LocalLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class Game {
    private final static LocalLog log = new LocalLog(Game.class);

    private Deck deck;
    //general
    private int PLAYERS_NUMBER = 4;

    /**
     * Sized from PLAYERS_NUMBER. The Player[] constructor replaces it with the caller's array.
     */
    private Player players[] = new Player[PLAYERS_NUMBER];
    /**
     * Seat of the human player, or null for none; createPlayers compares it with each seat index.
     */
    private Integer humanPlayerIndex;
    private int difficultyLevel;
    private String[] autoPlayerNames = {"Angela", "Jim", "Ester", "John", "Mira",
            "Roan", "Rei", "Sara", "Alba", "Eri", "Kida", "Toli", "Moza", "Ben", "Anna", "Ale", "Pietro", "Lida", "Amanda"
            , "Toni", "Ada"};
    private List<String> autoSetPlNames = new ArrayList<>();
    private String[] humanPlayerNames;
    private String humanPlayerName;
    private boolean mltplIAmNotInitiator;

    /**
     * Creates no players and no deck. The not-initiator flag is set and difficulty is fixed at 3,
     * so seats have to be filled with initPlayer.
     */
    public Game() {
        this.mltplIAmNotInitiator = true;
        this.difficultyLevel = 3;
    }

    public Game(int difficultyLevel) {
        // Seat 3 is human and takes the built-in name at index 3; getRandomPlayerName then skips
        // that name for the other seats.
        this.humanPlayerIndex = 3;
        this.humanPlayerName = autoPlayerNames[3];
        this.difficultyLevel = difficultyLevel;
        createPlayers(humanPlayerName);
    }

    public Game(String humanPlayerName, int difficultyLevel) {

        // Delegates with seat 3 as the human seat.
        this(
                3,
                humanPlayerName, difficultyLevel);
    }

    public Game(String[] humanPlayerNames, Integer humanPlayerIndex, int difficultyLevel) {
        this.humanPlayerNames = humanPlayerNames;
        this.humanPlayerIndex = humanPlayerIndex;
        this.difficultyLevel = difficultyLevel;
        // humanPlayerName is still null at this point, so the human seat takes its name from the
        // array.
        createPlayers(humanPlayerName);
    }

    public Game(Integer humanPlayerIndex, String humanPlayerName, int difficultyLevel) {

        this.humanPlayerIndex = humanPlayerIndex;
        this.humanPlayerName = humanPlayerName;
        this.difficultyLevel = difficultyLevel;
        createPlayers(humanPlayerName);
    }


    /**
     * Leaves the seat array empty, so seats have to be supplied with initPlayer.
     */
    public Game(Integer humanPlayerIndex,int difficultyLevel) {
        this.humanPlayerIndex = humanPlayerIndex;
        this.difficultyLevel = difficultyLevel;
    }

    public Game(Player[] players) {
        this.players = players;
    }

    private void createPlayers(String humanPlayerName) {
        for (int i = 0; i < PLAYERS_NUMBER; i++) {
            // The human seat uses the array entry when an array is given, otherwise the single
            // name. With an array, every other seat takes its own entry, so the array needs at
            // least four names. Without an array, the other seats get random unique names.
            if(humanPlayerIndex != null && humanPlayerIndex == i){
                this.players[i] = new Player(
                        humanPlayerNames != null ? humanPlayerNames[i] : humanPlayerName
                        , difficultyLevel
                );
                this.players[i].setHuman(true);
            }else if(this.humanPlayerNames != null){
                this.players[i] = new Player(
                        humanPlayerNames[i],difficultyLevel
                );
            }else{
                String randomPlayerName = getRandomPlayerName();
                this.players[i] = new Player(
                        randomPlayerName
                        , difficultyLevel
                );
            }

        }
    }

    private String getRandomPlayerName(){
        String randomPlName = null;
        log.debug("[getRandomPlayerName] " + "INIT");
        try{
            Random r = new Random();
            // Draws until a name differs, ignoring case, from the human's name and from every name
            // already handed out. There are 21 names and at most four are drawn per createPlayers
            // call, so an unused name always remains.
            while(randomPlName == null){
                randomPlName = autoPlayerNames[r.nextInt(autoPlayerNames.length)];
                log.debug("[getRandomPlayerName] tmpName: "+randomPlName);

                //skip the human player's name
                boolean found = randomPlName.equalsIgnoreCase(humanPlayerName);
                //check if there are already that, in that case search a new one
                for(String plName: autoSetPlNames){
                    if(plName.equalsIgnoreCase(randomPlName)){
                       found = true;
                        break;
                    }
                }

                if(!found){
                    autoSetPlNames.add(randomPlName);
                }else{
                    randomPlName = null;
                }
            }

        }finally{
            log.debug("[getRandomPlayerName] END wit name: "+randomPlName);
        }
        return randomPlName;
    }

    public void createDeck() {
        log.debug("[createDeck] " + "INIT");
        try {
            // The first call builds the deck; later calls refill and reshuffle the same Deck
            // object.
            if (deck == null) {
                deck = new Deck(difficultyLevel);
            } else {
                deck.newDeckInstance();
            }

        } finally {
            log.debug("[createDeck] " + "END");
        }

    }


    public void distributeCards(int firstPlayerIndex) {
        log.debug("[distributeCards] " + "INIT");
        try {

            // Only in this branch are the hands cleared and the cards dealt; with the flag set to
            // true, the existing hands are just sorted below.
            if (!mltplIAmNotInitiator) {

                //Re-initialize cards
                for (Player pl : players){
                    pl.removeAllCards();
                }

                createDeck();

                if (deck != null) {
                    int totalCards = deck.getTotalCards();
                    Card card = null;
                    int j = firstPlayerIndex;

                    // Deals one card per seat in turn, starting at firstPlayerIndex and wrapping
                    // to 0. With 54 cards, the starting seat and the one after it get 14 cards and
                    // the other two get 13.
                    for (int i = 0; i < totalCards; i++) {

                        //Take one card from deck
                        card = deck.drawFromDeck();

                        players[j].putCard2Map(card);

                        j++;

                        //Allocate to another player
                        if (j == players.length) {
                            j = 0;
                        }
                    }
                }
            }
            // Runs on both paths. Every player must already hold a hand here, because
            // sortPlayerCards reads it.
            for (Player pl : players) {
                log.debug("[distributeCards] Player and his cards: \n" +pl);
                LinkedHashMap<String, Card> cardsSorted = sortPlayerCards(pl);
                pl.getHand().setCardsM(cardsSorted);
                if(!pl.isHuman()) {
                    pl.organizeCards();
                }
            }
        } finally {
            log.debug("[distributeCards] " + "END");
        }
    }

    public void initPlayer(int plIndex,Player pl, String plCardsM){
        log.debug("[initPlayer] " + "INIT");
        try{
            // Replaces the seat object first, so the cards parsed next go into the new player's
            // hand.
            players[plIndex] = pl;
            setPlayerCards(plIndex,plCardsM);
        }finally {
            log.debug("[initPlayer] " + "INIT");
        }
    }

    /**
     * Parses text such as [h05, c02, jr]: brackets and all whitespace are removed, the rest is
     * split on commas, and each piece becomes a Card through its image name.
     */
    public void setPlayerCards(int playerIndex, String plCardsM) {
        log.debug("[setPlayerCards] " + "INIT");
        try {

            players[playerIndex].removeAllCards();

            String cardsStr = plCardsM.replaceAll("\\[", "");
            cardsStr = cardsStr.replaceAll("\\]", "");
            cardsStr = cardsStr.replaceAll("\\s", "");

            List<String> cardImgNames = new ArrayList<String>(Arrays.asList(cardsStr.split(",")));
            Card card;
            // Splitting an empty string yields one empty piece, which the Card constructor could
            // not parse, so an empty list adds no cards.
            if (!cardsStr.isEmpty()) {
                for (String cardImgStr : cardImgNames) {
                    card = new Card(cardImgStr);
                    players[playerIndex].putCard2Map(card);
                }
            }

            log.debug("[setPlayerCards] Player and his cards: \n" + players[playerIndex]);
            LinkedHashMap<String, Card> cardsSorted = sortPlayerCards(players[playerIndex]);
            players[playerIndex].getHand().setCardsM(cardsSorted);
            if(!players[playerIndex].isHuman()) {
                players[playerIndex].organizeCards();
            }
        } finally {
            log.debug("[setPlayerCards] " + "END");
        }
    }

    public Player[] getPlayers() {
        return players;
    }

    public Integer getHumanPlayerIndex() {
        return humanPlayerIndex;
    }

    public void setHumanPlayerIndex(Integer humanPlayerIndex) {
        this.humanPlayerIndex = humanPlayerIndex;
    }

    /**
     * Returns a new map keyed by image name in sorted order: strongest first for a human, weakest
     * first otherwise through the reversed comparator. Since Collections.sort is stable, cards of
     * equal strength keep their existing relative order.
     */
    public LinkedHashMap<String, Card> sortPlayerCards(Player pl) {

        log.debug("[sortPlayerCards] INIT with player: " + pl.getName());

        LinkedHashMap<String, Card> cardsResult = new LinkedHashMap<String, Card>();

        try {
            LinkedHashMap<String, Card> handCards = pl.getHand().getCardsM();
            LinkedList<Card> cardsM = new LinkedList<Card>(handCards.values());
            Collections.sort(cardsM, Card.CardComparator);

            //of human
            if (pl.isHuman()) {
                Collections.sort(cardsM, Card.CardComparator);
            } else {
                Collections.sort(cardsM, Collections.reverseOrder(Card.CardComparator));
            }

            for (Card card : cardsM) {
                cardsResult.put(card.getCardImg(), card);
            }

        } finally {
            log.debug("[sortPlayerCards] END with cardsResult: " + cardsResult);
        }

        return cardsResult;
    }


    public boolean isMltplIAmNotInitiator() {
        return mltplIAmNotInitiator;
    }

    public void setMltplIAmNotInitiator(boolean mltplIAmNotInitiator) {
        this.mltplIAmNotInitiator = mltplIAmNotInitiator;
    }
}
