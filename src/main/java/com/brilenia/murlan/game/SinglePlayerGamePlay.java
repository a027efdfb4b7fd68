/*
 * Runs a four-seat card hand on one device, with the seat at myIndex driven by taps and every
 * other seat played automatically. init binds the table views and builds the Game,
 * specificStartPlaying lays each hand into the four side layouts, and playNext and nextPlayer
 * drive the turn loop. Computer seats pick cards through prepareAutoCardsToThrow, throwAuto and
 * doThrowCard, while the human's selection is checked by checkThrow and passes go through
 * doPassHand; each step schedules the next with mHandler delays. Fields such as activePlayerIndex,
 * lastThrownIndex, animatedViews, allCardsThrown and turnWinnersIndexes carry turn state between
 * these calls, and turnWinnersIndexes holds the finishing order. Once all four seats finish,
 * nextPlayer scores the hand and updates the time reward; when the game is over it also submits
 * the total to the Google Play Games leaderboard.
 */
package com.brilenia.murlan.game;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.brilenia.murlan.GameActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.CardMovingMediatorImpl;
import com.brilenia.murlan.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends GamePlay and relies on its fields and helpers (passHand, prepareHPos, addViewToCenter,
 * setActiveLayoutToPlay and others) for view state and scoring; this class supplies the turn rules
 * for a game played entirely on one device.
 */
public class SinglePlayerGamePlay extends GamePlay {
    private static final LocalLog log = new LocalLog(SinglePlayerGamePlay.class);
    /**
     * True when the most recent entry added to centerLayout was a multi-card LinearLayout rather
     * than a single card; doThrowCard reads it before placing the next throw, so the earlier
     * combination can be shrunk, and then sets it for the throw just made.
     */
    protected boolean wasLastThrownList = false;

    /**
     * Minutes added to totTimeGained per hand by the human's finishing place (the notes give each
     * in seconds, so 0.4 minutes is 24 seconds); updateTimeGained picks one, and saveTotTimeGained
     * later rounds the running total to whole minutes.
     */
    private static final float SECOND_PLACE_TIME_GAINED = 0.4f;     //24 sec circa
    private static final float FIRST_PLACE_TIME_GAINED = 0.8f;      //48 sec circa
    private static final float THIRD_PLACE_TIME_GAINED = 0.2f;      //12 sec circa
    private static final float FOURTH_PLACE_TIME_GAINED = 0.1f;     //6 sec circa


    /**
     * @param activity specific activity
     * @param mGoogleApiClient mGoogleApiClient to use
     */
    public SinglePlayerGamePlay(GameActivity activity, GoogleApiClient mGoogleApiClient) {
        super(activity, mGoogleApiClient);
    }

    /**
     * Lays out the current hand: for each seat it looks up the name and card-count TextViews by
     * generated ids, shows them, picks that seat's side layout and fills it with setLayoutCards;
     * afterwards myCards holds the human seat's card map for base-class code.
     */
    @Override
    protected void specificStartPlaying(){
        log.debug("[specificStartPlaying] " + "INIT");
        try {
            Player[] players = game.getPlayers();    //players
            for(int i=0; i<players.length; i++){
                // Running x/y position handed to setLayoutCards; a new pair is made for each seat,
                // so every seat's cards start from the origin.
                int[] lastVPos = {0, 0};
                Player p = players[i]; //actual player

                LinearLayout actLayout = null;
                // Resource ids are resolved by name at run time, so seat 0 uses the view named
                // player_0; if a name is missing, getIdentifier gives 0, findViewById returns null
                // and the setText below throws.
                playerNamesTxtV[i] = (TextView) activity.findViewById(activity.getResources().getIdentifier("player_"+ i, "id", activity.getPackageName()));
                playerNamesTxtV[i].setText(p.getName());
                player_cardsText[i] = (TextView) activity.findViewById(activity.getResources().getIdentifier("player_cards_"+ i, "id", activity.getPackageName()));
                // Shows the card count in brackets, e.g. a 13-card hand displays (13); doThrowCard
                // rewrites this text after every card it removes.
                player_cardsText[i].setText("(" + p.getHand().getCardsM().size() + ")");
                playerNamesTxtV[i].setVisibility(View.VISIBLE);
                player_cardsText[i].setVisibility(View.VISIBLE);

                // The south branch is reached through the last index, which with four players is
                // 3; the other seats are matched by fixed numbers.
                if(i == 0)          //west
                    actLayout = leftLayout;
                else if(i == 1)    //north
                    actLayout = topLayout;
                else if(i == 2)    //east
                    actLayout = rightLayout;
                else if(i == game.getPlayers().length - 1)   //south
                    actLayout = bottomLayout;
                setLayoutCards(actLayout, p, i, lastVPos);
            }
            // Set only after every seat has been laid out, from the human seat's Hand, for the
            // base-class code that works with the player's own cards.
            myCards = game.getPlayers()[myIndex].getHand().getCardsM();
        } finally {
            log.debug("[specificStartPlaying] " + "END");
        }
    }

