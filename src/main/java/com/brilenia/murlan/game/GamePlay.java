/*
 * Shared table logic for a four-seat card game screen, left abstract so that subclasses supply
 * card layout, turn order, throw checks and passing. start must run first: it creates the handler,
 * reads the player name and difficulty, runs init, fits the card and back drawables to the screen,
 * then runs init a second time. Each startGame resets hand or game state, deals through
 * startPlaying and gives the first turn to playNext. Between hands, the previous winner and loser
 * can swap one card through changeCardsFirstLast, an optional human pick in changeCardWithLast,
 * doChangeCardsFirstLast and postChangeCardsFirstLast, each posted on mHandler with a delay before
 * play resumes. Card views get listeners for raising, drag-to-reorder and the exchange pick, and
 * the score combines cards left in hands with a per-turn time bonus.
 */
package com.brilenia.murlan.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.murlan.GameActivity;
import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.CardMovingMediator;
import com.brilenia.murlan.util.PlayersPointsComparator;
import com.brilenia.murlan.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses must call start before startGame. Most view fields here are package-private, bound
 * elsewhere and read without null checks; only bottomLayout, turnWinnersIndexes, allCardsThrown,
 * animatedViews, cardsClickAnimPosition and actPassText are checked for null before use.
 */
public abstract class GamePlay {

    private static final LocalLog log = new LocalLog(GamePlay.class);

    protected Activity activity;
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Seat that plays first; 3 matches the default myIndex. A new game replaces it with a random
     * seat, and startPlaying later derives it from the previous hand's winner and loser.
     */
    Integer starterIndex = 3;
    /**
     * Reset to true by startGame whenever a new game begins.
     */
    public boolean alwaysFirst = true;

    /**
     * Per-hand list that startGame empties but does not recreate, so it may still be null there.
     */
    List<Integer> turnWinnersIndexes;
    protected Player[] players;
    /**
     * Set from lastWinnerIndex and lastLooserIndex in changeCardsFirstLast and read by the delayed
     * exchange steps, so they must not change until postChangeCardsFirstLast has run.
     */
    protected Player winnerPlayer = null;
    protected Player looserPlayer = null;
    /**
     * A value of -1 means no hand has finished yet; while either index is -1, startPlaying keeps
     * the random or default starter and no exchange seat is known.
     */
    int lastLooserIndex = -1;
    int lastWinnerIndex = -1;
    /**
     * True while the hand-opening card exchange is pending; card clicks then only raise and lower
     * cards and never call checkThrow. startGame raises it for a hand that follows another without
     * a preset first2StartIndex, and the exchange steps clear it.
     */
    protected boolean swapingCards = false;
    /**
     * True while the human winner picks the card to give away; clicks then keep at most one card
     * raised and toggle throwCard2ChangeBtn.
     */
    protected boolean humanSwapingCard = false;

    /**
     * Created in start on the calling thread; every delayed step (next player, exchange phases,
     * end of the jokers message) is posted to it, so start must run before any of them.
     */
    protected Handler mHandler;

    /**
     * Intent extra key for the array of player names that start reads.
     */
    public static final String PLAYER_NAMES = "playerNames";
    String[] playersName;
    String myName;
    //This suppose 4 players
    int myIndex = 3;
    /**
     * Seat whose turn it is, -1 before the first turn; human card clicks are accepted only when it
     * equals myIndex or an exchange pick is running.
     */
    int activePlayerIndex = -1;
    /**
     * Set in start from whether players was filled; it also decides whether the 11–20 point band
     * counts in someoneWins.
     */
    protected boolean isMultiPlayer = false;
    /**
     * When true, the next startGame wipes game-wide state (points, score, starter, time values)
     * before dealing and then clears the flag.
     */
    protected boolean isNewGame = false;
    public Game game;

    /**
     * The handler and name fields are set before init runs. When the preferences object is
     * obtained, the stored name replaces the one from the intent, and difficulty defaults to 2 if
     * none is stored.
     */
    public void start() {
        log.debug("[start] no param INIT");
        try {
            mHandler = new Handler();

            Intent i = activity.getIntent();
            myName = i.getStringExtra("com.brilenia.murlan.PlayerNAME");
            playersName = i.getStringArrayExtra(PLAYER_NAMES);

            preferences = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            if (preferences != null) {
                myName = preferences.getString(activity.getString(R.string.player_name_key),
                        "");

                difficultyLevel = preferences.getInt(activity.getString(R.string.difficulty_level_key),
                        2);
            }

            // A players array filled before start marks the game as multiplayer; a null array
            // means single player.
            isMultiPlayer = players != null ? true : false;
            // init runs here only on the first start; postInit calls init again once the card
            // sizes are known, so init must cope with running twice.
            if (!cardsDistributed) {
                init();
                cardsDistributed = true;
            }
            postInit();
        } finally {
            log.debug("[start] no param END");
        }
    }

    /**
     * Measures the reference face card named by baseDimensionsCardName and the blue vertical back,
     * fits each to the screen with getDrawableRelativeDimensions, and keeps the fitted height as a
     * percent of the intrinsic height, where 0 means unchanged.
     */
    private void postInit() {
        log.debug("[postInit] INIT");
        try {
            //Computes the relative card and back dimensions, then runs init again
            fullCardDrw = Utilities.getDrawableObj(activity, baseDimensionsCardName);
            relativeCardDim = getDrawableRelativeDimensions(fullCardDrw);
            relativeCardDimPercent = getRelativeDimDiffPercent(fullCardDrw.getIntrinsicHeight(), relativeCardDim[1]);

            String fullBackCardName = Card.getBlueBackVertImg();
            fullBackCardDrw = Utilities.getDrawableObj(activity, fullBackCardName);
            relativeBackDim = getDrawableRelativeDimensions(fullBackCardDrw);
            relativeBackDimPercent = getRelativeDimDiffPercent(fullBackCardDrw.getIntrinsicHeight(), relativeBackDim[1]);

            // Only a real shrink of 1–99 percent moves the other players' rows; for example, a
            // back at 50 percent gives -40*50/100 = -20. In any other case the margin keeps its
            // initial 1.
            if (relativeBackDimPercent > 0 && relativeBackDimPercent < 100) {
                othersLinearTMargin = (int) getRelDimensionFromPercent(-40, relativeBackDimPercent);
            }
            // This second init sees relativeCardDim and relativeBackDim filled; the first call in
            // start ran before they existed.
            init();
        } finally {
            log.debug("[postInit] END");
        }
    }

    public abstract void resetAllGame();

    protected abstract void init();

    /**
     * Picks seat 0–3 uniformly with a fresh Random.
     */
    protected void setRandomStarterIndex() {
        log.debug("[setRandomStarterIndex] INIT");
        try {
            starterIndex = new Random().nextInt(4);
        } finally {
            log.debug("[setRandomStarterIndex] END with starterIndex: " + starterIndex);
        }
    }

    /**
     * Button handler for both a new game and the next hand: it hides the end-of-hand views,
     * prepares the leaderboard score, resets state, deals through startPlaying and hands the first
     * turn to playNext.
     */
    public void startGame(View view) {
        log.debug("[startGame] INIT");
        try {
            centerLayout.removeAllViews();
            gameOverLabel.setVisibility(View.GONE);
            pointsTitle.setVisibility(View.VISIBLE);
            startnewHandBtn.setText(activity.getString(R.string.btn_start_new_hand_text));
            throwCard2ChangeBtn.setVisibility(View.GONE);

            totScoreUpdated = false;

            // Leaderboard errors are logged and swallowed so that a failed connection cannot stop
            // the hand from starting; the ranking id depends on which activity hosts the game.
            try {
                GoogleApiClient gac = null;
                if (activity instanceof GameActivity) {
                    gac = ((GameActivity) activity).getMGoogleApiClient();
                } else if (activity instanceof MultiplRealTimeActivity) {
                    gac = ((MultiplRealTimeActivity) activity).getMGoogleApiClient();
                }
                if (gac != null && gac.isConnected()) {
                    int scoreId = activity instanceof GameActivity ? R.string.singleplayer_ranking_id
                            : R.string.multiplayer_ranking_id;
                    Utilities.prepareLeaderboardHighScore(activity, gac, scoreId, highScore);
                }
            } catch (Exception e) {
                log.error("[startGame] Error.", e);
            }

            // Captured before the reset below clears isNewGame; later it decides whether exchange
            // mode is switched on.
            boolean newGame = isNewGame;
            if (isNewGame) {
                pointsSended = false;
                totScore = 0;
                setRandomStarterIndex();
                isNewGame = false;
                lastWinnerIndex = -1;
                lastLooserIndex = -1;
                lastThrownIndex = -1;
                first2StartIndex = -1;
                activePlayerIndex = -1;
                alwaysFirst = true;

                // Points are zeroed on the Player objects held by game, which someoneWins and
                // updateTotScore read.
                for (Player player : game.getPlayers()) {
                    player.setPoints(0);
                }
                swapingCards = false;
                humanSwapingCard = false;
                totTimeGained = 0;
                timeGained = 0;
                timeSaved = false;
            }

            // These per-hand collections are emptied but kept, and may still be null if nothing
            // has created them yet.
            if (turnWinnersIndexes != null) {
                turnWinnersIndexes.clear();
            }

            if (allCardsThrown != null) {
                allCardsThrown.clear();
            }

            points0.setText("");
            points1.setText("");
            points2.setText("");
            points3.setText("");

            player_name_points0.setText("");
            totPoints0.setText("");

            player_name_points1.setText("");
            totPoints1.setText("");

            player_name_points2.setText("");
            totPoints2.setText("");

            player_name_points3.setText("");
            totPoints3.setText("");

            startPlaying();

            // Only a hand that follows another one, without a preset first2StartIndex, starts in
            // exchange mode; the first hand of a game skips the winner and loser swap.
            if (!newGame && first2StartIndex < 0) {
                swapingCards = true;
            }

            if (animatedViews != null) {
                animatedViews.clear();
            }
            if (cardsClickAnimPosition != null) {
                cardsClickAnimPosition.clear();
            }

            // Resets the counter that addViewToCenter reads to cap how many thrown views stay in
            // the center.
            centerLayoutCountChld = 0;

            // A first2StartIndex of 0 or more overrides the starter chosen in startPlaying.
            playNext(first2StartIndex > -1 ? first2StartIndex : starterIndex);
        } finally {
            log.debug("[startGame] END");
        }
    }

