package com.brilenia.murlan.game;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {

    private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);

    private Button quitGameBtnMltp;
    protected ImageView pointsProfileImage0;
    protected ImageView pointsProfileImage1;
    protected ImageView pointsProfileImage2;
    protected ImageView pointsProfileImage3;

    private String mMyId;

    private TextView newGameLabel ;

    TextView actPassText = null;
    /**
     * Set while cards are being thrown automatically; throwCard ignores user throws while it is
     * true.
     */
    boolean throwingauto = false;

    /**
     * Player index to finishing rank for the hand being scored; see setScore.
     */
    private Map<Integer, Integer> turnIndexScores = new HashMap<Integer, Integer>();

    /**
     * Moves one card that a player gives up during the exchange after a hand: it leaves the
     * player's layout and is queued in the winner's or looser's exchange row. The card to move
     * comes from prepareAutoCards2Throw through animatedViews, so that list is emptied first; if
     * nothing was picked the method returns without touching the layouts.
     */
    private void swapCardAuto(String playerCard, final int playerIndex) {

        log.debug("[swapCardAuto] INIT with playerCard: " + playerCard + " playerIndex: " + playerIndex);
        try {

            if (animatedViews != null) {
                animatedViews.clear();
            }
            prepareAutoCards2Throw(playerCard, playerIndex);

            if (animatedViews == null || animatedViews.isEmpty()) {
                return;
            }

            // now get these animatedViews and swap them from old places to another
            winnerLayout = determineActualLayout(lastWinnerIndex);
            looserLayout = determineActualLayout(lastLooserIndex);

            // The layout position decides orientation: positions 0 and 2 hold horizontal card
            // backs, position 1 holds vertical ones.
            int layoutIndex = determineLayoutIndex(playerIndex);

            if (playerIndex == lastWinnerIndex) { // winner
                log.debug("[swapCardAuto] " + "Winner player's card");

                // there should be only one animatedView
                final View playerCardV = animatedViews.get(0);
                int basicCardIndex = winnerLayout.indexOfChild(playerCardV);
                changingCardsHumanMsg.setVisibility(View.GONE);
                changingCardsMsg.setVisibility(View.VISIBLE);
                // When the given card is the last child, the child before it becomes the new last
                // one. It is turned into a card back and takes the removed card's layout params,
                // so the end of the row keeps the same look.
                if (basicCardIndex == winnerLayout.getChildCount() - 1) {
                    View aimg = winnerLayout.getChildAt(basicCardIndex - 1);

                    switch (layoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) aimg).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));

                            LinearLayout.LayoutParams rdaP0 = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                // In horizontal rows index 1 of the returned dimensions is the
                                // width and index 0 the height; the vertical case below swaps
                                // them.
                                int[] imgDim = getFoolDimensionOffset(false);
                                rdaP0.width = imgDim[1];
                                rdaP0.height = imgDim[0];
                                rdaP0.gravity = Gravity.CENTER_HORIZONTAL;
                            }

                            aimg.setLayoutParams(rdaP0);
                            break;
                        case 1:
                            ((ImageView) aimg).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));

                            LinearLayout.LayoutParams rdaP1 = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFoolDimensionOffset(false);
                                rdaP1.width = imgDim[0];
                                rdaP1.height = imgDim[1];
                                rdaP1.gravity = Gravity.CENTER_VERTICAL;
                            }

                            aimg.setLayoutParams(rdaP1);
                            break;
                    }
                }
                winnerLayout.removeView(playerCardV);
                game.getPlayers()[playerIndex].removeCard(String.valueOf(playerCardV.getTag()));
                player_cardsText[layoutIndex].setText("(" + winnerPlayer.getHand().getCardsM().size() + ")");

                ImageView imgP = new ImageView(activity);
                imgP.setTag(playerCardV.getTag());
                int drI = Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(playerCardV.getTag()));
                imgP.setImageResource(drI);
                LinearLayout.LayoutParams rdaP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The exchange row uses fixed pixel sizes for the small and extra-small thrown
                // modes, otherwise the relative card size.
                if (smallThrown) {
                    rdaP.width = 47;
                    rdaP.height = 71;
                } else if (extraSmallThrown) {
                    rdaP.width = 43;
                    rdaP.height = 67;
                } else {
                    rdaP.width = relativeCardDim[0];
                    rdaP.height = relativeCardDim[1];
                }

                imgP.setLayoutParams(rdaP);
                winnerCardToCh.addView(imgP);

                // The swap runs only once both the winner's and the looser's cards are queued.
                // Either branch may queue the second card, so both check and schedule it, 4
                // seconds later.
                if (winnerCardToCh.getChildCount() > 0 && looserCardToCh.getChildCount() > 0) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
                        }
                    }, 4000);
                }

                // If the local player is the winner, the message to wait on others is swapped for
                // the one asking the local player to choose a card to give.
                if (lastWinnerIndex == myIndex) {
                    log.debug("[swapCardAuto] " + "I'm the winner. Preparing to change my card");
                    changingCardsMsg.setVisibility(View.GONE);
                    changingCardsHumanMsg.setVisibility(View.VISIBLE);
                    prepareHuman4ChangeCard();
                }

            } else if (playerIndex == lastLooserIndex) { // looser
                log.debug("[swapCardAuto] " + "Looser player's card");

                // there should be only one animatedView
                final View playerCardV = animatedViews.get(0);

                int basicCardIndex = looserLayout.indexOfChild(playerCardV);

                // Here the card back is rebuilt only for a human looser's layout.
                if (basicCardIndex == looserLayout.getChildCount() - 1 && game.getPlayers()[playerIndex].isHuman()) {
                    View aimg = looserLayout.getChildAt(basicCardIndex - 1);

                    switch (layoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) aimg).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));

                            LinearLayout.LayoutParams rdaP0 = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFoolDimensionOffset(false);
                                rdaP0.width = imgDim[1];
                                rdaP0.height = imgDim[0];
                                rdaP0.gravity = Gravity.CENTER_HORIZONTAL;
                            }

                            aimg.setLayoutParams(rdaP0);
                            break;
                        case 1:
                            ((ImageView) aimg).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));

                            LinearLayout.LayoutParams rdaP1 = (LinearLayout.LayoutParams) playerCardV.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] imgDim = getFoolDimensionOffset(false);
                                rdaP1.width = imgDim[0];
                                rdaP1.height = imgDim[1];
                                rdaP1.gravity = Gravity.CENTER_VERTICAL;
                            }

                            aimg.setLayoutParams(rdaP1);
                            break;
                    }
                }
                looserLayout.removeView(playerCardV);
                game.getPlayers()[playerIndex].removeCard(String.valueOf(playerCardV.getTag()));
                player_cardsText[layoutIndex].setText("(" + looserPlayer.getHand().getCardsM().size() + ")");

                ImageView imgP = new ImageView(activity);
                imgP.setTag(playerCardV.getTag());
                int drI = Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(playerCardV.getTag()));
                imgP.setImageResource(drI);
                LinearLayout.LayoutParams rdaP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (smallThrown) {
                    rdaP.width = 47;
                    rdaP.height = 71;
                } else if (extraSmallThrown) {
                    rdaP.width = 43;
                    rdaP.height = 67;
                } else {
                    rdaP.width = relativeCardDim[0];
                    rdaP.height = relativeCardDim[1];
                }

                imgP.setLayoutParams(rdaP);
                looserCardToCh.addView(imgP);

                if (winnerCardToCh.getChildCount() > 0 && looserCardToCh.getChildCount() > 0) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doChangeCardsFirstLast(winnerLayout, looserLayout, winnerCardToCh, looserCardToCh);
                        }
                    }, 4000);
                }

                if (lastWinnerIndex == myIndex) {
                    log.debug("[swapCardAuto] " + "I'm the winner. Preparing to change my card");
                    changingCardsMsg.setVisibility(View.GONE);
                    changingCardsHumanMsg.setVisibility(View.VISIBLE);
                    prepareHuman4ChangeCard();
                }
            }
        } finally {
            log.debug("[swapCardAuto] " + "END");
        }
    }

    @Override
    protected void showMsgLooserHas2Jokers() {
        log.debug("[showMsgLooserHas2Jokers] " + "INIT");

        try {
            centerLayout.addView(changeCardsLayout);

            changeCardsPlCards.setVisibility(View.GONE);
            changingCardsMsg.setVisibility(View.GONE);
            changingCardsHumanMsg.setVisibility(View.GONE);
            looserPlHas2JokersMsg.setVisibility(View.VISIBLE);

            changeCardsLayout.setVisibility(View.VISIBLE);
            swapingCards = false;
            humanSwapingCard = false;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // actPassText may never have been set, so it is checked before it is hidden.
                    if (actPassText != null) {
                        actPassText.setVisibility(View.INVISIBLE);
                    }
                    clearCenterLayout();

                    // first2StartIndex takes priority when it is set (above -1); otherwise play
                    // resumes with starterIndex.
                    int whoContinue = first2StartIndex > -1 ? first2StartIndex : starterIndex;

                    playNext(whoContinue);
                }
            }, 4000);

        } finally {
            log.debug("[showMsgLooserHas2Jokers] " + "END");
        }
    }

    private void setScore() {
        log.debug("[setScore] INIT with turnIndexScores: " + turnIndexScores);

        try {
            int[] pArray = new int[4];
            // turnIndexScores maps a player index to a finishing rank, 3 being first and 0 last,
            // so each entry drops the player into the slot for that rank. For example {2=3, 0=2,
            // 3=1, 1=0} gives the order [2, 0, 3, 1]. Ranks outside 0..3 are ignored, and a slot
            // nobody fills stays 0, which is player index 0.
            for (Map.Entry<Integer, Integer> entry : turnIndexScores.entrySet()) {
                int index = entry.getValue();
                switch (index) {
                    case 3:
                        pArray[0] = entry.getKey();
                        break;
                    case 2:
                        pArray[1] = entry.getKey();
                        break;
                    case 1:
                        pArray[2] = entry.getKey();
                        break;
                    case 0:
                        pArray[3] = entry.getKey();
                        break;
                }
            }
            turnWinnersIndexes.clear();
            for (int ii = 0; ii < 4; ii++) {
                turnWinnersIndexes.add(pArray[ii]);
            }

            log.debug("[setScore] Game over. setting points and new game. Players position: " + turnWinnersIndexes);

            // The first finisher becomes the next winner and the last the next looser;
            // swapCardAuto relies on both indexes to pick the layouts for the card exchange.
            lastWinnerIndex = turnWinnersIndexes.get(0);
            lastLooserIndex = turnWinnersIndexes.get(turnWinnersIndexes.size() - 1);

            if (endHandLayout != null) {

                log.debug("[setScore] " + "endHandLayout is not null");

                changeBtn.setVisibility(View.INVISIBLE);
                passBtn.setVisibility(View.INVISIBLE);
                playerNamesTxtV[3].setVisibility(View.INVISIBLE);
                player_cardsText[3].setVisibility(View.INVISIBLE);
                ((LinearLayout) playerNamesTxtV[3].getParent()).setBackground(null);

                centerLayout.removeAllViews();
                log.debug("[setScore] " + "centerLayoutAll adding endHandLayout");

                centerLayout.addView(endHandLayout);

                Player p1 = game.getPlayers()[turnWinnersIndexes.get(0)];
                Player p2 = game.getPlayers()[turnWinnersIndexes.get(1)];
                Player p3 = game.getPlayers()[turnWinnersIndexes.get(2)];
                Player p4 = game.getPlayers()[turnWinnersIndexes.get(3)];

                // Points for this hand follow the finishing order: 3, 2, 1 and 0.
                p1.setPoints(p1.getPoints() + 3);
                p2.setPoints(p2.getPoints() + 2);
                p3.setPoints(p3.getPoints() + 1);
                p4.setPoints(p4.getPoints() + 0);

                if (super.someoneWins()) {
                    sendPointsToLeaderboard();

                    myHighScore.setText(String.valueOf(totScore));
                    isNewGame = true;

                    pointsTitle.setVisibility(View.GONE);
                    gameOverLabel.setVisibility(View.VISIBLE);
                    quitGameBtnMltp.setVisibility(View.VISIBLE);
                    newGameLabel.setVisibility(View.VISIBLE);
                    startnewHandBtn.setText(activity.getString(R.string.btn_start_new_game_text));

                    // orderPlayersByPoints gets this copy of the array, so any reordering it does
                    // leaves game.getPlayers() in its own order.
                    Player[] players = new Player[4];
                    for (int iii = 0; iii < 4; iii++) {
                        players[iii] = game.getPlayers()[iii];
                    }

                    super.orderPlayersByPoints(players);

                    Utilities.incrementAchievement(activity, mGoogleApiClient, R.string.achievement_regular_player, 1);

                    if (super.amITheWinner(players[0])) {

                        // The game king achievement needs the local player to top the whole game,
                        // to have been first in every earlier hand (alwaysFirst) and to have won
                        // this hand as well.
                        if (alwaysFirst) {
                            if (super.amITheWinner(p1)) {
                                Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_game_king);
                            }
                        }

                        ((MultiplRealTimeActivity) activity).mBillUtil.restoreWinnerTime();
                    }

                    for (int ii = 0; ii < 4; ii++) {
                        Player player = players[ii];
                        switch (ii) {
                            case 0:
                                setProfileImageFromUri(player, pointsProfileImage0);
                                player_name_points0.setText(player.getName());
                                totPoints0.setText(String.valueOf(player.getPoints()));

                                // The rows are sorted by total points, so each row's points for
                                // this hand are found by matching the player's name against this
                                // hand's finishing order.
                                if (player.getName().equals(p1.getName())) {
                                    points0.setText(String.valueOf(3));
                                } else if (player.getName().equals(p2.getName())) {
                                    points0.setText(String.valueOf(2));
                                } else if (player.getName().equals(p3.getName())) {
                                    points0.setText(String.valueOf(1));
                                } else if (player.getName().equals(p4.getName())) {
                                    points0.setText(String.valueOf(0));
                                }

                                break;
                            case 1:
                                setProfileImageFromUri(player, pointsProfileImage1);
                                player_name_points1.setText(player.getName());
                                totPoints1.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points1.setText(String.valueOf(3));
                                } else if (player.getName().equals(p2.getName())) {
                                    points1.setText(String.valueOf(2));
                                } else if (player.getName().equals(p3.getName())) {
                                    points1.setText(String.valueOf(1));
                                } else if (player.getName().equals(p4.getName())) {
                                    points1.setText(String.valueOf(0));
                                }
                            case 2:
                                setProfileImageFromUri(player, pointsProfileImage2);
                                player_name_points2.setText(player.getName());
                                totPoints2.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points2.setText(String.valueOf(3));
                                } else if (player.getName().equals(p2.getName())) {
                                    points2.setText(String.valueOf(2));
                                } else if (player.getName().equals(p3.getName())) {
                                    points2.setText(String.valueOf(1));
                                } else if (player.getName().equals(p4.getName())) {
                                    points2.setText(String.valueOf(0));
                                }

                                break;
                            case 3:
                                setProfileImageFromUri(player, pointsProfileImage3);
                                player_name_points3.setText(player.getName());
                                totPoints3.setText(String.valueOf(player.getPoints()));

                                if (player.getName().equals(p1.getName())) {
                                    points3.setText(String.valueOf(3));
                                } else if (player.getName().equals(p2.getName())) {
                                    points3.setText(String.valueOf(2));
                                } else if (player.getName().equals(p3.getName())) {
                                    points3.setText(String.valueOf(1));
                                } else if (player.getName().equals(p4.getName())) {
                                    points3.setText(String.valueOf(0));
                                }

                                break;
                        }
                    }

                } else {
                    // When no one has won the game yet, the rows show this hand's finishing order
                    // directly, so the points per row are fixed at 3, 2, 1 and 0.
                    myHighScore.setText(String.valueOf(totScore));
                    points0.setText(String.valueOf(3));
                    points1.setText(String.valueOf(2));
                    points2.setText(String.valueOf(1));
                    points3.setText(String.valueOf(0));

                    setProfileImageFromUri(p1, pointsProfileImage0);
                    player_name_points0.setText(p1.getName());
                    totPoints0.setText(String.valueOf(p1.getPoints()));

                    setProfileImageFromUri(p2, pointsProfileImage1);
                    player_name_points1.setText(p2.getName());
                    totPoints1.setText(String.valueOf(p2.getPoints()));

                    setProfileImageFromUri(p3, pointsProfileImage2);
                    player_name_points2.setText(p3.getName());
                    totPoints2.setText(String.valueOf(p3.getPoints()));

                    setProfileImageFromUri(p4, pointsProfileImage3);
                    player_name_points3.setText(p4.getName());
                    totPoints3.setText(String.valueOf(p4.getPoints()));

                    // One hand that the local player does not win is enough to lose the chance of
                    // the game king achievement.
                    if (!super.amITheWinner(p1)) {
                        alwaysFirst = false;
                    }
                }
                endHandLayout.setVisibility(View.VISIBLE);

            }
        } finally {
            log.debug("[setScore] " + "END");
        }
    }

    @Override
    public void throwCard(final View cView) {

        log.debug("[throwCard] " + "INIT");
        try {
            // While cards are being thrown automatically, a throw from the user is ignored and no
            // turn change is scheduled.
            if (throwingauto) {
                log.debug("[throwCard] throwingauto: " + throwingauto + " returning here.");
                return;
            }
            passBtn.setVisibility(View.INVISIBLE);
            throwBtnVisibilityGone();

            if (checkThrow()) {

                // The tags of the selected cards are read before doThrowCard runs, and they make
                // up the list sent to the other players.
                List<String> pCards = new ArrayList<>();
                for (View v : animatedViews) {
                    pCards.add(String.valueOf(v.getTag()));
                }

                // The turn time score is updated before the throw is carried out.
                super.updateTurnTimeScore();

                doThrowCard();

                // The move goes to the other players as message type "T" with the local index, the
                // local id and the card list in List.toString form.
                sendRealiableMsgToPlayers("T", myIndex, mMyId, pCards.toString(), null);
            }
            // The turn moves on 800 ms later even when checkThrow rejects the throw.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug("[throwCard] calling nextPlayer");
                    nextPlayer();
                }
            }, 800L);

        } finally {
            log.debug("[throwCard] " + "END");
        }
    }
}