    /**
     * Binds every table view from the activity layout, then creates the Game unless one already
     * exists. These lookups must run before any method that reads the view fields, and the two
     * per-seat TextView arrays are allocated here with four slots, to be filled later by
     * specificStartPlaying.
     */
    @Override
    protected void init(){
        log.debug("[init] INIT");
        try {
            // A new mediator and an empty thrown-card history on each init, so entries from an
            // earlier game do not reach the Hand methods that receive allCardsThrown.
            mediator = new CardMovingMediatorImpl();
            allCardsThrown = new ArrayList<String>();
            displayDim = Utilities.getDisplayDimensions(activity);

            screenInches = Utilities.getScreenInches(activity);
            resolutionDensity = Utilities.getDensity(activity);
            tavolo = (FrameLayout) activity.findViewById(R.id.tavolo);
            leftLayout = (LinearLayout) activity.findViewById(R.id.leftLayout);
            topLayout = (LinearLayout) activity.findViewById(R.id.topLayout);
            centerLayout = (FrameLayout) activity.findViewById(R.id.centerLayout);
            rightLayout = (LinearLayout) activity.findViewById(R.id.rightLayout);
            bottomLayout = (LinearLayout) activity.findViewById(R.id.bottomLayout);

            changeCardsLayout = (LinearLayout) activity.findViewById(R.id.changeCardsLayout);
            changeCardsPlCards = (LinearLayout) activity.findViewById(R.id.changeCardsPlCards);
            looserPlName = (TextView) activity.findViewById(R.id.looserPlName);
            looserCardToCh = (LinearLayout) activity.findViewById(R.id.looserCardToCh);
            winnerPlName = (TextView) activity.findViewById(R.id.winnerPlName);
            winnerCardToCh = (LinearLayout) activity.findViewById(R.id.winnerCardToCh);
            looserPlHas2JokersMsg = (TextView) activity.findViewById(R.id.looserPlHas2JokersMsg);
            changingCardsMsg = (TextView) activity.findViewById(R.id.changingCardsMsg);
            changingCardsHumanMsg = (TextView) activity.findViewById(R.id.changingCardsHumanMsg);

            // Runs after the table and card-exchange views are bound but before the buttons and
            // score views are; in this class it only writes a log line.
            resetAllGame();

            throwBtn = (Button) activity.findViewById(R.id.throwBtn);
            throwCard2ChangeBtn = (Button) activity.findViewById(R.id.throwCard2ChangeBtn);
            passBtn = (Button) activity.findViewById(R.id.passBtn);
            changeBtn = (Button) activity.findViewById(R.id.changeBtn);
            startGameBtn = (Button) activity.findViewById(R.id.startGameBtn);

            endHandLayout = (FrameLayout) activity.findViewById(R.id.endHandLayout);
            highScore = (TextView) activity.findViewById(R.id.highScore);
            myHighScore = (TextView) activity.findViewById(R.id.myHighScore);
            pointsTitle = (TextView) activity.findViewById(R.id.pointsTitle);
            gameOverLabel = (TextView) activity.findViewById(R.id.gameOverLabel);
            player_name_points0 = (TextView) activity.findViewById(R.id.player_name_points0);
            totPoints0 = (TextView) activity.findViewById(R.id.totPoints0);
            points0 = (TextView) activity.findViewById(R.id.points0);
            player_name_points1 = (TextView) activity.findViewById(R.id.player_name_points1);
            totPoints1 = (TextView) activity.findViewById(R.id.totPoints1);
            points1 = (TextView) activity.findViewById(R.id.points1);
            player_name_points2 = (TextView) activity.findViewById(R.id.player_name_points2);
            totPoints2 = (TextView) activity.findViewById(R.id.totPoints2);
            points2 = (TextView) activity.findViewById(R.id.points2);
            player_name_points3 = (TextView) activity.findViewById(R.id.player_name_points3);
            totPoints3 = (TextView) activity.findViewById(R.id.totPoints3);
            points3 = (TextView) activity.findViewById(R.id.points3);
            startnewHandBtn = (Button) activity.findViewById(R.id.startnewHandBtn);
            passText0 = (TextView) activity.findViewById(R.id.p_0_passText);
            passText1 = (TextView) activity.findViewById(R.id.p_1_passText);
            passText2 = (TextView) activity.findViewById(R.id.p_2_passText);

            // Four slots, one per seat; specificStartPlaying fills them by seat index and
            // doThrowCard and nextPlayer read them by the same index.
            playerNamesTxtV = new TextView[4];      //names and cards num
            player_cardsText =new TextView[4];

            log.debug("[init] game: " + game);
            if(game != null)        //this is a multiplayer game play
                log.debug("[init] Game initiated by multiplayer game play");
            else {
                log.debug("[init] players: " + players);
                // Called before the branches below, which test starterIndex to choose a Game
                // constructor.
                super.setRandomStarterIndex();
                // Constructor choice, first match wins: ready Player objects; else player names
                // with a non-null starterIndex; else a non-null starterIndex with myName; else
                // only myIndex and difficultyLevel.
                if (players != null) {
                    log.debug("[init] initiating game with pre setted players");
                    game = new Game(players);
                } else if (playersName != null && starterIndex != null) {
                    log.debug("[init] initiating game with pre setted player names");
                    game = new Game(playersName, myIndex, difficultyLevel);
                } else if (starterIndex != null) {
                    log.debug("[init] initiating game with myIndex, myName and difficultyLevel");
                    game = new Game(myIndex, myName, difficultyLevel);
                } else {
                    log.debug("[init] initiating game with myIndex and difficultyLevel");
                    game = new Game(myIndex, difficultyLevel);
                }
            }
        } finally {
            log.debug("[init] END");
        }
    }

    /**
     * Creates one ImageView per card in p's hand and adds it to actLayout in the map's iteration
     * order. Seats 0 to 2 show card backs, where only the last view uses the full back image and
     * the others the small one, so the row reads as overlapping cards; seat 3 shows faces placed
     * by prepareHPos and given click animations. Each view's tag is its map key, which later code
     * treats as the card's image name. As a side effect, on the first hand it stores the seat
     * holding the three of spades in first2StartIndex.
     */
    @Override
    protected void setLayoutCards(LinearLayout actLayout, Player p, int i, int[] lastVPos) {
        log.debug("[setLayoutCards] " + "INIT");
        try {
            Map<String, Card> cards = p.getHand().getCardsM();

            ImageView actView;
            Iterator it = cards.entrySet().iterator();
            Card actCard;
            String imgName;
            Map.Entry actEntry;
            int imgId;
            int actCardIdx = 0;
            int cardsSize = cards.size();

            log.debug("cards size: " + cardsSize);
            // Offsets from the base class, used only on small or extra-small screens:
            // dmsPrecOffset trims the small stacked backs and fullDmsPrecOffset supplies both
            // sides of the full back.
            int dmsPrecOffset = super.getDimensionOffset(false);
            int[] fullDmsPrecOffset = super.getFullDimensionOffset(false);
            while (it.hasNext()) {
                actEntry = (Map.Entry) it.next();
                actCard = (Card) actEntry.getValue();

                // lastLooserIndex is still negative only before any hand has ended, so the three
                // of spades picks the opening seat on the first hand alone.
                if (lastLooserIndex < 0 && THREE_OF_SPADES_IMG_NAME.equals(actCard.getCardImg())) {     //three of spades starts
                    first2StartIndex = i;
                }

                actView = new ImageView(activity);
                // The id is the seat digit followed by the 0-based card position, parsed as an
                // integer: seat 2's sixth card (actCardIdx 5) gets id 25.
                actView.setId(Integer.valueOf(i + "" + actCardIdx));
                actCardIdx++;
                // Set after the increment, so levels are 1-based: the first card gets level 1.
                actView.setImageLevel(actCardIdx);

                switch (i) {
                    case 0:     //west cards
                    case 2:     //east cards
                        // actCardIdx has already been incremented, so this matches only the final
                        // card: in a 13-card hand the thirteenth view gets the full back and the
                        // other twelve the small one.
                        if (cardsSize == actCardIdx)
                            imgName = Card.getBlueBackHorisImg();
                        else
                            imgName = Card.getBlueBackHorisSmallImg();
                        log.debug("imgName: " + imgName);

                        imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
                        log.debug("imgId: " + imgId);
                        actCard.setImgId(imgId);
                        actView.setImageResource(imgId);
                        // On small screens the views get fixed sizes from the base-class offsets;
                        // here the full back takes width from index 1 and height from index 0, the
                        // reverse of the north seat below.
                        if (smallThrown || extraSmallThrown) {
                            LinearLayout.LayoutParams resizePar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (imgName.equals(Card.getBlueBackHorisImg())) {
                                resizePar.width = fullDmsPrecOffset[1];
                                resizePar.height = fullDmsPrecOffset[0];
                                resizePar.gravity = Gravity.CENTER_HORIZONTAL;
                            } else
                                resizePar.height = smallDimension - dmsPrecOffset;
                            actView.setLayoutParams(resizePar);
                        } else {
                            // With a scale strictly between 0 and 100 percent, a non-positive
                            // othersLinearTMargin is written to the side layout's outer margin
                            // (left for west, right for east); the write repeats for each card
                            // with the same value.
                            if (relativeBackDimPercent > 0 && relativeBackDimPercent < 100) {
                                if (othersLinearTMargin <= 0) {
                                    if (i == 0)     //west
                                        ((LinearLayout.LayoutParams) actLayout.getLayoutParams()).leftMargin = othersLinearTMargin;
                                    else if (i == 2)        //east
                                        ((LinearLayout.LayoutParams) actLayout.getLayoutParams()).rightMargin = othersLinearTMargin;
                                }
                            }
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            // Scales the back image's intrinsic pixel size by
                            // relativeBackDimPercent through the base-class helper and rounds to
                            // whole pixels.
                            layoutParams.width = Math.round(super.getRelDimensionFromPercent(actView.getDrawable().getIntrinsicWidth(), relativeBackDimPercent));
                            layoutParams.height = Math.round(super.getRelDimensionFromPercent(actView.getDrawable().getIntrinsicHeight(), relativeBackDimPercent));
                            actView.setLayoutParams(layoutParams);
                        }
                        break;
                    case 1:     //north cards
                        if (cardsSize == actCardIdx)
                            imgName = Card.getBlueBackVertImg();
                        else
                            imgName = Card.getBlueBackVertSmallImg();
                        log.debug("imgName: " + imgName);

                        imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
                        log.debug("imgId: " + imgId);
                        actCard.setImgId(imgId);
                        actView.setImageResource(imgId);
                        if (smallThrown || extraSmallThrown) {
                            LinearLayout.LayoutParams resizePar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (imgName.equals(Card.getBlueBackVertImg())) {
                                // The full north back is the full offsets minus 4 pixels on each
                                // side, with width from index 0 and height from index 1.
                                resizePar.width = fullDmsPrecOffset[0] - 4;
                                resizePar.height = fullDmsPrecOffset[1] - 4;
                                resizePar.gravity = Gravity.CENTER_VERTICAL;
                            } else
                                resizePar.width = smallDimension - dmsPrecOffset;
                            actView.setLayoutParams(resizePar);
                        } else {
                            if (relativeBackDimPercent > 0 && relativeBackDimPercent < 100) {
                                // For the north seat only the top margin of its layout is
                                // adjusted.
                                if (othersLinearTMargin <= 0)
                                    ((LinearLayout.LayoutParams) actLayout.getLayoutParams()).topMargin = othersLinearTMargin;
                            }
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.height = Math.round(super.getRelDimensionFromPercent(actView.getDrawable().getIntrinsicHeight(), relativeBackDimPercent));
                            layoutParams.width = Math.round(super.getRelDimensionFromPercent(actView.getDrawable().getIntrinsicWidth(), relativeBackDimPercent));
                            actView.setLayoutParams(layoutParams);
                        }
                        break;
                    case 3:     //south human cards
                        imgName = actCard.getCardImg();
                        log.debug("imgName: " + imgName);

                        imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
                        log.debug("imgId: " + imgId);
                        actCard.setImgId(imgId);
                        actView.setImageResource(imgId);
                        // prepareHPos returns the advanced position, which is passed back in for
                        // the next card, so the human's cards are placed one after another.
                        lastVPos = super.prepareHPos(actView, lastVPos, true);
                        // Only the human's cards get click animations; computer seats get none.
                        super.attachViewAnimations(actView);
                        break;
                }
                // The map key becomes the tag; removeCard, the face image loaded in doThrowCard
                // and the matching in playNext all look cards up by it.
                actView.setTag(actEntry.getKey());
                actLayout.addView(actView);
            }
        } finally {
            log.debug("[setLayoutCards] " + "END");
        }
    }

