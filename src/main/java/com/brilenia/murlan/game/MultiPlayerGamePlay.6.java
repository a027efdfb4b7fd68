package com.brilenia.murlan.game;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Game play where the other seats' moves arrive as queued messages and are replayed on the board.
 * Seats 0–3 are drawn relative to myIndex.
 */
public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {
    private static final LocalLog log;
    private String mMyId;

    static {
        log = new LocalLog(MultiPlayerGamePlay.class);
    }

    /**
     * FIFO of raw operation messages, consumed only by the dequeueOpCron poller.
     */
    private LinkedList<String> operationsQueue = new LinkedList<String>();
    /**
     * While true, the poller leaves queued operations in place.
     */
    boolean doingSwapCards = false;
    protected boolean wasLastThrownList = false;
    /**
     * new Handler() binds to the Looper of the constructing thread. That thread needs a Looper,
     * and because the posted work touches views it has to be the UI thread.
     */
    public Handler handlerdCron = new Handler(); // handler dequeue cron object
    // this is the runnable object dequueueCron, it's generally a runnable to be executed
    // this runnable will check the operationsQueue to execute operations if any
    public Runnable dequeueCronRunnable = null;
    public Handler handlerdQueue = new Handler(); // handler dequeue caller object
    TextView actPassText = null;
    boolean throwingauto = false;

    /**
     * Throws the selected cards of the active player to the center
     */
    @Override
    protected void doThrowCard() {
        log.debug("[doThrowCard] " + "INIT");

        try {

            // Any throw clears both start markers.
            if (first2StartIndex > -1) {
                first2StartIndex = -1;
            }

            if (starterIndex > -1) {
                starterIndex = -1;
            }

            LinearLayout mainNewListCrds = null;
            int[] cardHW = {0, 0};
            if (animatedViews.size() > 1) {
                // initialize list of cards
                mainNewListCrds = new LinearLayout(activity);
                FrameLayout.LayoutParams mainListCardsParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainListCardsParam.gravity = Gravity.CENTER;
                mainNewListCrds.setLayoutParams(mainListCardsParam);

                // sorts cards depending the side the player is seated
                game.getPlayers()[activePlayerIndex].getHand().sortViewList(animatedViews);
            }

            LinearLayout actPrvntCrdLayout = null;
            // The loop runs backwards, so the list container receives the cards in reverse of the
            // sorted order. The parent is taken from the first view processed, so all selected
            // views must sit in the same hand row.
            for (int i = (animatedViews.size() - 1); i >= 0; i--) {
                View actView = animatedViews.get(i);
                log.debug("[doThrowCard] actView: " + actView);
                if (actPrvntCrdLayout == null) {
                    actPrvntCrdLayout = (LinearLayout) actView.getParent();
                }
                log.debug("[doThrowCard] actView parent: " + actPrvntCrdLayout);

                int actIndexViewChild = actPrvntCrdLayout.indexOfChild(actView);
                int chldCount = actPrvntCrdLayout.getChildCount();
                int actLayoutIndex = determineLayoutIndex(null);
                // Row 3 is the local player's bottom row. When its first card leaves, the new
                // first card loses its left margin so the row still starts flush.
                if (actLayoutIndex == 3 && actIndexViewChild == 0 && chldCount > 1) { // case where the actCard is no more the first
                    View secondCard = actPrvntCrdLayout.getChildAt(1);
                    LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) secondCard.getLayoutParams();
                    lps.leftMargin = 0;
                    secondCard.setLayoutParams(lps);
                } else if (actLayoutIndex != 3 && actIndexViewChild == (chldCount - 1)  && chldCount > 1) { // Case where the actCard is the last one
                    View lastCard = actPrvntCrdLayout.getChildAt(chldCount - 2);
                    switch (actLayoutIndex) {
                        case 0:
                        case 2:
                            ((ImageView) lastCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackHorisImg()));
                            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] hw = getFoolDimensionOffset(false);
                                lps.width = hw[1];
                                lps.height = hw[0];
                                lps.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            lastCard.setLayoutParams(lps);
                            break;
                        case 1:
                            ((ImageView) lastCard).setImageResource(Utilities.getDrawable(activity.getApplicationContext(), Card.getBlueBackVertImg()));
                            lps = (LinearLayout.LayoutParams) actView.getLayoutParams();
                            if (smallThrown || extraSmallThrown) {
                                int[] hw = getFoolDimensionOffset(false);
                                lps.width = hw[0] - 4;
                                lps.height = hw[1] - 4;
                                lps.gravity = Gravity.CENTER_VERTICAL;
                            }
                            lastCard.setLayoutParams(lps);
                            break;
                    }
                }

                // Update the active player's hand
                game.getPlayers()[activePlayerIndex].removeCard(String.valueOf(actView.getTag()));

                // updates the card number on the players layouts
                player_cardsText[actLayoutIndex].setText("(" + game.getPlayers()[activePlayerIndex].getHand().getCardsM().size() + ")");

                actPrvntCrdLayout.removeView(actView);

                ImageView advViewImg = null;
                // Own cards get a fresh ImageView with the same tag. Opponents' views are reused
                // and turned face up by the next line.
                if (activePlayerIndex == myIndex) {
                    advViewImg = new ImageView(activity);
                    advViewImg.setTag(actView.getTag());
                } else {
                    advViewImg = (ImageView) actView;
                }

                advViewImg.setImageResource(Utilities.getDrawable(activity.getApplicationContext(), String.valueOf(actView.getTag())));

                if (mainNewListCrds == null) {
                    FrameLayout.LayoutParams crdFrmLinLayParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A single card is centered in the center frame and scaled from the drawable's
                    // intrinsic size by relativeBackDimPercent, unless a reduced size overrides it
                    // below.
                    crdFrmLinLayParams2.height = Math.round(super.getRelDimensionFromPercent(advViewImg.getDrawable().getIntrinsicHeight(), relativeBackDimPercent));
                    crdFrmLinLayParams2.width = Math.round(super.getRelDimensionFromPercent(advViewImg.getDrawable().getIntrinsicWidth(), relativeBackDimPercent));
                    crdFrmLinLayParams2.gravity = Gravity.CENTER;
                    crdFrmLinLayParams2.leftMargin = 0;

                    // Reduced thrown sizes are fixed pixels: 61x86 when small, 47x72 when extra
                    // small. Small wins when both flags are set.
                    if (smallThrown) {
                        crdFrmLinLayParams2.width = 61;
                        crdFrmLinLayParams2.height = 86;
                    } else if (extraSmallThrown) {
                        crdFrmLinLayParams2.width = 47;
                        crdFrmLinLayParams2.height = 72;
                    }

                    advViewImg.setLayoutParams(crdFrmLinLayParams2);
                    advViewImg.setRotation(thrownCardRotation);
                } else {
                    cardHW = prepareHPos(advViewImg, cardHW, false);

                    LinearLayout.LayoutParams linLayParams2 = (LinearLayout.LayoutParams) advViewImg.getLayoutParams();
                    linLayParams2.gravity = Gravity.CENTER;

                    if (smallThrown) {
                        linLayParams2.width = 61;
                        linLayParams2.height = 86;

                        // At reduced sizes each listed card sits 10 pixels further right than
                        // prepareHPos placed it.
                        linLayParams2.leftMargin += 10;
                    } else if (extraSmallThrown) {
                        linLayParams2.width = 47;
                        linLayParams2.height = 72;

                        linLayParams2.leftMargin += 10;
                    }

                    linLayParams2.topMargin = 0;

                    advViewImg.setLayoutParams(linLayParams2);
                    mainNewListCrds.addView(advViewImg);
                }

                // While the flag is true this runs for every card in the loop, not once per throw.
                // A multi-card throw sets the flag only after the loop.
                if (wasLastThrownList) {
                    super.shrinkListThrownCards();
                }

                if (mainNewListCrds == null) {
                    // add image to the text relative Layout
                    super.addViewToCenter(advViewImg);

                    // increase center layout children count
                    centerLayoutCountChld++;
                    wasLastThrownList = false;
                    lastThrownIndex = activePlayerIndex;
                }

                // Only single cards fan out, each one rotated 30 degrees more than the previous.
                if (animatedViews.size() == 1) {
                    thrownCardRotation += 30;
                }

                // incease the throwncard level
                thrownCardLevel++;
            }

            if (mainNewListCrds != null) {
                // add image to the text relative Layout
                super.addViewToCenter(mainNewListCrds);
                // increase center layout children count
                centerLayoutCountChld++;
                wasLastThrownList = true;
                lastThrownIndex = activePlayerIndex;
            }

            if (animatedViews != null && !animatedViews.isEmpty()) {
                // keep track of all thrown cards

                if (allCardsThrown == null) {
                    allCardsThrown = new ArrayList<String>();
                }

                List<String> actTurnCards = new ArrayList<String>();
                for (View actActView : animatedViews) {
                    actTurnCards.add(String.valueOf(actActView.getTag()));
                }

                // One entry per throw, such as "_[x, y]", with the tags in animatedViews order.
                String cardsEl = "_" + actTurnCards.toString();
                allCardsThrown.add(cardsEl);
            }

            animatedViews.clear();
            throwBtnVisibilityGone();

            // check if player has no more cards
            if (game.getPlayers()[activePlayerIndex].getHand().getCardsM() == null
                    || game.getPlayers()[activePlayerIndex].getHand().getCardsM().isEmpty()) {
                if (turnWinnersIndexes == null) {
                    turnWinnersIndexes = new ArrayList<Integer>();
                }

                // add this active player index to the winners indexes
                turnWinnersIndexes.add(activePlayerIndex);
            }
        } finally {
            log.debug("[doThrowCard] " + "END");
        }
    }

    /**
     * Maps a seat to its row relative to myIndex. The own seat is 3 (bottom), the next seat 0
     * (left), then 1 (top), then 2 (right), i.e. (seat - myIndex + 3) % 4. Example: myIndex 2 and
     * seat 0 give (0 - 2 + 3) % 4 = 1. A null pIndex means the active player, and any seat or
     * myIndex outside 0–3 gives -1.
     */
    protected int determineLayoutIndex(Integer pIndex) {
        int actLayoutIndex = -1;
        int paramIndex;
        if (pIndex == null) {
            paramIndex = this.activePlayerIndex;
        } else {
            paramIndex = pIndex;
        }

        switch (myIndex) {
            case 0:
                switch (paramIndex) {
                    case 0:
                        actLayoutIndex = 3;
                        break;
                    case 1:
                        actLayoutIndex = 0;
                        break;
                    case 2:
                        actLayoutIndex = 1;
                        break;
                    case 3:
                        actLayoutIndex = 2;
                        break;
                }
                break;
            case 1:
                switch (paramIndex) {
                    case 0:
                        actLayoutIndex = 2;
                        break;
                    case 1:
                        actLayoutIndex = 3;
                        break;
                    case 2:

                        actLayoutIndex = 0;
                        break;
                    case 3:
                        actLayoutIndex = 1;
                        break;
                }
                break;
            case 2:
                switch (paramIndex) {
                    case 0:
                        actLayoutIndex = 1;
                        break;
                    case 1:
                        actLayoutIndex = 2;
                        break;
                    case 2:
                        actLayoutIndex = 3;
                        break;
                    case 3:
                        actLayoutIndex = 0;
                        break;
                }
                break;
            case 3:
                switch (paramIndex) {
                    case 0:
                        actLayoutIndex = 0;
                        break;
                    case 1:
                        actLayoutIndex = 1;
                        break;
                    case 2:
                        actLayoutIndex = 2;
                        break;
                    case 3:
                        actLayoutIndex = 3;
                        break;
                }
                break;
        }
        return actLayoutIndex;
    }

    /**
     * Polls the operations queue every 300 ms and processes the first operation
     * unless a card swap is in progress
     */
    public void dequeueOpCron() {
        // One runnable is created lazily and reused. Each call posts it again, so calling this
        // while a post is still pending leaves two pollers running.
        if (dequeueCronRunnable == null) {
            dequeueCronRunnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable reposts itself only while the queue is empty or a swap is
                    // running, and then the operation stays queued. Once it takes an operation it
                    // stops, and dequeueOperations restarts it.
                    if (operationsQueue != null && !operationsQueue.isEmpty()) {
                        if (!doingSwapCards) {
                            dequeueOperations(operationsQueue.removeFirst());
                        } else {
                            dequeueOpCron();
                            return;
                        }
                    } else {
                        dequeueOpCron();
                        return;
                    }
                }
            };
        }
        handlerdCron.postDelayed(dequeueCronRunnable, 300);
    }

    /**
     * Processes an operation taken from the queue and
     * restarts the queue cron once it is handled
     */
    private void dequeueOperations(String operationEl) {
        log.debug("[dequeueOperations] INIT with operationEl: " + operationEl);
        // Every handled branch must end in dequeueOpCron, either directly or after its delayed
        // work, or the queue is no longer polled. This keeps one operation in flight at a time.
        try {
            // Removes the dequeueCron just to process the operation dequeued
            handlerdCron.removeCallbacksAndMessages(dequeueCronRunnable);

            if (operationEl == null || operationEl.isEmpty()) {
                dequeueOpCron();
                return;
            }

            // Header and fields are separated by '|', escaped because split takes a regular
            // expression. The forms read below are "T|cards|playerIndex", "P|playerIndex" and
            // "W|cards|playerIndex". A missing field or a non-numeric index throws.
            String[] operationParts = operationEl.split("\\|");

            // Build the parts
            final String operation = operationParts[0];

            if (operation.equals("T")) {
                log.debug("[dequeueOperations] operation OPERATION_THROWN_CARDS_HEADER: " + operation);
                // Thrown cards operation
                final String cardsToThrow = operationParts[1];
                final Integer playerIndex = Integer.valueOf(operationParts[2]);

                // The replay waits 800 ms, and throwAuto waits another 800 ms before nextPlayer
                // and restarting the poll. A queued throw therefore holds the queue for about 1.6
                // s plus the 300 ms poll.
                handlerdQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("[dequeueOperations] throw cards auto calling throwAuto");
                        // Set first because prepareAutoCards2Throw and doThrowCard both read
                        // activePlayerIndex.
                        activePlayerIndex = playerIndex; // define the active player index
                        // do the throwAuto
                        throwAuto(cardsToThrow, true);
                    }
                }, 800);
            } else if (operation.equals("P")) {
                log.debug("[dequeueOperations] operation OPERATION_PASS_MSG_HEADER: " + operation);
                // Pass operation
                Integer passIndex = Integer.valueOf(operationParts[1]);

                // just change the actual player index
                activePlayerIndex = passIndex;

                // handle immediately the case where a winner passes
                if (turnWinnersIndexes != null && turnWinnersIndexes.contains(passIndex)) {
                    log.debug("[dequeueOperations] pass hand calling doNextPlayerInQueue immediately");
                    doNextPlayerInQueue();
                    dequeueOpCron();
                } else {
                    // move to the next player after a delay
                    handlerdQueue.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[dequeueOperations] pass hand calling doNextPlayerInQueue");
                            doNextPlayerInQueue();
                            if (actPassText != null) {
                                actPassText.setVisibility(View.INVISIBLE);
                            }
                            dequeueOpCron();
                        }
                    }, 800);
                }
            } else if (operation.equals("W")) {
                log.debug("[dequeueOperations] operation SWAP_CARD_FIRST_LAST: " + operation);
                // Card swap operation
                final String playerCards = operationParts[1];
                final Integer playerIndex = Integer.valueOf(operationParts[2]);

                // process swap
                log.debug("[dequeueOperations] calling manage swap playerCard. " + playerCards);
                manageSwapOperation(playerCards, playerIndex);

                dequeueOpCron();
            }
        } finally {
            log.debug("[dequeueOperations] " + "END");
        }
    }

    /**
     * Throws the given cards for the active player and then moves to the next player
     */
    private void throwAuto(String cardsToThrow, boolean recallDequeue) {
        log.debug("[throwAuto] " + "INIT");
        try {
            // proceed to throw the cards for the active player
            prepareAutoCards2Throw(cardsToThrow, activePlayerIndex);
            doThrowCard();

            {
                log.debug("[doThrowAutoQueue] calling nextPlayer");
                if (recallDequeue) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[throwAuto] Calling nextPlayer");
                            nextPlayer();
                            dequeueOpCron();
                        }
                    }, 800);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("[throwAuto] Calling nextPlayer");
                            nextPlayer();
                        }
                    }, 800);
                }
            }

            // Set throwingauto to false
            throwingauto = false;
        } finally {
            log.debug("[throwAuto] " + "END");
        }
    }

    private void doNextPlayerInQueue() {
        log.debug("[doNextPlayerInQueue] " + "INIT");
        try {
            nextPlayer();
        } finally {
            log.debug("[doNextPlayerInQueue] " + "END");
        }
    }

    /**
     * After 800 ms, throws whatever checkThrow accepts and broadcasts it, then changes turn after
     * another 800 ms.
     */
    private void throwNoHumanAuto() {
        log.debug("[throwNoHumanAuto] " + "INIT");
        try {
            // Will launch the automatic thrown card after 800 ms
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check if anything has been choosen
                    // if yes, throw it and send the thrown operation
                    // if not, just move to the next player
                    if (checkThrow()) {
                        // doThrowCard clears animatedViews, so the tags must be copied first for
                        // the outgoing message.
                        List<String> actTurnCards = new ArrayList<String>();
                        for (View actActView : animatedViews) {
                            actTurnCards.add(String.valueOf(actActView.getTag()));
                        }

                        doThrowCard();
                        // The list's toString form, such as "[x, y]", is what getPlayerCardsList
                        // parses back on the receiving devices under the "T" header.
                        sendRealiableMsgToPlayers("T", activePlayerIndex, mMyId, actTurnCards.toString(), null);
                    }

                    log.debug("[throwNoHumanAuto] calling nextPlayer");
                    nextPlayerDelayed();
                }
            }, 800);
        } finally {
            log.debug("[throwNoHumanAuto] " + "END");
        }
    }

    private void nextPlayerDelayed() {
        log.debug("[nextPlayerDelayed] " + "INIT");
        try {
            // change turn after 800 ms
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug("[nextPlayerDelayed] calling nextPlayer");
                    nextPlayer();
                }
            }, 800);
        } finally {
            log.debug("[nextPlayerDelayed] " + "END");
        }
    }

    /**
     * Appends to animatedViews without clearing it, relying on doThrowCard to clear it after each
     * throw. Cards whose tag is not in the row are skipped silently.
     */
    private void prepareAutoCards2Throw(String cardsToThrowStr, int actPlindex) {
        log.debug("[prepareAutoCards2Throw] " + "INIT");
        try {
            // Retrieves the card list from cardsToThrow
            List<String> cardsList = getPlayerCardsList(cardsToThrowStr);

            if (cardsList == null || cardsList.isEmpty()) {
                return;
            }

            // Determines which layout to remvoe the card from
            LinearLayout actLinLayout = determineActualLayout(actPlindex);

            if (actLinLayout != null) {
                log.debug("[prepareAutoCards2Throw] cards to throw: " + cardsList);

                if (cardsList == null || cardsList.isEmpty()) {
                    log.debug("[prepareAutoCards2Throw] " + "none to throw");
                    return;
                }

                log.debug("[prepareAutoCards2Throw] " + "picking cards to throw");
                for (String card : cardsList) {
                    int actActChldrnCnt = actLinLayout.getChildCount();

                    for (int j = 0; j < actActChldrnCnt; j++) {
                        View currentCard = actLinLayout.getChildAt(j);
                        // Compared as strings, so a view's tag must print exactly like the card
                        // code in the message. Only the first matching view is taken.
                        if (String.valueOf(currentCard.getTag()).equals(card.toString())) {
                            if (animatedViews == null) {
                                animatedViews = new ArrayList<View>();
                            }

                            animatedViews.add(currentCard);
                            break;
                        }
                    }
                }
            }

        } finally {
            log.debug("[prepareAutoCards2Throw] " + "END");
        }
    }

    /**
     * Same seat mapping as determineLayoutIndex, but returning the row view: own seat bottom, next
     * left, then top, then right. Returns null for an index outside 0–3.
     */
    private LinearLayout determineActualLayout(int plIndex) {
        log.debug("[determineActualLayout] INIT with index: " + plIndex);
        LinearLayout actTurnLayout = null;
        try {
            switch (myIndex) {
                case 0:
                    if (plIndex == 0) { // The same
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 1:
                    if (plIndex == 1) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 2:
                    if (plIndex == 2) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 3) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
                case 3:
                    if (plIndex == 3) {
                        actTurnLayout = this.bottomLayout;
                    } else if (plIndex == 0) {
                        actTurnLayout = this.leftLayout;
                    } else if (plIndex == 1) {
                        actTurnLayout = this.topLayout;
                    } else if (plIndex == 2) {
                        actTurnLayout = this.rightLayout;
                    }
                    break;
            }
        } finally {
            log.debug("[determineActualLayout] " + "END with layout: " + ((actTurnLayout != null) ? actTurnLayout.getId() : null));
        }

        return actTurnLayout;
    }

    private List<String> getPlayerCardsList(String playerCards) {
        log.debug("[getPlayerCardsList] INIT with cards: " + playerCards);
        List<String> cardsList = null;
        try {
            // "[x, y]" becomes "x,y" and then the list [x, y]. Whitespace inside tags is removed
            // too. "[]" yields one empty entry rather than an empty list, and null input throws
            // here.
            String cardsStr = playerCards.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "");
            cardsList = new ArrayList<String>(Arrays.asList(cardsStr.split(",")));
        } finally {
            log.debug("[getPlayerCardsList] " + "END with: cardsList: " + cardsList);
        }
        return cardsList;
    }
}