    LinearLayout topLayout;
    LinearLayout bottomLayout;
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    /**
     * Seat that must start regardless of the previous hand; -1 means none. Only a new game resets
     * it.
     */
    int first2StartIndex = -1;
    /**
     * Deals from the seat before the previous winner, wrapping 0 to 3: winner 2 deals from seat 1,
     * and winner 0 deals from seat 3. The seat that then opens play is chosen after dealing and
     * can differ from the dealing seat.
     */
    private void startPlaying() {
        log.debug("[startPlaying] INIT");
        try {
            if (lastWinnerIndex > -1) {
                starterIndex = lastWinnerIndex == 0 ? 3 : lastWinnerIndex - 1;
            }
            game.distributeCards(starterIndex);

            changeBtn.setVisibility(View.VISIBLE);

            // This local array shadows the players field; the seat checks below read the dealt
            // hands from game.
            Player[] players = game.getPlayers();

            log.debug("[startPlaying] \n\nThis human player: " + players[myIndex].getName() + "\n\n");

            thrownCardRotation = -90;
            thrownCardLevel = 100;

            //A looser holding both jokers does not start, the winner does
            if (lastWinnerIndex > -1 && lastLooserIndex > -1) {
                // Example: a loser at seat 2 holding both the black and red jokers hands the start
                // to the winner; a loser with any other hand starts.
                if (players[lastLooserIndex].getHand().getCardsM().containsKey(Card.BLACK_JOLLY_CARD_IMG) &&
                    players[lastLooserIndex].getHand().getCardsM().containsKey(Card.RED_JOLLY_CARD_IMG)){
                    starterIndex = lastWinnerIndex;
                } else {
                    starterIndex = lastLooserIndex;
                }
            }

            // specificStartPlaying runs after dealing, with starterIndex already final.
            specificStartPlaying();
        } finally {
            log.debug("[startPlaying] END");
        }
    }

    TextView pointsTitle;
    TextView points0;
    TextView points1;
    TextView points2;
    TextView points3;

    TextView player_name_points0;
    TextView player_name_points1;
    TextView player_name_points2;
    TextView player_name_points3;

    TextView totPoints0;
    TextView totPoints1;
    TextView totPoints2;
    TextView totPoints3;
    /**
     * Running score of this device's player for the whole game: hand rewards from updateTotScore
     * plus per-turn time bonuses. Only a new game zeroes it.
     */
    protected int totScore;
    /**
     * Set when updateTotScore adds a hand reward, and cleared at each startGame.
     */
    protected boolean totScoreUpdated;

    /**
     * Maps a card view id to its current vertical offset: -20 while the card is raised and 0 when
     * it is lowered. An id with no entry counts as lowered.
     */
    protected Map<Integer, Integer> cardsClickAnimPosition = new HashMap<>();
    /**
     * Guards the first init call in start so that a repeated start skips it.
     */
    protected boolean cardsDistributed = false;
    public static final String EAST_SIDE = "east";
    public static final String NORTH_SIDE = "north";
    public static final String WEST_SIDE = "west";
    protected int difficultyLevel;


    public static final String NEW_TURN_TAG = "NEW_TURN";
    /**
     * Milliseconds between an accepted human throw and nextPlayer.
     */
    protected static final int TIME_ELAPSE = 800;
    protected static final int TIME_ELAPSE_HUMAN_ENDS = 300;
    protected static final int FIRST_POINTS = 3;
    protected static final int SECOND_POINTS = 2;
    protected static final int THIRD_POINTS = 1;
    protected static final int FOURTH_POINTS = 0;
    private static final int TIME_MULTIPLAYER_SUSTRACT = 1;

    protected CardMovingMediator mediator;
    protected View selectedView;
    /**
     * Card views currently raised by clicks, in click order; changeCardWithLast gives away the
     * first one.
     */
    protected List<View> animatedViews;

    /**
     * Reorder mode toggled by changeCards: clicks are ignored and a touch starts dragging the card
     * instead.
     */
    protected boolean canChangeCards = false;

    /**
     * Divides by the density scale relative to the 160 dpi baseline: 300 px on a 480 dpi screen
     * gives 300 / 3 = 100 dp.
     */
    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Highlights the seat at layoutIdx and resets every other seat; an index outside the arrays
     * leaves all seats unhighlighted. player_cardsText must be at least as long as
     * playerNamesTxtV, because the loop indexes both.
     */
    protected void setActiveLayoutToPlay(int layoutIdx) {
        log.debug("[setActiveLayoutToPlay] INIT");
        try {
            for (int i = 0; i < playerNamesTxtV.length; i++) {
                //The parents are the LinearLayouts holding the player names
                if (i == layoutIdx) {
                    ((LinearLayout) playerNamesTxtV[i].getParent()).setBackground(ContextCompat.getDrawable(activity, R.drawable.name_bg_rounded_active));
                    playerNamesTxtV[i].setTextColor(ContextCompat.getColor(activity, R.color.btn_grey_dark));
                    player_cardsText[i].setTextColor(ContextCompat.getColor(activity, R.color.btn_grey_dark));
                } else {
                    ((LinearLayout) playerNamesTxtV[i].getParent()).setBackground(ContextCompat.getDrawable(activity, R.drawable.name_bg_rounded));
                    playerNamesTxtV[i].setTextColor(ContextCompat.getColor(activity, R.color.btn_text_normal));
                    player_cardsText[i].setTextColor(ContextCompat.getColor(activity, R.color.btn_text_normal));
                }
            }
        } finally {
            log.debug("[setActiveLayoutToPlay] END");
        }
    }

    /**
     * Reset to false whenever a new game begins.
     */
    protected boolean pointsSended = false;
    protected boolean timeSaved = false;

    protected abstract void playNext(int playerIndex);

    private int[] getCoordinates(View mainView) {
        int[] coord = new int[2];
        mainView.getLocationOnScreen(coord);
        return coord;
    }