    /**
     * Chooses a computer seat's throw by asking its Hand. For the game's opening throw it calls
     * getNewTurnCards2Throw with first2Start true; when the seat leads a fresh turn it calls the
     * same method with false; otherwise it reads the latest throw in the centre and asks the Hand
     * for a reply to it. allCardsThrown and players2counts are passed through unchanged, and an
     * empty result is treated by playNext as a pass.
     */
    public List<Card> prepareAutoCardsToThrow(FrameLayout centerLayout, Player player, boolean isFirstThrow, boolean first2Start, List<String> allCardsThrown, Map<String, Integer> players2counts){
        log.debug("[prepareAutoCardsToThrow] INIT with isNewTurn: " + isFirstThrow + " and isFirstHand: " + first2Start);
        log.debug("[prepareAutoCardsToThrow] allCardsThrown: " + allCardsThrown);
        List<Card> cardsToThrow2ret = new ArrayList<Card>();
        try {
            // A missing centre layout yields an empty list, which the caller handles as a pass.
            if (centerLayout == null) {
                log.debug("[prepareAutoCardsToThrow] " + "centerLayout null");
                return cardsToThrow2ret;
            }

            if (first2Start) {
                log.debug("[prepareAutoCardsToThrow] " + "First hand of the game");
                cardsToThrow2ret = player.getHand().getNewTurnCards2Throw(first2Start, allCardsThrown, players2counts);
            } else {
                if(isFirstThrow)
                    cardsToThrow2ret = player.getHand().getNewTurnCards2Throw(false, allCardsThrown, players2counts);
                else {
                    // Reads the most recently added child of the centre; doThrowCard wraps
                    // multi-card throws in a LinearLayout and adds single cards as bare
                    // ImageViews, which is how the two branches tell them apart.
                    View ll = centerLayout.getChildAt(centerLayout.getChildCount() - 1);
                    if (ll instanceof LinearLayout) {      //List of cards
                        List<String> actualThrownCards = new ArrayList<String>();
                        for (int i = 0; i < ((LinearLayout) ll).getChildCount(); i++) {
                            // Tags hold card image names, so a two-card combination in the centre
                            // yields a two-entry list for getCardsToThrow.
                            actualThrownCards.add(String.valueOf(((LinearLayout) ll).getChildAt(i).getTag()));
                        }
                        cardsToThrow2ret = player.getHand().getCardsToThrow(actualThrownCards, allCardsThrown, players2counts);
                    }
                    else {      //Single card
                        // A null reply means no single card was chosen, so the list stays empty
                        // and the seat passes.
                        Card actualThrownCard = player.getHand().getCardToThrow(String.valueOf(ll.getTag()), allCardsThrown, players2counts);
                        if(actualThrownCard != null)
                            cardsToThrow2ret.add(actualThrownCard);
                    }
                }
            }
            return cardsToThrow2ret;
        } finally {
            log.debug("[prepareAutoCardsToThrow] END with: " + cardsToThrow2ret);
        }
    }

    /**
     * Starts the turn of seat index. It may divert into the card exchange between the last hand's
     * winner and loser, skip seats that have already finished, or notice that play has come back
     * round to the last thrower so a new turn begins. A computer seat then chooses and throws
     * cards or passes; for the human seat it only starts the turn timer and waits for input. Any
     * exception is logged and not rethrown.
     */
    @Override
    protected void playNext(int index){
        log.debug("[playNext] INIT with index: " + index);
        try {
            passBtn.setVisibility(View.INVISIBLE);

            // The highlight is moved before activePlayerIndex is updated; setActiveLayoutToPlay
            // receives the new index directly.
            super.setActiveLayoutToPlay(index);
            activePlayerIndex = index;

            //construct players to counts map
            Map<String, Integer> players2counts = new HashMap<String, Integer>();
            // Keys are sides seen from the seat whose counts are gathered; they start at 0 and get
            // real counts further down only for a seat that actually plays.
            players2counts.put(WEST_SIDE, 0);
            players2counts.put(NORTH_SIDE, 0);
            players2counts.put(EAST_SIDE, 0);

            log.debug("[playNext] lastWinnerIndex" + lastWinnerIndex + "lastLooserIndex: " + lastLooserIndex);
            // Both indexes are set only after a hand has ended, so this step never runs on the
            // first hand. While swapingCards is true, the turn is replaced either by the message
            // that the loser holds both jokers or by the card exchange, and playNext returns
            // without playing.
            if(lastWinnerIndex > -1 && lastLooserIndex > -1){
                if(game.getPlayers()[lastLooserIndex].getHand().getCardsM().containsKey(Card.BLACK_JOLLY_CARD_IMG) && game.getPlayers()[lastLooserIndex].getHand() .getCardsM().containsKey(Card.RED_JOLLY_CARD_IMG)){
                    if(swapingCards){       //looser holds both jokers
                        super.showMsgLooserHas2Jokers();
                        return;
                    }
                }
                else if(swapingCards) {
                    super.changeCardsFirstLast();
                    return;
                }
            }

            // Clears the selection and animation state left from the previous seat before new
            // cards are picked; resetAnimation runs on each view before the list is emptied.
            if(animatedViews != null && !animatedViews.isEmpty()){
                for(int i=0; i<animatedViews.size(); i++)
                    super.resetAnimation(animatedViews.get(i), 0);
                animatedViews.clear();
            }
            if(cardsClickAnimPosition != null)
                cardsClickAnimPosition.clear();

            boolean isNextTurn = false;
            // The human gets a pass button only when not bound to open: neither holding the
            // opening three of spades nor being the starter.
            if(index == myIndex && first2StartIndex != myIndex && starterIndex != myIndex)
                passBtn.setVisibility(View.VISIBLE);

            log.debug("[playNext] lastThrownIndex" + lastThrownIndex + "activePlayerIndex: " + activePlayerIndex);
            // Play has come back to whoever threw last, so all others passed and this seat leads a
            // new turn.
            if (lastThrownIndex == activePlayerIndex) {
                isNextTurn = true;
                // If that seat has already finished, the lead moves to the next seat, with 3
                // wrapping to 0 (seat 1 hands it to seat 2), and passHand skips this seat.
                if (turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)) {
                    if(activePlayerIndex == myIndex && changeBtn.getVisibility() == View.VISIBLE)
                        changeBtn.setVisibility(View.INVISIBLE);
                    lastThrownIndex = (activePlayerIndex == 3) ? 0 : activePlayerIndex + 1;
                    super.passHand(null);
                    return;
                }
            }

            // Finished seats always pass; if the skipped seat is the human, the change button is
            // hidden first.
            if (turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)){
                if(activePlayerIndex == myIndex && changeBtn.getVisibility() == View.VISIBLE)
                    changeBtn.setVisibility(View.INVISIBLE);
                super.passHand(null);
                return;
            }


            // Counts from the human's side use the same rotation as the computer branch: WEST_SIDE
            // is the next seat, NORTH_SIDE the one after and EAST_SIDE the third, so for myIndex 3
            // they are seats 0, 1 and 2. A null card map counts as 0.
            if(index == myIndex){
                switch(myIndex){
                    case 0: //me west
                        players2counts.put(WEST_SIDE, game.getPlayers()[1].getHand().getCardsM() != null ? game.getPlayers()[1].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[2].getHand().getCardsM() != null ? game.getPlayers()[2].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        break;
                    case 1: //me north
                        players2counts.put(WEST_SIDE, game.getPlayers()[2].getHand().getCardsM() != null ? game.getPlayers()[2].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[0].getHand().getCardsM() != null ? game.getPlayers()[0].getHand().getCardsM().size() : 0);
                        break;
                    case 2: //me east
                        players2counts.put(WEST_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[0].getHand().getCardsM() != null ? game.getPlayers()[0].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[1].getHand().getCardsM() != null ? game.getPlayers()[1].getHand().getCardsM().size() : 0);
                        break;
                    case 3: //me south
                        players2counts.put(WEST_SIDE, game.getPlayers()[0].getHand().getCardsM() != null ? game.getPlayers()[0].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[1].getHand().getCardsM() != null ? game.getPlayers()[1].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[2].getHand().getCardsM() != null ? game.getPlayers()[2].getHand().getCardsM().size() : 0);
                        break;
                }
            }
            // Computer seat: the same rotation, e.g. active seat 2 maps WEST_SIDE to seat 3,
            // NORTH_SIDE to 0 and EAST_SIDE to 1, and the seat's own side layout is chosen so its
            // card views can be found. Seat 3 has no case here, so for it layout stays null and
            // the seat passes.
            if(index != myIndex) {
                LinearLayout layout = null;
                switch(activePlayerIndex){
                    case 0: //player0 active
                        players2counts.put(WEST_SIDE, game.getPlayers()[1].getHand().getCardsM() != null ? game.getPlayers()[1].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[2].getHand().getCardsM() != null ? game.getPlayers()[2].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        layout = leftLayout;
                        break;
                    case 1: //player1 active
                        players2counts.put(WEST_SIDE, game.getPlayers()[2].getHand().getCardsM() != null ? game.getPlayers()[2].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[0].getHand().getCardsM() != null ? game.getPlayers()[0].getHand().getCardsM().size() : 0);
                        layout = topLayout;
                        break;
                    case 2: //player2 active
                        players2counts.put(WEST_SIDE, game.getPlayers()[3].getHand().getCardsM() != null ? game.getPlayers()[3].getHand().getCardsM().size() : 0);
                        players2counts.put(NORTH_SIDE, game.getPlayers()[0].getHand().getCardsM() != null ? game.getPlayers()[0].getHand().getCardsM().size() : 0);
                        players2counts.put(EAST_SIDE, game.getPlayers()[1].getHand().getCardsM() != null ? game.getPlayers()[1].getHand().getCardsM().size() : 0);
                        layout = rightLayout;
                        break;
                }

                if(layout != null){
                    // The seat leads freely when a new turn began or it is the starter; the
                    // first2Start flag is set when it is the seat holding the opening three of
                    // spades.
                    List<Card> cardsToThrow = prepareAutoCardsToThrow(centerLayout, game.getPlayers()[activePlayerIndex], isNextTurn || starterIndex == activePlayerIndex, first2StartIndex == activePlayerIndex, allCardsThrown, players2counts);      //cards to throw
                    log.debug("[playNext] cards to throw: " + cardsToThrow);
                    if(cardsToThrow != null && !cardsToThrow.isEmpty()){
                        log.debug("[playNext] " + "picking cards to throw");
                        //picking cards to throw
                        for(Card cardToThrow : cardsToThrow){
                            // Each chosen card is matched to the first view in the seat's layout
                            // whose tag equals its image name; a card with no matching view is
                            // left out, so animatedViews can end up shorter than cardsToThrow.
                            for(int i=0; i<layout.getChildCount(); i++){
                                View actView = layout.getChildAt(i);
                                if(String.valueOf(actView.getTag()).equals(cardToThrow.getCardImg())){
                                    if(animatedViews == null)
                                        animatedViews = new ArrayList<View>();
                                    animatedViews.add(actView);
                                    break;
                                }
                            }
                        }
                        // throwAuto performs the throw and schedules nextPlayer itself, so nothing
                        // else follows here.
                        throwAuto();
                    }else{
                        log.debug("[playNext] " + "none to throw");
                        // An empty choice is a pass.
                        super.passHand(null);
                    }
                }
                else
                    super.passHand(null);
            }
            else {
                //me
                super.startTurnTimeScore();
            }
        } catch(Exception e) {
            log.error("[playNext] ", e);
        } finally {
            log.debug("[playNext] " + "END");
        }
    }