    /**
     * Sets margins from position, 22 px lower for the top row, and returns the view's current
     * screen x minus an overlap offset. Very short displays use fixed offsets and set the
     * small-size flags. Otherwise a card no wider than one slot overlaps by w/2.4 (a 96 px card
     * gives 40, or 46 in the bottom row), and a wider card is narrowed to the fitted width and
     * overlaps by one slot.
     */
    protected int[] prepareHPos(ImageView view, int[] position, boolean top) {
        log.debug("[prepareHPos] " + "INIT");
        int[] result = new int[2];
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = position[0];
            params.topMargin = top ? position[1] + 22 : position[1];
            int[] coord = getCoordinates(view);

            int offsetDiv = 0;

            log.debug("[prepareHPos] position[0]: " + coord[0]);
            log.debug("[prepareHPos] position[1]: " + coord[1]);
            if (displayDim[1] <= 240) {
                offsetDiv = top ? 41 : 47;
                extraSmallThrown = true;
            } else if (displayDim[1] <= 350) {
                offsetDiv = top ? 49 : 55;
                smallThrown = true;
            } else {
                int[] dims = Utilities.getImageViewDimensions(activity, view);
                int w = dims[0];
                int[] relDims = getImgViewRelativeDimensions(view);
                int oneElemPlace = relDims[2];

                if (w <= oneElemPlace) {
                    offsetDiv = top ? Math.round(w / 2.4F) : Math.round(w / 2.4F) + 6;
                } else {
                    params.width = relDims[0];

                    offsetDiv = !top ? oneElemPlace + 6
                            : oneElemPlace;
                }
                log.debug("[prepareHPos] offset: " + offsetDiv);
            }
            view.setLayoutParams(params);
            result[0] = coord[0] - offsetDiv;
            log.debug("[prepareHPos] dopo result[0]: " + result[0]);

            log.debug("[prepareHPos] dopo result[1]: " + result[1]);
        } finally {
            log.debug("[prepareHPos] END");
        }
        return result;
    }

    private int[] prepareVPos(ImageView view, int[] position) {
        log.debug("[prepareVPos] INIT");
        int[] coord;
        try {
            log.debug("[prepareVPos] displayDim[0]: " + displayDim[0]);
            log.debug("[prepareVPos] displayDim[1]: " + displayDim[1]);
            log.debug("[prepareVPos] position[0]: " + position[0]);
            log.debug("[prepareVPos] position[1]: " + position[1]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = position[0];
            params.topMargin = position[1];
            view.setLayoutParams(params);
            coord = getCoordinates(view);

            int offset = 190;
            if (displayDim[0] <= 500) {
                offset = 65;
                smallThrown = true;
            } else if (displayDim[0] <= 1280) {
                offset = 130;
            } else if (displayDim[0] > 2500) {
                offset = 360;
            }
            coord[1] -= offset;
            log.debug("[prepareVPos] dopo position[0]: " + coord[0]);
            log.debug("[prepareVPos] dopo position[1]: " + coord[1]);
        } finally {
            log.debug("[prepareVPos] END");
        }
        return coord;
    }

    /**
     * Returns the same three values as getDrawableRelativeDimensions for the view's current
     * drawable: fitted width, fitted height and one-slot width.
     */
    protected int[] getImgViewRelativeDimensions(ImageView view) {
        log.debug("[getImgViewRelativeDimensions] INIT");
        int[] result = new int[3];
        try {
            result = getDrawableRelativeDimensions(view.getDrawable());
        } finally {
            log.debug("[getImgViewRelativeDimensions] END with img width: " + result[0] +
                " and height: " + result[1] + " and oneElemPlace: " + result[2]);
        }
        return result;
    }

    /**
     * Fits a card to a row of 14 slots across the screen width left after the pass and change
     * buttons, whose combined width is reduced by 70 px first. It returns {width, height, slot}.
     * Example: a 1920 px screen with two 200 px buttons gives 1920 - 330 = 1590, and a slot of
     * 1590/14 = 113 by integer division.
     */
    protected int[] getDrawableRelativeDimensions(Drawable drw) {
        log.debug("[getDrawableRelativeDimensions] INIT");
        int[] result = new int[3];
        try {
            int[] imgV = Utilities.getImageViewDimensions(activity, drw);
            int w = imgV[0];
            int h = imgV[1];
            log.debug("[getDrawableRelativeDimensions] Card img width: " + w + " and height: " + h);

            int passBtnWidth = Utilities.getImageViewDimensions(activity, passBtn.getBackground())[0];
            int changeBtnWidth = Utilities.getImageViewDimensions(activity, changeBtn.getBackground())[0];
            log.debug("[getDrawableRelativeDimensions] passBtnWidth: " + passBtnWidth + " and changeBtnWidth: " + changeBtnWidth);

            int displayDim[] = Utilities.getDisplayDimensions(activity);
            int displayWidth = displayDim[0];
            int displayWidthNoBtns = displayWidth - (passBtnWidth + changeBtnWidth - 70);
            log.debug("[getDrawableRelativeDimensions] displayWidthNoBtns: " + displayWidthNoBtns);

            float width = displayWidthNoBtns/14;
            log.debug("[getDrawableRelativeDimensions] after division oneElemPlace: " + width);

            result[2] = Math.round(width);
            // A card that fits in one slot keeps its intrinsic size. A wider card is set to two
            // slots and its height scaled by the same percent: w 300, h 450, new width 226 gives
            // 75 percent and a height of 337. When two slots are wider than the card, the percent
            // is 100 or more, which getRelDimensionFromPercent ignores, so the height stays h.
            if (w <= width) {
                result[0] = imgV[0];
                result[1] = imgV[1];
            } else {
                result[0] = Math.round(width * 2);
                result[1] = w != result[0] ? Math.round(getRelDimensionFromPercent(h, getRelativeDimDiffPercent(w, result[0])))
                    : h;
            }
        } finally {
            log.debug("[getDrawableRelativeDimensions] END with img width: " + result[0] +
                " and height: " + result[1] + " and oneElemPlace: " + result[2]);
        }
        return result;
    }

    /**
     * Applies a 1–99 percent in integer arithmetic before converting to float, so fractions are
     * dropped: 450 at 75 gives 33750/100 = 337. Any other percent, including 0 for "unchanged",
     * returns realDim as it is.
     */
    protected float getRelDimensionFromPercent(int realDim, int diffPercent) {
        log.debug("[getRelDimensionFromPercent] INIT with realDim: " + realDim + " relative diffPercent: " + diffPercent);
        float result = realDim;
        try {
            if (diffPercent > 0 && diffPercent < 100) {
                result = realDim * diffPercent/100;
            }
        } finally {
            log.debug("[getRelDimensionFromPercent] END with result: " + result);
        }
        return result;
    }

    /**
     * Returns myDim as a whole percent of realDim, truncated by integer division (226 of 300 gives
     * 75), or 0 when the two are equal; Math.round receives a whole number here and changes
     * nothing. A realDim of 0 with a different myDim throws ArithmeticException.
     */
    protected int getRelativeDimDiffPercent(int realDim, int myDim) {
        log.debug("[getRelativeDimDiffPercent] INIT with realDim: " + realDim + " measuredDim: "+ myDim);
        int result = 0;
        try {
            if (realDim != myDim) {
                result = Math.round(myDim * 100 / realDim);
            }
        } finally {
            log.debug("[getRelativeDimDiffPercent] " + "END with result: " + result);
        }
        return result;
    }

    /**
     * Top margin for the other players' card rows; it stays 1 unless postInit finds the back image
     * shrunk.
     */
    protected int othersLinearTMargin = 1;
    protected int smallDimension = 12;
    protected int[] relativeBackDim = null;
    protected Drawable fullBackCardDrw = null;
    protected Drawable fullCardDrw = null;
    protected  int[] relativeCardDim = null;
    /**
     * Fitted card height as a percent of the intrinsic height, 0 when the card was not resized;
     * the back field below follows the same rule.
     */
    protected int relativeCardDimPercent = 0;
    protected int relativeBackDimPercent = 0;
    /**
     * Card image whose size postInit uses as the reference for every face card.
     */
    protected String baseDimensionsCardName = "c01";

    private int getHOffset(boolean top) {
        int s = top ? 145 : 160;
        log.debug("[getHOffset] displayDim[1]: " + displayDim[1] + " and screenInches: " + screenInches);

        if (screenInches == 9.035485598461214) {
            s = top ? 5 : 10;
        } else  {
            if (displayDim[1] <= 240) {
                s = top ? 41 : 47;
                extraSmallThrown = true;
            } else if (displayDim[1] <= 350) {
                s = top ? 51 : 57;
                smallThrown = true;
            } else if (displayDim[1] <= 480 && screenInches < 4.1) {
                s = top ? 72 : 79;
            } else if (displayDim[1] <= 480 && screenInches < 6.0) {
                s = top ? 63 : 69;
            } else if (displayDim[1] <= 480) {
                s = top ? 28 : 34;
            } else if (displayDim[1] <= 540) {
                s = top ? 60 : 75;
            } else if (displayDim[1] <= 600
                && (screenInches > 6.5 && screenInches <= 7.3)) {
                s = top ? 20 : 35;
            } else if (displayDim[1] <= 720 && screenInches <= 4.8) {
                s = top ? 90 : 105;
            } else if (displayDim[1] <= 768 && screenInches <= 4.7) {
                s = top ? 100 : 115;
            } else if (displayDim[1] <= 768) {
                s = top ? 40 : 55;
            } else if (displayDim[1] <= 800 && screenInches <= 5.3) {
                s = top ? 90 : 105;
            } else if (displayDim[1] <= 800) {
                s = top ? 40 : 55;
            } else if (displayDim[1] <= 1080 && (screenInches > 5 && screenInches < 6)) {
                s = top ? 100 : 115;
            } else if (displayDim[1] <= 1080) {
                s = top ? 145 : 160;
            } else if (displayDim[1] > 1400 && screenInches > 7) {
                s = top ? 41 : 47;
            } else if (displayDim[1] > 1400) {
                s = top ? 180 : 195;
            }
        }
        return s;
    }

    protected static final String THREE_OF_SPADES_IMG_NAME      = "s03";
    protected static final int SWIPE_MIN_DISTANCE 				= 120;
    protected static final int SWIPE_THRESHOLD_VELOCITY 			= 200;

    /**
     * The 4000 ms delay precedes the final step of the exchange and the resume after the jokers
     * message; the 3000 ms delay precedes the visible swap of the two gifts.
     */
    protected static final int CHANGE_CARDS_TIME_ELAPSE 		= 4000;
    protected static final int CHANGE_CARDS_TIME_FASTER_ELAPSE 	= 3000;
    LinearLayout changeCardsLayout;
    LinearLayout changeCardsPlCards;
    /**
     * Each of these two holds the single card view that one seat gives away;
     * doChangeCardsFirstLast swaps their contents.
     */
    LinearLayout winnerCardToCh;
    LinearLayout looserCardToCh;
    TextView changingCardsMsg;
    TextView changingCardsHumanMsg;
    TextView looserPlHas2JokersMsg;
    TextView winnerPlName;
    TextView looserPlName;

    FrameLayout endHandLayout;
    public TextView highScore;
    TextView myHighScore;
    Button passBtn;
    Button throwBtn;
    Button startGameBtn;
    Button startnewHandBtn;
    Button throwCard2ChangeBtn;
    Button changeBtn;
    /**
     * Zeroed in startGame and read by addViewToCenter; none of the methods here increments it.
     */
    int centerLayoutCountChld = 0;
    FrameLayout centerLayout;
    protected FrameLayout tavolo;
    protected RelativeLayout tavoloMltpl;
    /**
     * Both arrays are indexed by seat number, the same index used for lastWinnerIndex and
     * lastLooserIndex.
     */
    TextView[] playerNamesTxtV;
    TextView[] player_cardsText;
    TextView gameOverLabel;
    /**
     * Hidden when an exchange starts or the jokers message ends; it may be null, so each use is
     * checked.
     */
    TextView actPassText = null;
    TextView passText0;
    TextView passText1;
    TextView passText2;
    int thrownCardRotation;
    int thrownCardLevel;

    SharedPreferences preferences;

    protected int[] displayDim = new int[2];
    protected double screenInches;
    protected int resolutionDensity;
    protected float timeGained;

    protected float totTimeGained;
    /**
     * Set by startTurnTimeScore and never cleared, so updateTurnTimeScore measures from the latest
     * start call.
     */
    private Calendar startTurnCal;
    private Calendar endTurnCal;
    /**
     * Rows of the previous winner and loser, chosen in changeCardsFirstLast and read by the
     * delayed exchange runnables.
     */
    protected LinearLayout winnerLayout = null;
    protected LinearLayout looserLayout = null;
    /**
     * Card lookup by image tag, used while dragging to reorder; every tag in the human's row must
     * be a key, or the reorder fails.
     */
    LinkedHashMap<String, Card> myCards;

    /**
     * Adds the view last; once centerLayoutCountChld is 5 or more, it drops the oldest child at
     * index 0 so that the newest views remain. This method reads the counter but never changes it.
     */
    protected void addViewToCenter(View view) {
        log.debug("[addViewToCenter] INIT");
        try {
            centerLayout.addView(view);
            if (centerLayoutCountChld >= 5) {
                //Remove the first element/itemView
                View nView = centerLayout.getChildAt(0);
                nView.setVisibility(View.GONE);

                centerLayout.removeView(nView);
            }
        } finally {
            log.debug("[addViewToCenter] END");
        }
    }

    /**
     * Creates an empty ImageView that carries only the tag; checkAndChangeCards uses it to carry a
     * card's identity forward after its slot has been overwritten.
     */
    private ImageView cloneImgView(ImageView view) {
        ImageView newView = new ImageView(activity);
        newView.setTag(view.getTag());
        return newView;
    }

    protected boolean smallThrown = false;
    protected boolean extraSmallThrown = false;

    protected List<String> allCardsThrown;

    /**
     * Installs three listeners on one card view: a click to raise or lower the card and check the
     * throw, a touch to start a drag in reorder mode, and a drag listener to reorder on drop.
     * Calling it again replaces the earlier listeners.
     */
    protected void attachViewAnimations(View view) {
        log.debug("[attachViewAnimations] INIT");
        try {
            view.setOnClickListener(null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View mView) {
                    log.debug("[view.onClick] EXECUTE "
                        + "canChangeCards: " + canChangeCards
                        + " activePlayerIndex != myIndex: " + (activePlayerIndex != myIndex)
                        + " humanSwapingCard: " + humanSwapingCard);

                    // In reorder mode a tap is handled by the touch listener instead.
                    if (canChangeCards) {
                        return;
                    }

                    // Human clicks count only on the human's own turn or while the exchange pick
                    // is running.
                    if (humanSwapingCard || activePlayerIndex == myIndex) {
                        selectedView = mView;
                    } else {
                        return;
                    }

                    //A raised card goes back down, any other card is raised
                    int offset = cardsClickAnimPosition.get(selectedView.getId()) != null
                        && cardsClickAnimPosition.get(selectedView.getId()) != 0 ? 0 : -20;
                    // Worked cycle: the first tap finds no entry and stores -20 (raised); the
                    // second tap finds -20 and stores 0 (lowered).
                    cardsClickAnimPosition.put(selectedView.getId(), offset);

                    if (animatedViews == null) {
                        animatedViews = new ArrayList<>();
                    }
                    // Lowering a card during the exchange pick clears the whole selection: the
                    // list is emptied, this card's entry removed, every other entry set to 0 and
                    // the give button hidden.
                    if (offset == 0) {
                        selectedView.clearAnimation();
                        animatedViews.remove(selectedView);
                        if (humanSwapingCard) {
                            animatedViews.clear();
                            cardsClickAnimPosition.remove(selectedView.getId());
                            if (!cardsClickAnimPosition.isEmpty()) {
                                for (Map.Entry<Integer, Integer> entry : cardsClickAnimPosition.entrySet()) {
                                    entry.setValue(offset);
                                }
                            }
                            throwCard2ChangeBtn.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        // During the exchange pick only one card may be raised: cards raised
                        // earlier are dropped back and marked 0 before this one goes up.
                        if (humanSwapingCard
                            && animatedViews.size() > 0) {
                            for (View view : animatedViews) {
                                view.clearAnimation();
                                cardsClickAnimPosition.put(view.getId(), 0);
                            }
                            animatedViews.clear();
                        }

                        animatedViews.add(selectedView);

                        // setFillAfter keeps the card shifted up 20 px after the 250 ms animation
                        // ends.
                        TranslateAnimation transAnim = new TranslateAnimation(0,
                            0, 0, offset);
                        transAnim.setDuration(250);
                        transAnim.setFillAfter(true);

                        selectedView.startAnimation(transAnim);
                    }
                    // Outside the exchange, checkThrow runs after every raise or lower in normal
                    // play, but not while the exchange is pending.
                    if (humanSwapingCard) {
                        if (Utilities.getCardNFromName(String.valueOf(selectedView.getTag()), false) <= 10) {
                            throwCard2ChangeBtn.setVisibility(View.VISIBLE);
                        } else {
                            throwCard2ChangeBtn.setVisibility(View.GONE);
                        }
                    } else if (!swapingCards) {
                        checkThrow();
                    }
                }
            });

            // On finger down in reorder mode, raised cards are first animated back to 0 (only on
            // the human's turn, when cards can be raised), click offsets are forgotten, and a
            // system drag starts with the view itself as local state; the card hides while its
            // shadow moves. Returning true consumes the press, and any later event in reorder mode
            // shows the view again.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (canChangeCards) {
                            if (activePlayerIndex == myIndex) {
                                if (animatedViews != null && !animatedViews.isEmpty()) {
                                    for (int i = 0; i < animatedViews.size(); i++) {
                                        resetAnimation(animatedViews.get(i), 0);
                                    }
                                    animatedViews.clear();
                                }
                            }

                            if (cardsClickAnimPosition != null && !cardsClickAnimPosition.isEmpty()) {
                                cardsClickAnimPosition.clear();
                            }

                            selectedView = null;
                            // Creates a new DragShadowBuilder.
                            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
                            // Starts the view dragging, passing the dragged view as local state
                            view.startDrag(ClipData.newPlainText("", ""), dragShadowBuilder, view, 0);
                            // Sets the view visibility to invisible.
                            view.setVisibility(View.INVISIBLE);
                            return true;
                        }

                    } else {

                        if (canChangeCards) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    return false;
                }
            });

            // Every card view is also a drop target. The flag below belongs to each listener, so
            // each card tracks only whether the drag is currently over itself.
            view.setOnDragListener(new View.OnDragListener() {
                //True while the dragged view is over this view
                boolean containsDragable = false;

                @Override
                public boolean onDrag(View myView, android.view.DragEvent event) {
                    View dragView = null;
                    try {
                        int action = event.getAction();
                        dragView = (View) event.getLocalState();
                        log.debug("[onDrag] onDrag init with view id: " + myView.getId() + " and dragView id: " + dragView.getId());
                        switch (action) {
                            case DragEvent.ACTION_DRAG_ENTERED:
                                containsDragable = true;
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                containsDragable = false;
                                break;
                            // Because this listener returns true for every event, a drop on any
                            // card counts as handled; the dragged card is shown again here when
                            // getResult is false, as for a release outside every card view.
                            case DragEvent.ACTION_DRAG_ENDED:
                                if (dropEventNotHandled(event)) {
                                    dragView.setVisibility(View.VISIBLE);
                                }
                                break;
                            case DragEvent.ACTION_DROP:
                                // Only a card that the drag entered reorders the row; cards the
                                // drag never entered ignore the drop.
                                if (containsDragable) {
                                    checkAndChangeCards(myView, dragView);
                                    dragView.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                    } catch (Throwable e) {
                        if (dragView != null && dropEventNotHandled(event)) {
                            dragView.setVisibility(View.VISIBLE);
                        }
                        log.warn("[onDrag] ", e);
                    }
                    return true;
                }

                private boolean dropEventNotHandled(android.view.DragEvent dragEvent) {
                    return !dragEvent.getResult();
                }
            });
        } finally {
            log.debug("[attachViewAnimations] END");
        }
    }

    protected void resetAnimation(View view, int offset) {
        log.debug("[resetAnimation] INIT");
        if (view.getAnimation() != null) {
            view.clearAnimation();
        }
        TranslateAnimation transAnim = new TranslateAnimation(0,
            0, 0, offset);
        transAnim.setDuration(250);
        transAnim.setFillAfter(true);

        view.startAnimation(transAnim);
        log.debug("[resetAnimation] END");
    }


    /**
     * Moves the dragged card to the target slot and shifts the cards between them one place toward
     * the dragged card's old slot, by rewriting images and tags rather than moving views. Example:
     * in A B C D, dragging D onto B puts D in slot 1 and carries B, puts B in slot 2 and carries
     * C, then puts C in slot 3, giving A D B C.
     */
    private void checkAndChangeCards(View v, View dragView) throws Exception {

        try {
            if (dragView.getId() != v.getId()) {
                LinearLayout layout = (LinearLayout) v.getParent();
                int viewIndex = layout.indexOfChild(v);
                int dragViewIndex = layout.indexOfChild(dragView);
                log.debug("[checkAndChangeCards] view index:" + viewIndex
                    + " and  dragViewIndex: " + dragViewIndex);

                // The walk runs left to right when the target lies before the dragged card, and
                // right to left otherwise; both directions end on the dragged card's old slot.
                boolean othersRight = viewIndex < dragViewIndex ? true : false;
                log.debug("[checkAndChangeCards] othersRight: " + othersRight);

                //Shifts the images one place towards the dragged card's old position
                while (othersRight ? viewIndex <= dragViewIndex : viewIndex >= dragViewIndex) {
                    View actView = layout.getChildAt(viewIndex);
                    Object actTag = actView.getTag();
                    Object dragTag = dragView.getTag();
                    Card actualC = myCards.get(actTag);
                    Card dragC = myCards.get(dragTag);
                    log.debug("[checkAndChangeCards] dragC:" + dragC);
                    log.debug("[checkAndChangeCards] actualC:" + actualC);
                    log.debug("[checkAndChangeCards] actView img:" + actualC.getCardImg()
                        + " and  dragView img: " + dragC.getCardImg());

                    View nDView = cloneImgView((ImageView) actView);

                    int resId = Utilities.getDrawable(activity.getApplicationContext(), dragC.getCardImg());

                    //Img
                    ((ImageView) actView).setImageResource(resId);
                    actView.setTag(dragTag);

                    viewIndex = othersRight ? viewIndex + 1 : viewIndex - 1;
                    dragView = nDView;
                }
                // mediator.handleMove receives the drop target after all slots have been
                // rewritten.
                mediator.handleMove(v);
            }
        } catch (Throwable e) {
            log.error("[checkAndChangeCards] ", e);
            throw new Exception();
        }
    }

    /**
     * Only stores the host activity and the client; the views, handler and preferences are set up
     * later by start and init.
     */
    public GamePlay(Activity activity, GoogleApiClient mGoogleApiClient) {
        this.activity = activity;
        this.mGoogleApiClient = mGoogleApiClient;
    }

    /**
     * Matches on player id, whereas amITheLooserSP matches on name. Both compare with seat myIndex
     * of game, so game must be set; amITheWinner and amITheWinnerSP run the same tests.
     */
    protected boolean amITheLooser(Player player) {
        log.debug("[amITheLooser] INIT");
        boolean result = false;
        try {
            result = player.getPlayerId().equals(game.getPlayers()[myIndex].getPlayerId());
        } finally {
            log.debug("[amITheLooser] END with result: " + result);
        }
        return result;
    }

    protected boolean amITheLooserSP(Player player) {
        log.debug("[amITheLooserSP] INIT");
        boolean result = false;
        try {
            result = player.getName().equals(game.getPlayers()[myIndex].getName());
        } finally {
            log.debug("[amITheLooserSP] END with result: " + result);
        }
        return result;
    }

    /**
     * Groups players into point bands: 11–20 (multiplayer only), 21–30, 31–40, 41–50 and 51 or
     * more. A player below 11, or with 11–20 in single player, joins no band.
     */
    protected boolean someoneWins() {
        log.debug("[someoneWins] INIT");
        boolean result = false;
        try {
            Map<Integer, List<Integer>> pointsScalesMap = new HashMap<Integer, List<Integer>>();
            for (int i = 0; i < game.getPlayers().length; i++) {
                Player player = game.getPlayers()[i];
                if (isMultiPlayer && player.getPoints() >= 11 && player.getPoints() < 21) {
                    List<Integer> points = pointsScalesMap.get(11);

                    if (points == null) {
                        points = new ArrayList<>();
                        pointsScalesMap.put(11, points);
                    }
                    points.add(player.getPoints());
                } else if (player.getPoints() >= 21
                    && player.getPoints() < 31) {
                    List<Integer> points = pointsScalesMap.get(21);

                    if (points == null) {
                        points = new ArrayList<>();
                        pointsScalesMap.put(21, points);
                    }
                    points.add(player.getPoints());
                } else if (player.getPoints() >= 31
                    && player.getPoints() < 41) {
                    List<Integer> points = pointsScalesMap.get(31);

                    if (points == null) {
                        points = new ArrayList<>();
                        pointsScalesMap.put(31, points);
                    }
                    points.add(player.getPoints());
                } else if (player.getPoints() >= 41
                    && player.getPoints() < 51) {
                    List<Integer> points = pointsScalesMap.get(41);

                    if (points == null) {
                        points = new ArrayList<>();
                        pointsScalesMap.put(41, points);
                    }
                    points.add(player.getPoints());
                } else if (player.getPoints() >= 51) {
                    List<Integer> points = pointsScalesMap.get(51);

                    if (points == null) {
                        points = new ArrayList<>();
                        pointsScalesMap.put(51, points);
                    }
                    points.add(player.getPoints());
                }
            }
            //Someone wins when reaching 51 or being the only one in a points scale
            result = pointsScalesMap.get(51) != null
                || pointsScalesMap.get(41) != null
                && pointsScalesMap.get(41).size() == 1
                || pointsScalesMap.get(31) != null
                && pointsScalesMap.get(31).size() == 1
                || pointsScalesMap.get(21) != null
                && pointsScalesMap.get(21).size() == 1
                || isMultiPlayer && pointsScalesMap.get(11) != null
                && pointsScalesMap.get(11).size() == 1;

            // The && terms bind before the || terms: with scores 25, 18, 9 and 4, the lone 25 in
            // the 21 band gives true, while 25 and 27 together do not unless another band has a
            // lone player or someone has 51. Each true result in single player adds one step to
            // the beginner achievement.
            if (result && !isMultiPlayer) {
                Utilities.incrementAchievement(activity, mGoogleApiClient, R.string.achievement_beginner, 1);
            }
        } finally {
            log.debug("[someoneWins] " + "END with result: " + result);
        }
        return result;
    }

    /**
     * Sorts the given array in place with PlayersPointsComparator; a null or empty array is left
     * alone.
     */
    protected void orderPlayersByPoints(Player[] playersToOrder) {
        log.debug("[orderPlayersByPoints] INIT");
        try {
            if (playersToOrder == null
                || playersToOrder.length == 0) {
                return;
            }
            Arrays.sort(playersToOrder, new PlayersPointsComparator());
        } finally {
            log.debug("[orderPlayersByPoints] END");
        }
    }

    protected boolean amITheWinnerSP(Player player) {
        log.debug("[amITheWinnerSP] INIT");
        boolean result = false;
        try {
            result = player.getName().equals(game.getPlayers()[myIndex].getName());
        } finally {
            log.debug("[amITheWinnerSP] END with result: " + result);
        }
        return result;
    }

    protected boolean amITheWinner(Player player) {
        log.debug("[amITheWinner] INIT");
        boolean result = false;
        try {
            result = player.getPlayerId().equals(game.getPlayers()[myIndex].getPlayerId());
        } finally {
            log.debug("[amITheWinner] END with result: " + result);
        }
        return result;
    }

    /**
     * INVISIBLE keeps the button's space, so the row does not shift while doPassHand runs.
     */
    public void passHand(View btnView) {
        log.debug("[passHand] INIT");
        try {
            passBtn.setVisibility(View.INVISIBLE);
            doPassHand(btnView);
        } finally {
            log.debug("[passHand] END");
        }
    }

    /**
     * Toggles reorder mode. Entering it hides pass and throw and tags each one that was visible
     * with WAS_VISIBLE. Leaving it shows again only the tagged buttons and clears the tag, so a
     * button that was hidden before reorder mode stays hidden.
     */
    public void changeCards(View b) {
        log.debug("[changeCards] " + "INIT");
        try {
            if (!canChangeCards) {
                if (bottomLayout != null) {
                    bottomLayout.setBackground(activity.getResources().getDrawable(R.drawable.border));
                }
                changeBtn.setActivated(true);
                changeBtn.setText(R.string.btn_play_text);
                if (passBtn.getVisibility() == View.VISIBLE) {
                    passBtn.setTag("WAS_VISIBLE");
                    passBtn.setVisibility(View.INVISIBLE);
                }

                if (throwBtn.getVisibility() == View.VISIBLE) {
                    throwBtn.setTag("WAS_VISIBLE");
                    throwBtn.setVisibility(View.GONE);
                }

                canChangeCards = true;
            } else {
                changeBtn.setActivated(false);
                changeBtn.setText(R.string.btn_change_cards_text);
                if (bottomLayout != null) {
                    bottomLayout.setBackground(null);
                }

                if (passBtn.getTag() != null && "WAS_VISIBLE".equals(passBtn.getTag())) {
                    passBtn.setTag("");
                    passBtn.setVisibility(View.VISIBLE);
                }

                if (throwBtn.getTag() != null && "WAS_VISIBLE".equals(throwBtn.getTag())) {
                    throwBtn.setTag("");
                    throwBtn.setVisibility(View.VISIBLE);
                }

                canChangeCards = false;
            }
        } finally {
            log.debug("[changeCards] END");
        }
    }

    protected abstract void doPassHand(View btnView);

    /**
     * Throw button handler. The button hides at once; only when checkThrow accepts the selection
     * does the pass button hide, the turn-time bonus get added, the throw happen and nextPlayer
     * get posted 800 ms later. After a rejected selection, throwBtn stays hidden.
     */
    public void throwCard(View b) {
        log.debug("[throwCard] INIT");
        try {
            throwBtn.setVisibility(View.GONE);

            if (checkThrow()) {
                passBtn.setVisibility(View.INVISIBLE);
                updateTurnTimeScore();
                doThrowCard();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextPlayer();
                    }

                }, TIME_ELAPSE);
            }
        } finally {
            log.debug("[throwCard] END");
        }
    }

    protected abstract boolean checkThrow();

    protected abstract void doThrowCard();

    protected abstract void nextPlayer();

    /**
     * Builds the list of card names that the selection is compared with and passes it, with the
     * selected views, to the active player's hand. The first matching case wins: first hand with
     * no reference; seat 0 opening a turn, checked against its own selection's tags; a NEW_TURN
     * marker on top of the center; a new turn or four-card selection; and otherwise the last
     * group.
     */
    public boolean checkIfICanThrow(final List<View> cardsViewToThrow, FrameLayout centerLayout, final int playerIndex,
                                    final Player activePlayer, final boolean newTurn, boolean isFirstHand) {
        log.debug("[checkIfICanThrow] INIT with newTurn: " + newTurn + " isFirstHand: " + isFirstHand);
        try {
            if (isFirstHand) {
                return activePlayer.getHand().checkHumanCardsToThrow(cardsViewToThrow, null, isFirstHand);
            }

            if (playerIndex == 0 && newTurn) {
                List<String> cardNames = new ArrayList<>();
                for (View view : cardsViewToThrow) {
                    cardNames.add(String.valueOf(view.getTag()));
                }
                return activePlayer.getHand().checkHumanCardsToThrow(cardsViewToThrow, cardNames, newTurn);
            }

            // On an empty center, getChildAt returns null for index -1, so every later branch
            // sends an empty reference list.
            View lastThrown = centerLayout.getChildAt(centerLayout.getChildCount() - 1);
            // The marker view is removed, and its own tag, NEW_TURN_TAG, is the only name passed,
            // with newTurn forced to true.
            if (lastThrown != null && NEW_TURN_TAG.equals(lastThrown.getTag())) {
                centerLayout.removeView(lastThrown);
                List<String> cardNames = new ArrayList<>();
                cardNames.add(String.valueOf(lastThrown.getTag()));
                return activePlayer.getHand().checkHumanCardsToThrow(cardsViewToThrow, cardNames, true);
            }

            List<String> cardNames = new ArrayList<>();
            // A four-card selection is compared with the whole last group even in the middle of a
            // turn.
            if (newTurn || cardsViewToThrow.size() == 4) {
                if (lastThrown != null) {
                    if (lastThrown instanceof LinearLayout) {
                        for (int i = 0; i < ((LinearLayout) lastThrown).getChildCount(); i++) {
                            cardNames.add(String.valueOf(((LinearLayout) lastThrown).getChildAt(i).getTag()));
                        }
                    } else {
                        cardNames.add(String.valueOf(lastThrown.getTag()));
                    }
                }
                return activePlayer.getHand().checkHumanCardsToThrow(cardsViewToThrow, cardNames, newTurn);
            }

            if (lastThrown != null) {
                if (lastThrown instanceof LinearLayout) {
                    for (int i = 0; i < ((LinearLayout) lastThrown).getChildCount(); i++) {
                        cardNames.add(String.valueOf(((LinearLayout) lastThrown).getChildAt(i).getTag()));
                    }
                } else if (activePlayer.getHand().getCardByCardName(String.valueOf(lastThrown.getTag())) != null) {
                    cardNames.add(String.valueOf(lastThrown.getTag()));
                }
            }
            return activePlayer.getHand().checkHumanCardsToThrow(cardsViewToThrow, cardNames, newTurn);
        } finally {
            log.debug("[checkIfICanThrow] END");
        }
    }

    /**
     * If the newest center view is a group, removes its inner cards until only the first and last
     * remain: a b c d e becomes a c d e, then a c e, then a e. A single card view is left as it
     * is.
     */
    protected void shrinkListThrownCards() {
        View toBeShrinked = centerLayout.getChildAt(centerLayout.getChildCount() - 1);
        log.debug("lastThrownView--------: " + toBeShrinked);
        if (toBeShrinked instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) toBeShrinked).getChildCount(); i++) {
                if (((LinearLayout) toBeShrinked).getChildCount() > 2) {
                    ((LinearLayout) toBeShrinked).removeViewAt(1);
                }
                if ((((LinearLayout) toBeShrinked).getChildCount() - 2) > 1) {
                    ((LinearLayout) toBeShrinked).removeViewAt(((LinearLayout) toBeShrinked).getChildCount() - 2);
                }
            }
        }
    }

    /**
     * Reset to -1 whenever a new game begins.
     */
    int lastThrownIndex = -1;

    /**
     * Returns fixed {width, height} values for a card view on very short displays when first is
     * false: 47×72 when displayDim[1] is 240 or less, and 53×78 when it is 350 or less; otherwise
     * {-1, -1}. It sets the matching small flag even when first is true.
     */
    protected int[] getFullDimensionOffset(boolean first) {
        int[] dim = new int[] {-1, -1};
        int offsetDiv = 0;
        if (displayDim[1] <= 240) {
            if (!first) {
                offsetDiv = 47;
                dim[0] = offsetDiv;
                dim[1] = offsetDiv+25;
            }
            extraSmallThrown = true;
        } else if (displayDim[1] <= 350) {
            if (!first) {
                offsetDiv = 53;
                dim[0] = offsetDiv;
                dim[1] = offsetDiv+25;
            }
            smallThrown = true;
        }

        log.debug("dimensionOffset: " + dim);
        return dim;
    }

    /**
     * Returns an extra offset of 8 px when displayDim[1] is 240 or less, or 4 px when it is 350 or
     * less, only when first is false, and 0 otherwise; like the method above, it sets the small
     * flags as a side effect.
     */
    protected int getDimensionOffset(boolean first) {
        int offsetDiv = 0;
        if (displayDim[1] <= 240) {
            if (!first) {
                offsetDiv = 8;
            }
            extraSmallThrown = true;
        } else if (displayDim[1] <= 350) {
            if (!first) {
                offsetDiv = 4;
            }
            smallThrown = true;
        }
        log.debug("dimensionOffset: " + offsetDiv);
        return offsetDiv;
    }

    /**
     * Give button handler for a human winner: it takes the first raised card and moves it into
     * winnerCardToCh, removing it from the row and the hand and updating the count, then posts the
     * swap 3000 ms later. A card whose number is above 10 is refused, and the selection is left as
     * it is.
     */
    public void changeCardWithLast(View v) {
        log.debug("[changeCardWithLast] INIT");
        try {
            if (animatedViews != null && !animatedViews.isEmpty()) {
                View view = animatedViews.get(0);

                if (Utilities.getCardNFromName(String.valueOf(view.getTag()), true) > 10) {
                    return;
                }

                if (winnerLayout != null) {
                    throwCard2ChangeBtn.setVisibility(View.GONE);
                    humanSwapingCard = false;

                    //Remove the card from the winner position
                    winnerLayout.removeView(view);


                    // Removing the card from winnerPlayer as well keeps the hand and the shown
                    // count in step with the row.
                    winnerPlayer.removeCard(String.valueOf(view.getTag()));
                    player_cardsText[lastWinnerIndex]
                        .setText("(" + winnerPlayer.getHand().getCardsM().size() + ")");

                    ImageView nView = new ImageView(activity);
                    nView.setTag(view.getTag());

                    int resId = Utilities.getDrawable(activity.getApplicationContext(),
                        String.valueOf(view.getTag()));
                    nView.setImageResource(resId);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    // smallThrown is tested first, so when both small flags are set the card gets
                    // 47×71; otherwise the fitted size from postInit applies, which requires
                    // relativeCardDim to be set.
                    if (smallThrown) {
                        params2.width = 47;
                        params2.height = 71;
                    } else if (extraSmallThrown) {
                        params2.width = 43;
                        params2.height = 67;
                    } else {
                        params2.width = relativeCardDim[0];
                        params2.height = relativeCardDim[1];
                    }

                    nView.setLayoutParams(params2);
                    winnerCardToCh.addView(nView);
                    animatedViews.clear();
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doChangeCardsFirstLast(winnerLayout, looserLayout,
                            winnerCardToCh, looserCardToCh);
                    }

                }, CHANGE_CARDS_TIME_FASTER_ELAPSE);
            }
        } finally {
            log.debug("[changeCardWithLast] END");
        }
    }

    /**
     * Starts the card exchange between the previous winner and loser. It shows the exchange panel
     * and puts each seat's gift in its slot, with the gift chosen here for a computer winner. Then
     * it schedules the swap after 3000 ms, or, for a human winner, waits for changeCardWithLast.
     * Both lastWinnerIndex and lastLooserIndex must be in the range 0–3.
     */
    protected void changeCardsFirstLast() {
        log.debug("[changeCardsFirstLast] INIT");
        try {
            if (actPassText != null) {
                actPassText.setVisibility(View.INVISIBLE);
            }

            winnerPlayer = game.getPlayers()[lastWinnerIndex];
            looserPlayer = game.getPlayers()[lastLooserIndex];
            winnerPlName.setText(winnerPlayer.getName());
            looserPlName.setText(looserPlayer.getName());

            winnerLayout = null;
            looserLayout = null;

            // Seat to row: 0 left, 1 top, 2 right, 3 bottom; any other index leaves the layout
            // null and skips that side's gift.
            switch (lastWinnerIndex) {
                case 0:
                    winnerLayout = leftLayout;
                    break;
                case 1:
                    winnerLayout = topLayout;
                    break;
                case 2:
                    winnerLayout = rightLayout;
                    break;
                case 3:
                    winnerLayout = bottomLayout;
                    break;
            }

            switch (lastLooserIndex) {
                case 0:
                    looserLayout = leftLayout;
                    break;
                case 1:
                    looserLayout = topLayout;
                    break;
                case 2:
                    looserLayout = rightLayout;
                    break;
                case 3:
                    looserLayout = bottomLayout;
                    break;
            }

            // changeCardsLayout must have no parent before this add; clearCenterLayout at the end
            // of the exchange detaches it again.
            centerLayout.addView(changeCardsLayout);
            looserPlHas2JokersMsg.setVisibility(View.GONE);
            changeCardsPlCards.setVisibility(View.VISIBLE);
            changeCardsLayout.setVisibility(View.VISIBLE);

            if (winnerLayout != null
                && lastWinnerIndex != myIndex) {
                changingCardsHumanMsg.setVisibility(View.GONE);
                changingCardsMsg.setVisibility(View.VISIBLE);
                View nextCard = null;

                //Gives the first card up to 10 that is not part of a scale or quad, else the first card
                if (difficultyLevel > 1)  {
                    // The scan ends at the first card above 10. If no card qualified before it, or
                    // difficulty is 1 or lower, the row's first card is given instead.
                    for (int i = 0; i < winnerLayout.getChildCount(); i++) {
                        nextCard = winnerLayout.getChildAt(i);

                        if (10 < Utilities.getCardNFromName(String.valueOf(nextCard.getTag()), false)) {
                            nextCard = null;
                            break;
                        }
                        if (!winnerPlayer.getHand().scaleOrQuadContainCardName(String.valueOf(nextCard.getTag()))) {
                            break;
                        }
                        nextCard = null;
                    }
                }

                if (nextCard == null) {
                    nextCard = winnerLayout.getChildAt(0);
                }

                winnerLayout.removeView(nextCard);

                winnerPlayer.removeCard(String.valueOf(nextCard.getTag()));
                player_cardsText[lastWinnerIndex]
                    .setText("(" + winnerPlayer.getHand().getCardsM().size() + ")");

                ImageView nView = new ImageView(activity);
                nView.setTag(nextCard.getTag());

                int resId = Utilities.getDrawable(activity.getApplicationContext(),
                    String.valueOf(nextCard.getTag()));
                nView.setImageResource(resId);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                if (smallThrown) {
                    params2.width = 47;
                    params2.height = 71;
                } else if (extraSmallThrown) {
                    params2.width = 43;
                    params2.height = 67;
                } else {
                    params2.width = relativeCardDim[0];
                    params2.height = relativeCardDim[1];
                }

                nView.setLayoutParams(params2);
                winnerCardToCh.addView(nView);
            } else if (lastWinnerIndex == myIndex) {
                changingCardsMsg.setVisibility(View.GONE);
                changingCardsHumanMsg.setVisibility(View.VISIBLE);
            }

            if (looserLayout != null) {
                View card2Remove = null;
                // A human loser gives the first card of the row; the second card's left margin is
                // set to 0 so that it sits flush as the new first card.
                if (looserPlayer.isHuman()) {
                    card2Remove = looserLayout.getChildAt(0);
                    View card2Move = looserLayout.getChildAt(1);
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) card2Move.getLayoutParams();
                    params2.leftMargin = 0;
                    card2Move.setLayoutParams(params2);
                    looserLayout.removeView(card2Remove);
                } else {
                    // A computer loser gives its last card view. The view before it takes the
                    // removed view's layout params and the back image for its seat: the vertical
                    // back on top seat 1 and the horizontal back on side seats 0 and 2. On small
                    // displays it also gets fixed sizes from getFullDimensionOffset.
                    card2Remove = looserLayout.getChildAt(looserLayout.getChildCount() - 1);

                    View card2Move = looserLayout.getChildAt(looserLayout.getChildCount() - 2);
                    LinearLayout.LayoutParams params2;
                    switch (lastLooserIndex) {
                        case 1:
                            ((ImageView) card2Move).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),
                                Card.getBlueBackVertImg()));
                            params2 = (LinearLayout.LayoutParams) card2Remove.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] fullOffset = getFullDimensionOffset(false);
                                params2.width = fullOffset[0];
                                params2.height = fullOffset[1];
                                params2.gravity = Gravity.CENTER_VERTICAL;
                            }
                            card2Move.setLayoutParams(params2);
                            break;
                        case 0:
                        case 2:
                            ((ImageView) card2Move).setImageResource(Utilities.getDrawable(activity.getApplicationContext(),
                                Card.getBlueBackHorisImg()));
                            params2 = (LinearLayout.LayoutParams) card2Remove.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] fullOffset = getFullDimensionOffset(false);
                                params2.width = fullOffset[1];
                                params2.height = fullOffset[0];
                                params2.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            card2Move.setLayoutParams(params2);
                            break;
                    }
                    looserLayout.removeView(card2Remove);
                }

                // The gift's tag identifies the card: it is removed from the hand by that name and
                // shown with its face image in looserCardToCh.
                looserPlayer.removeCard(String.valueOf(card2Remove.getTag()));
                player_cardsText[lastLooserIndex].setText("(" + looserPlayer.getHand().getCardsM().size() + ")");

                ImageView nView = new ImageView(activity);
                nView.setTag(card2Remove.getTag());

                int resId = Utilities.getDrawable(activity.getApplicationContext(),
                    String.valueOf(card2Remove.getTag()));
                nView.setImageResource(resId);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                if (smallThrown) {
                    params2.width = 47;
                    params2.height = 71;
                } else if (extraSmallThrown) {
                    params2.width = 43;
                    params2.height = 67;
                } else {
                    params2.width = relativeCardDim[0];
                    params2.height = relativeCardDim[1];
                }
                nView.setLayoutParams(params2);

                looserCardToCh.addView(nView);

            }

            // A computer winner has already placed its gift, so the swap is scheduled now; a human
            // winner must pick one first.
            if (lastWinnerIndex != myIndex) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doChangeCardsFirstLast(winnerLayout, looserLayout,
                            winnerCardToCh, looserCardToCh);
                    }

                }, CHANGE_CARDS_TIME_FASTER_ELAPSE);
            } else {
                prepareHuman4ChangeCard();
            }
        } finally {
            log.debug("[changeCardsFirstLast] END");
        }
    }

    /**
     * Swaps the single card view between the two slots so that each slot shows the card its seat
     * will receive, then completes the exchange after 4000 ms. Each slot is expected to hold one
     * view at index 0.
     */
    protected void doChangeCardsFirstLast(final LinearLayout winnerL, final LinearLayout looserL,
                                          final LinearLayout winnerImgCnt, final LinearLayout looserImgCnt) {
        log.debug("[doChangeCardsFirstLast] INIT");
        try {
            View winChild = winnerImgCnt.getChildAt(0);
            View looChild = looserImgCnt.getChildAt(0);

            winnerImgCnt.removeAllViews();
            looserImgCnt.removeAllViews();

            winnerImgCnt.addView(looChild);
            looserImgCnt.addView(winChild);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postChangeCardsFirstLast(winnerL, looserL,
                        winnerImgCnt, looserImgCnt);
                }
            }, CHANGE_CARDS_TIME_ELAPSE);
        } finally {
            log.debug("[doChangeCardsFirstLast] END");
        }
    }

    /**
     * After the swap, each slot holds the card its own seat receives: the winner gets the card now
     * in winnerImgCnt and the loser the one in looserImgCnt. Both hands are re-sorted, computer
     * hands reorganized, both rows cleared and rebuilt by setLayoutCards, the exchange flags
     * lowered and the next turn started.
     */
    protected void postChangeCardsFirstLast(LinearLayout winnerL, LinearLayout looserL,
                                            LinearLayout winnerImgCnt, LinearLayout looserImgCnt) {
        log.debug("[postChangeCardsFirstLast] INIT");
        try {
            View winChild = winnerImgCnt.getChildAt(0);
            View looChild = looserImgCnt.getChildAt(0);

            Card toHand = new Card(String.valueOf(winChild.getTag()));
            log.debug("[postChangeCardsFirstLast] winnerPlayer: " + winnerPlayer);
            log.debug("[postChangeCardsFirstLast] winnerView: " + winChild);
            log.debug("[postChangeCardsFirstLast] card: " + toHand);

            // The new Card is built from the view's tag; sorting afterwards puts it in place
            // before the row is redrawn.
            winnerPlayer.putCard2Map(toHand);

            LinkedHashMap<String, Card> cardsOrdered = game.sortPlayerCards(winnerPlayer);
            winnerPlayer.getHand().setCardsM(cardsOrdered);

            if (lastWinnerIndex != myIndex) {
                winnerPlayer.organizeCards();
            }

            toHand = new Card(String.valueOf(looChild.getTag()));
            looserPlayer.putCard2Map(toHand);
            game.sortPlayerCards(looserPlayer);
            cardsOrdered = game.sortPlayerCards(looserPlayer);
            looserPlayer.getHand().setCardsM(cardsOrdered);

            if (lastLooserIndex != myIndex) {
                looserPlayer.organizeCards();
            }

            player_cardsText[lastWinnerIndex]
                .setText("(" + winnerPlayer.getHand().getCardsM().size() + ")");

            player_cardsText[lastLooserIndex]
                .setText("(" + looserPlayer.getHand().getCardsM().size() + ")");

            winnerImgCnt.removeAllViews();
            looserImgCnt.removeAllViews();

            winnerL.removeAllViews();
            looserL.removeAllViews();

            setLayoutCards(winnerL, winnerPlayer, lastWinnerIndex, new int[]{0, 0});
            setLayoutCards(looserL, looserPlayer, lastLooserIndex, new int[]{0, 0});

            swapingCards = false;
            humanSwapingCard = false;

            // Clearing the center also detaches changeCardsLayout so that the next exchange can
            // add it again.
            clearCenterLayout();
            playNext(first2StartIndex > -1 ? first2StartIndex : starterIndex);
        } finally {
            log.debug("[postChangeCardsFirstLast] END");
        }
    }

    /**
     * Makes the human the active seat and switches card clicks to single-selection exchange mode.
     * Nothing is scheduled here, so the exchange waits until changeCardWithLast is pressed.
     */
    protected void prepareHuman4ChangeCard() {
        log.debug("[prepareHuman4ChangeCard] INIT");
        try {
            humanSwapingCard = true;

            activePlayerIndex = myIndex;
            setActiveLayoutToPlay(myIndex);
        } finally {
            log.debug("[prepareHuman4ChangeCard] END");
        }
    }

    /**
     * Play resumes 4 s later; the swap flags are cleared only then, so no card can be thrown while
     * the message shows.
     */
    protected void showMsgLooserHas2Jokers() {
        log.debug("[showMsgLooserHas2Jokers] INIT");
        try {
            // Reuses the same changeCardsLayout as changeCardsFirstLast, showing only the jokers
            // message and hiding the card slots and both exchange texts.
            centerLayout.addView(changeCardsLayout);
            changeCardsPlCards.setVisibility(View.GONE);
            changingCardsMsg.setVisibility(View.GONE);
            changingCardsHumanMsg.setVisibility(View.GONE);
            looserPlHas2JokersMsg.setVisibility(View.VISIBLE);
            changeCardsLayout.setVisibility(View.VISIBLE);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actPassText != null) {
                        actPassText.setVisibility(View.INVISIBLE);
                    }
                    swapingCards = false;
                    humanSwapingCard = false;
                    clearCenterLayout();
                    playNext(first2StartIndex > -1 ? first2StartIndex : starterIndex);
                }
            }, CHANGE_CARDS_TIME_ELAPSE);
        } finally {
            log.debug("[showMsgLooserHas2Jokers] END");
        }
    }

    /**
     * Besides the thrown cards, this also removes changeCardsLayout, which lets it be added again
     * later.
     */
    protected void clearCenterLayout() {
        log.debug("[clearCenterLayout] INIT");
        try {
            centerLayout.removeAllViews();
        } finally {
            log.debug("[clearCenterLayout] END");
        }
    }

    private void removeFirstThrown() {
        log.debug("[removeFirstThrown] INIT");
        try {
            if (centerLayoutCountChld >= 12) {
                //Remove the first element/itemView
                View nView = centerLayout.getChildAt(0);
                nView.setVisibility(View.GONE);

                centerLayout.removeView(nView);
            }
        } finally {
            log.debug("[removeFirstThrown] END");
        }
    }

    protected abstract void setLayoutCards(LinearLayout player_layout, Player player, int playerIndex, int[] oldPosition);
    protected abstract void specificStartPlaying();

    /**
     * Adds the hand reward for this device's player. Finishing positions 0, 1 and 2 earn 3, 2 and
     * 1 points for each card still held by all players, and any other position earns 0; single
     * player triples the result. Example: second place with 20 cards left gives 2*20 = 40, or 120
     * in single player.
     */
    protected void updateTotScore(int winnerPosition) {
        log.debug("[updateTotScore] " + "INIT with position: " + (winnerPosition+1));
        try {
            // removeTime runs before the checks, so the multiplayer time charge applies even when
            // an early return skips the score.
            removeTime();
            if (game.getPlayers() == null || game.getPlayers().length == 0) {
                log.debug("[updateTotScore] players null or empty");
                return;
            }
            if (game.getPlayers()[myIndex] == null) {
                log.debug("[updateTotScore] me is null");
                return;
            }

            int i = 0;
            switch (winnerPosition) {
                case 0:
                    i = 3;
                    break;
                case 1:
                    i = 2;
                    break;
                case 2:
                    i = 1;
                    break;
            }

            int dimDeck = 0;
            // Counts the cards still in every player's hand; a hand whose map is null adds 0.
            for (Player player : game.getPlayers()) {
                dimDeck += player.getHand().getCardsM() != null ? player.getHand().getCardsM().size() : 0;
            }
            int actualScore = i * dimDeck;
            if (this instanceof SinglePlayerGamePlay) {
                actualScore = actualScore * 3;
            }

            log.debug("[updateTotScore] Actual score: " + actualScore);
            totScore += actualScore;
            totScoreUpdated = true;
        } finally {
            log.debug("[updateTotScore] " + "END with totScore: " + totScore);
        }
    }

    /**
     * Charges TIME_MULTIPLAYER_SUSTRACT through mBillUtil when the host is the multiplayer
     * activity and mBillUtil exists; otherwise nothing happens.
     */
    protected void removeTime() {
        log.debug("[removeTime] " + "INIT");
        if (activity instanceof MultiplRealTimeActivity) {
            if (((MultiplRealTimeActivity)activity).mBillUtil != null) {
                ((MultiplRealTimeActivity)activity).mBillUtil.removeTimeAmount(TIME_MULTIPLAYER_SUSTRACT);
            }
        }
    }

    /**
     * Marks the start of a turn for the time bonus computed in updateTurnTimeScore.
     */
    protected void startTurnTimeScore() {
        startTurnCal = Calendar.getInstance();
        log.debug("[startTurnCal] " + "startTurnCal: " + startTurnCal.getTime());
    }

    /**
     * Adds 30 minus the whole seconds since startTurnTimeScore, but only when the result is
     * positive: a throw after 12 s adds 18, and a throw after 30 s or more adds nothing. Without a
     * prior start call, no bonus is given.
     */
    protected void updateTurnTimeScore() {
        endTurnCal = Calendar.getInstance();
        if (startTurnCal != null
            && endTurnCal != null) {
            log.debug("[updateTurnTimeScore] " + "endTurnCal: " + endTurnCal.getTime());
            //Seconds spent on the turn
            long timeDiff = (endTurnCal.getTimeInMillis() - startTurnCal.getTimeInMillis()) /1000;
            final int timeInt = 30;
            int timeScore = timeInt - Math.round(timeDiff);

            log.debug("[updateTurnTimeScore] " + "timeScore: " + timeScore);
            if (timeScore > 0) {
                totScore += timeScore;
                log.debug("[updateTurnTimeScore] " + "totScore: " + totScore);
            }
        }
    }
}