    /**
     * Advances play after a throw or pass. With four finishers it ends the hand and fills the
     * score table; with three it makes the last seat throw everything; otherwise it moves to the
     * next seat and calls playNext. The first two branches return without calling playNext: the
     * end-of-hand panel waits, and throwAllCards schedules nextPlayer again itself.
     */
    @Override
    protected void nextPlayer(){
        log.debug("[nextPlayer] " + "INIT");
        try {
            // turnWinnersIndexes lists seats in finishing order, so its first entry is the hand's
            // winner and its fourth the loser; these two indexes drive the card exchange checked
            // at the start of playNext.
            if(turnWinnersIndexes != null && turnWinnersIndexes.size() == 4){       //end hand
                log.debug("[nextPlayer] Game over. setting points and new game. Players position: " + turnWinnersIndexes);
                lastWinnerIndex = turnWinnersIndexes.get(0);
                lastLooserIndex = turnWinnersIndexes.get(turnWinnersIndexes.size() - 1);

                if(endHandLayout != null){
                    log.debug("[nextPlayer] " + "endHandLayout is not null");
                    changeBtn.setVisibility(View.INVISIBLE);
                    passBtn.setVisibility(View.INVISIBLE);

                    //hide my name and cards count
                    playerNamesTxtV[myIndex].setVisibility(View.INVISIBLE);
                    player_cardsText[myIndex].setVisibility(View.INVISIBLE);
                    ((LinearLayout) playerNamesTxtV[myIndex].getParent()).setBackground(null);
                    // Empties the centre table and puts the end-of-hand panel in its place.
                    centerLayout.removeAllViews();
                    log.debug("[nextPlayer] " + "centerLayout adding endHandLayout");
                    centerLayout.addView(endHandLayout);

                    Player winner = game.getPlayers()[turnWinnersIndexes.get(0)];
                    Player winner2 = game.getPlayers()[turnWinnersIndexes.get(1)];
                    Player winner3 = game.getPlayers()[turnWinnersIndexes.get(2)];
                    Player looser = game.getPlayers()[turnWinnersIndexes.get(3)];

                    // Each seat's running total grows by the points for its finishing place in
                    // this hand.
                    winner.setPoints(winner.getPoints() + FIRST_POINTS);
                    winner2.setPoints(winner2.getPoints() + SECOND_POINTS);
                    winner3.setPoints(winner3.getPoints() + THIRD_POINTS);
                    looser.setPoints(looser.getPoints() + FOURTH_POINTS);

                    // indexOf gives the human's 0-based finishing place, e.g. finishing second
                    // passes 1 and selects SECOND_PLACE_TIME_GAINED.
                    updateTimeGained(turnWinnersIndexes.indexOf(myIndex));

                    // When the game is over, the total goes to the leaderboard and the gained time
                    // is saved, each guarded by its own flag so it takes effect once; the table
                    // rows then come from players2 after orderPlayersByPoints instead of finishing
                    // order.
                    if(super.someoneWins()){
                        sendPointsToLeaderboard();
                        saveTotTimeGained();

                        myHighScore.setText(String.valueOf(totScore));

                        isNewGame = true;
                        pointsTitle.setVisibility(View.GONE);
                        gameOverLabel.setVisibility(View.VISIBLE);
                        startnewHandBtn.setText(activity.getString(R.string.btn_start_new_game_text));
                        // A new array with the same four Player objects, so orderPlayersByPoints
                        // is handed this array and not the one returned by game.getPlayers().
                        Player[] players2 = new Player[4];
                        for(int i=0; i<4; i++)
                            players2[i] = game.getPlayers()[i];
                        orderPlayersByPoints(players2);

                        // The game-king achievement needs alwaysFirst, which the non-final branch
                        // clears whenever the human did not win a hand, and a win in this last
                        // hand.
                        if(alwaysFirst && amITheWinnerSP(winner))
                            Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_game_king);
                        if(amITheLooserSP(looser))
                            Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_last_place);

                        Player p;
                        // Each row's hand points are found by comparing its player's name with the
                        // four finishers in order, so if two players shared a name, both rows
                        // would show the first match's value.
                        for(int t=0; t<4; t++){
                            p = players2[t];
                            switch (t){
                                case 0:
                                    player_name_points0.setText(p.getName());
                                    totPoints0.setText(String.valueOf(p.getPoints()));
                                    if(p.getName().equals(winner.getName()))
                                        points0.setText(String.valueOf(FIRST_POINTS));
                                    else if(p.getName().equals(winner2.getName()))
                                        points0.setText(String.valueOf(SECOND_POINTS));
                                    else if(p.getName().equals(winner3.getName()))
                                        points0.setText(String.valueOf(THIRD_POINTS));
                                    else if(p.getName().equals(looser.getName()))
                                        points0.setText(String.valueOf(FOURTH_POINTS));
                                    break;
                                case 1:
                                    player_name_points1.setText(p.getName());
                                    totPoints1.setText(String.valueOf(p.getPoints()));
                                    if(p.getName().equals(winner.getName()))
                                        points1.setText(String.valueOf(FIRST_POINTS));
                                    else if(p.getName().equals(winner2.getName()))
                                        points1.setText(String.valueOf(SECOND_POINTS));
                                    else if(p.getName().equals(winner3.getName()))
                                        points1.setText(String.valueOf(THIRD_POINTS));
                                    else if(p.getName().equals(looser.getName()))
                                        points1.setText(String.valueOf(FOURTH_POINTS));
                                case 2:
                                    player_name_points2.setText(p.getName());
                                    totPoints2.setText(String.valueOf(p.getPoints()));
                                    if(p.getName().equals(winner.getName()))
                                        points2.setText(String.valueOf(FIRST_POINTS));
                                    else if(p.getName().equals(winner2.getName()))
                                        points2.setText(String.valueOf(SECOND_POINTS));
                                    else if(p.getName().equals(winner3.getName()))
                                        points2.setText(String.valueOf(THIRD_POINTS));
                                    else if(p.getName().equals(looser.getName()))
                                        points2.setText(String.valueOf(FOURTH_POINTS));
                                    break;
                                case 3:
                                    player_name_points3.setText(p.getName());
                                    totPoints3.setText(String.valueOf(p.getPoints()));
                                    if(p.getName().equals(winner.getName()))
                                        points3.setText(String.valueOf(FIRST_POINTS));
                                    else if(p.getName().equals(winner2.getName()))
                                        points3.setText(String.valueOf(SECOND_POINTS));
                                    else if(p.getName().equals(winner3.getName()))
                                        points3.setText(String.valueOf(THIRD_POINTS));
                                    else if(p.getName().equals(looser.getName()))
                                        points3.setText(String.valueOf(FOURTH_POINTS));
                                    break;
                            }
                        }
                    }
                    else {
                        // Hand not final: rows follow finishing order, so row 0 always shows
                        // FIRST_POINTS beside the winner.
                        myHighScore.setText(String.valueOf(totScore));

                        points0.setText(String.valueOf(FIRST_POINTS));
                        points1.setText(String.valueOf(SECOND_POINTS));
                        points2.setText(String.valueOf(THIRD_POINTS));
                        points3.setText(String.valueOf(FOURTH_POINTS));

                        player_name_points0.setText(winner.getName());
                        totPoints0.setText(String.valueOf(winner.getPoints()));
                        player_name_points1.setText(winner2.getName());
                        totPoints1.setText(String.valueOf(winner2.getPoints()));
                        player_name_points2.setText(winner3.getName());
                        totPoints2.setText(String.valueOf(winner3.getPoints()));
                        player_name_points3.setText(looser.getName());
                        totPoints3.setText(String.valueOf(looser.getPoints()));

                        if(!super.amITheWinnerSP(winner))
                            alwaysFirst = false;
                    }
                    // The panel is made visible only after all of its texts have been filled.
                    endHandLayout.setVisibility(View.VISIBLE);
                }
                return;
            }
            else if(turnWinnersIndexes != null && turnWinnersIndexes.size() == 3){     //only one player left, he throws all his cards
                // The first seat from 0 to 3 missing from the list is the one still holding cards;
                // it stays -1 only if all four are listed.
                int existingPlayer = -1;
                for(int i=0; i<4; i++){
                    if(!turnWinnersIndexes.contains(i)){
                        existingPlayer = i;
                        break;
                    }
                }
                // a human who has just finished third is scored before the last one's cards go
                if(!totScoreUpdated && turnWinnersIndexes.contains(myIndex))
                    super.updateTotScore(turnWinnersIndexes.indexOf(myIndex));
                // throwAllCards throws the remaining hand and schedules nextPlayer, which then
                // finds four finishers.
                throwAllCards(existingPlayer);
                return;
            }
            else if(activePlayerIndex == myIndex && turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)){   //now me
                // The human has finished: the change button is hidden and, guarded by
                // totScoreUpdated, the total score is updated with the human's finishing place.
                if(changeBtn.getVisibility() == View.VISIBLE)
                    changeBtn.setVisibility(View.INVISIBLE);
                if(!totScoreUpdated)
                    super.updateTotScore(turnWinnersIndexes.indexOf(myIndex));
            }

            // Next seat in index order, e.g. seat 3 is followed by seat 0.
            int nextPlayer;
            if (activePlayerIndex == game.getPlayers().length - 1)
                nextPlayer = 0;
            else
                nextPlayer = activePlayerIndex + 1;
            playNext(nextPlayer);
        } catch(Exception e) {
            log.error("[nextPlayer] ", e);
        } finally {
            log.debug("[nextPlayer] " + "END");
        }
    }

    /**
     * Throws the views already collected in animatedViews when checkThrow allows it, then after
     * TIME_ELAPSE calls nextPlayer whether or not anything was thrown. For a computer seat,
     * checkThrow returns true whenever animatedViews has entries.
     */
    private void throwAuto() {
        log.debug("[throwAuto] " + "INIT");
        try {
            //Cards can throw
            if (checkThrow()) {
                doThrowCard();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextPlayer();
                }
            }, TIME_ELAPSE);
        } finally {
            log.debug("[throwAuto] " + "END");
        }
    }

    /**
     * Moves the views in animatedViews from the active seat's layout to the centre of the table. A
     * single card goes there as a rotated ImageView; several are placed side by side in a new
     * centred LinearLayout. It also updates the Hand, the card count, lastThrownIndex and the
     * allCardsThrown history, and records the seat as finished once its hand is empty. The parent
     * layout is taken from the first view processed, so all views are expected to share one
     * parent.
     */
    @Override
    protected void doThrowCard(){
        log.debug("[doThrowCard] " + "INIT");
        try {
            // Any throw ends the opening constraint: first2StartIndex and starterIndex drop to -1,
            // so checkThrow and playNext no longer treat those seats as the forced or starting
            // seat.
            int noSeat = -1;
            if (first2StartIndex > noSeat)
                first2StartIndex = noSeat;
            if (starterIndex > noSeat)
                starterIndex = noSeat;
            int[] actVPos = {0, 0};
            LinearLayout newLL = null;
            ImageView actNewIW;
            if (animatedViews.size() > 1) {
                newLL = new LinearLayout(activity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                newLL.setLayoutParams(layoutParams);
                // A combination's views are first ordered by the Hand; the loop below then walks
                // that list from its end to its start.
                game.getPlayers()[activePlayerIndex].getHand().sortViewList(animatedViews);
            }

            LinearLayout actLayout = null;
            View actView;
            // Each view is removed from its layout inside the loop, so its index and the child
            // count are read fresh on every pass.
            for (int i = animatedViews.size() - 1; i >= 0; i--) {
                actView = animatedViews.get(i);
                log.debug("[doThrowCard] actView: " + actView);
                if (actLayout == null)
                    actLayout = (LinearLayout) actView.getParent();  //actView's parent
                log.debug("[doThrowCard] actView parent: " + actLayout);

                int actIndex = actLayout.indexOfChild(actView);  //actView's index
                int lCount = actLayout.getChildCount();
                // Removing the human's leftmost card: the new first card gets a zero left margin,
                // so it starts flush at the layout edge.
                if (activePlayerIndex == myIndex && actIndex == 0 && lCount > 1) {    //add to first card left margin 0
                    View actCard = actLayout.getChildAt(1);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actCard.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    actCard.setLayoutParams(layoutParams);
                } else if (actIndex == lCount - 1 && lCount > 1) {     //this is the last card, now update the previous cards back
                    View actCard = actLayout.getChildAt(lCount - 2);
                    switch (determineLayoutIndex()) {
                        case 0:
                        case 2:
                            ((ImageView) actCard).setImageResource(Utilities.getDrawable(activity, Card.getBlueBackHorisImg()));
                            // The removed view's LayoutParams object is reused, so on normal
                            // screens the new last card also takes its size.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] fullDimensionOffset = super.getFullDimensionOffset(false);
                                layoutParams.width = fullDimensionOffset[1];
                                layoutParams.height = fullDimensionOffset[0];
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            actCard.setLayoutParams(layoutParams);
                            break;
                        case 1:
                            ((ImageView) actCard).setImageResource(Utilities.getDrawable(activity, Card.getBlueBackVertImg()));
                            layoutParams = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] fullDimensionOffset = super.getFullDimensionOffset(false);
                                layoutParams.width = fullDimensionOffset[0] - 4;
                                layoutParams.height = fullDimensionOffset[1] - 4;
                                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                            }
                            actCard.setLayoutParams(layoutParams);
                            break;
                    }
                }
                // The model is updated first; the count shown then drops by one for each card,
                // e.g. from (5) to (4).
                game.getPlayers()[activePlayerIndex].removeCard(String.valueOf(actView.getTag()));
                player_cardsText[activePlayerIndex].setText("(" + game.getPlayers()[activePlayerIndex].getHand().getCardsM().size() + ")");
                actLayout.removeView(actView);      //detach actView

                if (activePlayerIndex == myIndex) {      //human card: a new view goes to the center
                    actNewIW = new ImageView(activity);
                    actNewIW.setTag(actView.getTag());
                } else
                    actNewIW = (ImageView) actView;
                // On both paths the image becomes the card face, loaded by the tag's image name.
                actNewIW.setImageResource(Utilities.getDrawable(activity, String.valueOf(actView.getTag())));    //show the card face

                if (newLL == null) {           //just adding the single view to the center layout
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = Math.round(super.getRelDimensionFromPercent(actNewIW.getDrawable().getIntrinsicHeight(), relativeBackDimPercent));
                    layoutParams.width = Math.round(super.getRelDimensionFromPercent(actNewIW.getDrawable().getIntrinsicWidth(), relativeBackDimPercent));
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.leftMargin = 0;
                    // Small and extra-small screens replace the scaled size with fixed pixel
                    // sizes, 61x86 and 47x72.
                    if (smallThrown) {
                        layoutParams.width = 61;
                        layoutParams.height = 86;
                    } else if (extraSmallThrown) {
                        layoutParams.width = 47;
                        layoutParams.height = 72;
                    }
                    actNewIW.setLayoutParams(layoutParams);
                    // The rotation is the running thrownCardRotation, so single cards fan out:
                    // starting at 0, the first is drawn at 0 degrees and the next at 30.
                    actNewIW.setRotation(thrownCardRotation);
                } else {        //adding view to new layout
                    // prepareHPos lays the combination's cards out in a row and returns the next
                    // position; the extra 10 on small screens adds to each card's left margin.
                    actVPos = super.prepareHPos(actNewIW, actVPos, false);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actNewIW.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    if (smallThrown) {
                        layoutParams.width = 61;
                        layoutParams.height = 86;
                        layoutParams.leftMargin += 10;
                    } else if (extraSmallThrown) {
                        layoutParams.width = 47;
                        layoutParams.height = 72;
                        layoutParams.leftMargin += 10;
                    }
                    layoutParams.topMargin = 0;
                    actNewIW.setLayoutParams(layoutParams);

                    newLL.addView(actNewIW);
                }

                // If the previous centre entry was a combination, it is shrunk before this throw
                // is added over it.
                if (wasLastThrownList)
                    super.shrinkListThrownCards();

                // A single card is added to the centre and counted here; a combination is added
                // once after the loop.
                if (newLL == null) {
                    super.addViewToCenter(actNewIW);
                    centerLayoutCountChld++;
                    wasLastThrownList = false;
                    lastThrownIndex = activePlayerIndex;
                }

                // Only single-card throws advance the rotation, while thrownCardLevel grows once
                // per card.
                if (animatedViews.size() == 1)
                    thrownCardRotation += 30;
                thrownCardLevel++;
            }

            if (newLL != null) {
                super.addViewToCenter(newLL);
                centerLayoutCountChld++;
                wasLastThrownList = true;
                lastThrownIndex = activePlayerIndex;
            }

            //record the thrown cards
            if (animatedViews != null && !animatedViews.isEmpty()) {
                if (allCardsThrown == null)
                    allCardsThrown = new ArrayList<String>();
                // Each throw is stored as one string: tags x and y give "_[x, y]", since
                // List.toString joins the elements with a comma and a space.
                List<String> cardsThrownNow = new ArrayList<String>();
                for (View actView2 : animatedViews)
                    cardsThrownNow.add(String.valueOf(actView2.getTag()));
                allCardsThrown.add("_" + cardsThrownNow.toString());
            }

            animatedViews.clear();
            throwBtn.setVisibility(View.GONE);

            //a player without cards has finished the hand
            if (game.getPlayers()[activePlayerIndex].getHand().getCardsM() == null || game.getPlayers()[activePlayerIndex].getHand().getCardsM().isEmpty()) {
                // A seat with no cards left has finished; appending it here builds the finishing
                // order that nextPlayer reads, first finisher first.
                if(turnWinnersIndexes == null)
                    turnWinnersIndexes = new ArrayList<Integer>();
                turnWinnersIndexes.add(activePlayerIndex);
            }
        } finally {
            log.debug("[doThrowCard] " + "END");
        }
    }

    /**
     * @param playerIndex index of the only player still holding cards
     */
    protected void throwAllCards(int playerIndex) {
        // Makes the only seat still holding cards throw them all at once: every child of its side
        // layout is collected and passed to doThrowCard, which empties the hand and adds the seat
        // as the fourth finisher, and then nextPlayer is scheduled to end the hand.
        log.debug("[throwAllCards] " + "INIT");
        try {
            activePlayerIndex = playerIndex;
            LinearLayout actLayout = null;

            // Unlike playNext, seat 3 has a layout here, so the human's remaining cards are thrown
            // in the same way.
            switch (activePlayerIndex) {
                case 0:
                    actLayout = leftLayout;
                    break;
                case 1:
                    actLayout = topLayout;
                    break;
                case 2:
                    actLayout = rightLayout;
                    break;
                case 3:
                    actLayout = bottomLayout;
                    break;
            }
            passBtn.setVisibility(View.INVISIBLE);
            changeBtn.setVisibility(View.INVISIBLE);
            setActiveLayoutToPlay(activePlayerIndex);
            // No checkThrow call: the whole remaining hand is thrown without the rule check.
            if (animatedViews == null)
                animatedViews = new ArrayList<View>();
            int cCount = actLayout.getChildCount();
            View actView;
            for (int i = 0; i < cCount; i++) {
                actView = actLayout.getChildAt(i);
                animatedViews.add(actView);
            }
            doThrowCard();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextPlayer();
                }
            }, TIME_ELAPSE);
        } finally {
            log.debug("[throwAllCards] " + "END");
        }
    }

    /**
     * Decides whether the current selection may be thrown. For the human seat the base-class rule
     * check gets the selection, the centre state and whether this is a fresh lead, and the throw
     * button is shown or hidden to match; for a computer seat any non-empty selection is accepted.
     * A null or empty selection returns false and hides the button.
     */
    @Override
    protected boolean checkThrow(){
        log.debug("[checkThrow] " + "INIT");
        boolean res = false;
        try{
            log.debug("[checkThrow] animatedViews: " + animatedViews);
            log.debug("[checkThrow] activePlayerIndex: " + activePlayerIndex + " myIndex: " + myIndex);
            if(animatedViews != null && !animatedViews.isEmpty()){
                if(activePlayerIndex == myIndex){
                    // The human leads freely when play came back to them, when three seats have
                    // finished, or when they are the starter; for example, after all three
                    // opponents pass on the human's pair, lastThrownIndex equals myIndex and this
                    // is true.
                    boolean isFirstTurnThisPlayer = (myIndex == lastThrownIndex || (turnWinnersIndexes != null && turnWinnersIndexes.size() == 3) || myIndex == starterIndex);
                    log.debug("It's my " + ((isFirstTurnThisPlayer) ? "new " : "") + "turn " + ((first2StartIndex == myIndex) ? "i'll throw cards that contains 3 of spades" : ""));
                    res = super.checkIfICanThrow(animatedViews, centerLayout, centerLayoutCountChld, game.getPlayers()[activePlayerIndex], isFirstTurnThisPlayer, (first2StartIndex == myIndex));
                    if(res) {
                        log.debug("[checkThrow] " + "throwBtn setting view VISIBLE");
                        throwBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        log.debug("[checkThrow] " + "throwBtn setting view GONE");
                        throwBtn.setVisibility(View.GONE);
                    }
                }
                else{
                    log.debug("[checkThrow] " + "returning true myIndex isn't active");
                    res = true;
                }
            }
            else{
                log.debug("[checkThrow] " + "throwBtn setting view GONE when no animatedViews");
                throwBtn.setVisibility(View.GONE);
            }
        } finally {
            log.debug("[checkThrow] END with result: " + res);
        }
        return res;
    }

    /**
     * Handles a pass or the end of the human's throw; v is the clicked view or null. After the
     * human throws, or when the active seat has already finished, it goes straight to nextPlayer;
     * otherwise it shows that seat's pass label for a delay, then hides it and advances.
     */
    @Override
    protected void doPassHand(View v){
        log.debug("[doPassHand] " + "INIT");
        try{
            passBtn.setVisibility(View.INVISIBLE);

            boolean callNext = (v != null && v.getId() == throwBtn.getId() && activePlayerIndex == myIndex);     //the human has just thrown
            // A throw-button click while a computer seat is active matches neither condition and
            // does nothing.
            if(v == null || v.getId() != throwBtn.getId() || activePlayerIndex == myIndex){
                if(callNext || (turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex))) {
                    nextPlayer();
                    return;
                }

                actPassText = null;
                // Only seats 0 to 2 have a pass label; for seat 3 actPassText stays null and the
                // pass shows no label.
                switch(activePlayerIndex){
                    case 0:
                        actPassText = passText0;
                        break;
                    case 1:
                        actPassText = passText1;
                        break;
                    case 2:
                        actPassText = passText2;
                        break;
                }
                if(actPassText != null)
                    actPassText.setVisibility(View.VISIBLE);

                // Once the human has finished, passes wait TIME_ELAPSE_HUMAN_ENDS instead of
                // TIME_ELAPSE. Both runnables read the actPassText field when they run, not the
                // value it had when they were scheduled.
                if(turnWinnersIndexes != null && turnWinnersIndexes.contains(myIndex)){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(actPassText != null)
                                actPassText.setVisibility(View.INVISIBLE);
                            nextPlayer();
                        }
                    }, TIME_ELAPSE_HUMAN_ENDS);
                }
                else{
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(actPassText != null)
                                actPassText.setVisibility(View.INVISIBLE);
                            nextPlayer();
                        }
                    }, TIME_ELAPSE);
                }
            }
        } finally {
            log.debug("[doPassHand] " + "END");
        }
    }

    /**
     * The layout index equals the seat index here; doThrowCard uses it to choose side backs for 0
     * and 2 and north backs for 1.
     */
    protected int determineLayoutIndex(){
        return activePlayerIndex;
    }

    /**
     * Nothing to reset in this class; init still calls it.
     */
    @Override
    public void resetAllGame(){
        log.debug("[resetAllGame] " + "EXECUTE and do nothing");
    }

    /**
     * Submits totScore to the single-player leaderboard at most once per game, guarded by
     * pointsSended. A zero score or a missing or disconnected client returns before the flag is
     * set, so a later call can still submit; a score of 5300 or more also unlocks the matching
     * achievement.
     */
    public void sendPointsToLeaderboard(){
        log.debug("[sendPointsToLeaderboard] " + "INIT");
        try {
            if (totScore == 0) {
                log.debug("[sendPointsToLeaderboard] " + "totScore is 0");
                return;
            }
            if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
                log.debug("[sendPointsToLeaderboard] " + "mGoogleApiClient not connected.");
                return;
            }
            if (pointsSended) {
                log.debug("[sendPointsToLeaderboard] " + "Points sended before.");
                return;
            }
            log.debug("[sendPointsToLeaderboard] Sending score " + totScore);
            Games.Leaderboards.submitScore(mGoogleApiClient, activity.getString(R.string.singleplayer_ranking_id), totScore);
            pointsSended = true;
            if (totScore >= 5300)
                Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_collect_5300_points);
        } finally {
            log.debug("[sendPointsToLeaderboard] " + "END");
        }
    }

    /**
     * Sets timeGained from the human's 0-based finishing place and shows the running total. A
     * position outside 0 to 3, such as -1 from indexOf when the human is not listed, matches no
     * case and leaves timeGained unchanged. Without a network the time views are hidden and
     * nothing is added; with one, the total grows only while mBillUtil.getMTime() is below 55, and
     * otherwise a fixed message replaces the figure.
     */
    private void updateTimeGained(int position) {
        log.debug("[updateTimeGained] INIT with position: " + (position+1));
        try {
            if(game.getPlayers() == null || game.getPlayers().length == 0){
                log.debug("[updateTimeGained] " + "players null or empty");
                return;
            }

            if(game.getPlayers()[myIndex] == null){
                log.debug("[updateTimeGained] " + "me is null");
                return;
            }

            switch (position){
                case 0:
                    timeGained = FIRST_PLACE_TIME_GAINED;
                    break;
                case 1:
                    timeGained = SECOND_PLACE_TIME_GAINED;
                    break;
                case 2:
                    timeGained = THIRD_PLACE_TIME_GAINED;
                    break;
                case 3:
                    timeGained = FOURTH_PLACE_TIME_GAINED;
                    break;
            }
            log.debug("[updateTimeGained] " + "Time gained: " + timeGained);

            ImageView timeIcon = (ImageView) activity.findViewById(R.id.time_icon);
            TextView myTimGained = (TextView) activity.findViewById(R.id.myTimeGained);
            TextView myTimeGainedTitle = (TextView) activity.findViewById(R.id.myTimeGainedTitle);
            TextView minutesLabel = (TextView) activity.findViewById(R.id.minutesLabel);
            if(!Utilities.isNetworkAvailable(activity)) {
                if(timeIcon != null)
                    timeIcon.setVisibility(View.GONE);
                if(myTimeGainedTitle != null)
                    myTimeGainedTitle.setVisibility(View.GONE);
                if(minutesLabel != null)
                    minutesLabel.setVisibility(View.GONE);
                if(myTimGained != null)
                    myTimGained.setVisibility(View.GONE);
            }
            else{
                if(((GameActivity) activity).mBillUtil.getMTime() < 55){
                    if(timeIcon != null)
                        timeIcon.setVisibility(View.VISIBLE);
                    if(myTimeGainedTitle != null)
                        myTimeGainedTitle.setVisibility(View.VISIBLE);
                    if(minutesLabel != null)
                        minutesLabel.setVisibility(View.VISIBLE);
                    totTimeGained += timeGained;
                    if(myTimGained != null){
                        // Formats with at most two decimals and no trailing zeros, e.g. 0.8 + 0.4
                        // shows as 1.2.
                        myTimGained.setText(new DecimalFormat("#.##").format(totTimeGained));
                        myTimGained.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(timeIcon != null)
                        timeIcon.setVisibility(View.VISIBLE);
                    if(myTimeGainedTitle != null)
                        myTimeGainedTitle.setVisibility(View.VISIBLE);
                    if(minutesLabel != null)
                        minutesLabel.setVisibility(View.GONE);
                    if(myTimGained != null){
                        myTimGained.setText(activity.getString(R.string.max_time_gained_msg));
                        myTimGained.setVisibility(View.VISIBLE);
                    }
                }
            }
        } finally {
            log.debug("[updateTimeGained] " + "END with totTimeGained: " + totTimeGained);
        }
    }

    /**
     * Adds the rounded total to the stored time once per game, guarded by timeSaved. Math.round
     * rounds half up, so 1.3 becomes 1 and 2.5 becomes 3; any total of 4.5 or more rounds to at
     * least 5 and unlocks the timekeeper achievement.
     */
    public void saveTotTimeGained() {
        log.debug("[saveTotTimeGained] " + "INIT with ");
        if(!timeSaved){
            int timeGainedInt = Math.round(totTimeGained);
            if(timeGainedInt >= 5){
                log.debug("[saveTotTimeGained] " + "Gained " + 5 + " or more minutes. Unlocking timekeeper achievement!");
                Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_timekeeper);
            }
            ((GameActivity) activity).mBillUtil.addToTime(timeGainedInt);
            timeSaved = true;
        }
        log.debug("[saveTotTimeGained] " + "END with timeSaved: " + timeSaved);
    }
}
