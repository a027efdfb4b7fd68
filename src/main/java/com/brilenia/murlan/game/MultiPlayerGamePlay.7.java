package com.brilenia.murlan.game;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.games.Games;
import com.brilenia.murlan.R;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.util.db.DBMultiplayerMessagesMng;
import com.brilenia.murlan.util.db.IDBRealTimeMltplMsgCallBack;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPlayerGamePlay extends GamePlay implements IDBRealTimeMltplMsgCallBack {

    private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
    String mRoomId = null;
    /**
     * Players
     */
    ArrayList<RoomPlayer> mParticipants = null;

    protected boolean isNewTurnNext = false;
    /**
     * The map persists across resets, so manager assignments outlive resetAllGame.
     */
    private Map<Integer, List<Integer>> autoPlayersManagersMap = new HashMap<Integer, List<Integer>>();
    boolean doingSwapCards = false;
    TextView actPassText = null;
    /**
     * Mantiene l'ultimo messaggio inviato ad un giocatore
     * Formato della map Map < ID GIOCATORE < ID MESSAGGIO, CORPO DEL MESSAGGIO > >
     */
    private Map<String, Map<String, String>> lastMessageSent = new HashMap<String, Map<String,String>>();
    /**
     * Reset to 0 by resetAllGame.
     */
    int playersCount = 0;
    private String mMyId;
    private Map<Integer,LinearLayout> indexedLayouts;
    Button throwBtnMltpl;

    // Lancia tutte le carte del giocatore indicato
    protected void throwAllCards(int playerIndex) {
        log.debug("[throwAllCards] " + "INIT");
        try {
            // This is set first because the deck layout and the layout index are looked up from
            // the active seat.
            activePlayerIndex = playerIndex;
            LinearLayout layoutDeck = indexedLayouts.get(activePlayerIndex);
            passBtn.setVisibility(View.INVISIBLE);
            changeBtn.setVisibility(View.INVISIBLE);
            int actLayInx = determineLayoutIndex(null);
            setActiveLayoutToPlay(actLayInx);
            if (animatedViews == null) {
                animatedViews = new ArrayList<View>();
            }
            // Ricavo le carte
            int childCount = layoutDeck.getChildCount();
            // Every card view of that seat's deck is queued, so the whole hand is thrown in one
            // go.
            for (int i = 0; i < childCount; i++) {
                View v = layoutDeck.getChildAt(i);
                animatedViews.add(v);
            }
            doThrowCard();

            // Set the timer to finish animations
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug("[throwAllCards] calling nextPlayer");
                    nextPlayer();
                }
            }, 800L);
        } finally {
            log.debug("[throwAllCards] " + "END");
        }
    }

    @Override
    protected boolean checkThrow() {
        log.debug("[checkThrow] " + "INIT");
        boolean result = false;
        try {
            log.debug("[checkThrow] animatedViews: " + animatedViews);
            log.debug("[checkThrow] activePlayerIndex: " + activePlayerIndex + " myIndex: " + myIndex);
            if (animatedViews != null && !animatedViews.isEmpty()) {
                // Mie carte
                if (activePlayerIndex == myIndex) {
                    boolean newTurn = false;
                    if (myIndex == lastThrownIndex ||
                            (turnWinnersIndexes != null && turnWinnersIndexes.size() == 3) ||
                            myIndex == starterIndex) {
                        newTurn = true;
                    }

                    log.debug("It's my " +
                            (newTurn ? "new " : "") + "turn " +
                            (first2StartIndex == myIndex ? "i'll throw cards that contains 3 of spades" : ""));

                    result = super.checkIfICanThrow(animatedViews, centerLayout, centerLayoutCountChld, game.getPlayers()[activePlayerIndex], newTurn, first2StartIndex == myIndex);

                    if (result) {
                        log.debug("[checkThrow] " + "throwBtn setting view VISIBLE");
                        throwBtnVisibilityVisible();
                    } else {
                        log.debug("[checkThrow] " + "throwBtn setting view GONE");
                        throwBtnVisibilityGone();
                    }
                } else {
                    log.debug("[checkThrow] " + "returning true myIndex isn't active");
                    // For other seats the check always passes and the throw button is left as it
                    // is.
                    result = true;
                }
            } else {
                log.debug("[checkThrow] " + "throwBtn setting view GONE when no animatedViews");
                throwBtnVisibilityGone();
            }
        } finally {
            log.debug("[checkThrow] END with result: " + result);
        }
        return result;
    }

    private void throwBtnVisibilityVisible() {
        log.debug("[throwBtnVisibilityVisible] " + "INIT");
        try {
            throwBtnMltpl.setVisibility(View.VISIBLE);
        } finally {
            log.debug("[throwBtnVisibilityVisible] " + "END");
        }
    }

    private void throwBtnVisibilityGone() {
        log.debug("[throwBtnVisibilityGone] " + "INIT");
        try {
            throwBtnMltpl.setVisibility(View.GONE);
        } finally {
            log.debug("[throwBtnVisibilityGone] " + "END");
        }
    }

    private void passHandAuto(View v) {
        log.debug("[passHandAuto] " + "INIT");
        try {
            if (turnWinnersIndexes != null &&
                    turnWinnersIndexes.contains(activePlayerIndex) &&
                    lastThrownIndex == activePlayerIndex) {
                // Seats are numbered 0 to 3, so the next seat wraps: seat 3 hands over to 0, seat
                // 1 to 2. A seat that already finished and threw last passes the lead to its
                // neighbour, and the next pass message carries the T field.
                lastThrownIndex = activePlayerIndex == 3 ? 0 : activePlayerIndex + 1;
                isNewTurnNext = true;
            }
            doPassHand(v);
        } finally {
            log.debug("[passHandAuto] " + "END");
        }
    }

    /**
     * Operazioni da effettuare quando il player passa la mano
     *
     * @param v view che ha avviato il passaggio, puo' essere null
     */
    @Override
    protected void doPassHand(View v) {
        log.debug("[doPassHand] " + "INIT");
        try {
            throwBtnVisibilityGone();
            // The pass label is shown only for other seats still in play. Layout indexes 0 to 2
            // select a label; any other index shows none.
            if (activePlayerIndex != myIndex &&
                    !(turnWinnersIndexes != null &&
                            turnWinnersIndexes.contains(activePlayerIndex))) {
                int actLayInx = determineLayoutIndex(activePlayerIndex);
                actPassText = null;
                switch (actLayInx) {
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
                if (actPassText != null) {
                    actPassText.setVisibility(View.VISIBLE);
                }
            }
            // A pass started from the throw button for a seat that is neither mine nor one of my
            // automatics stops here, after the pass label is shown.
            if (v != null && v.getId() == throwBtnMltpl.getId()) {
                if (activePlayerIndex != myIndex && !isAutomaticPlayerManagedByMe(activePlayerIndex)) {
                    return;
                }
            }
            // Automatico Algoritmo
            if (activePlayerIndex != myIndex && isAutomaticPlayerManagedByMe(activePlayerIndex)) {
                // A seat that has already finished passes at once. Otherwise the pass is delayed
                // 800 ms so the pass label stays visible.
                if (turnWinnersIndexes != null && turnWinnersIndexes.contains(activePlayerIndex)) {
                    postPassHandAuto();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postPassHandAuto();
                        }
                    }, 800);
                }
            } else if (activePlayerIndex == myIndex) {
                postPassHand();
            }
        } finally {
            log.debug("[doPassHand] " + "END");
        }

    }

    private void postPassHandAuto() {
        log.debug("[postPassHandAuto] " + "INIT");
        try {
            if (actPassText != null) {
                actPassText.setVisibility(View.INVISIBLE);
            }
            if (isNewTurnNext) {
                // Format is "P|seat|senderId|T|lastThrownIndex", e.g. "P|2|<id>|T|3". The flag is
                // cleared after sending, so only one pass message carries the T field.
                String postMsg = "P|" + activePlayerIndex + "|" + mMyId + "|" + "T|" + lastThrownIndex;
                sendRealiableMsgToPlayers(null, activePlayerIndex, mMyId, null, postMsg);
                isNewTurnNext = false;
            } else {
                sendRealiableMsgToPlayers("P", activePlayerIndex, mMyId, null, null);
            }
            log.debug("[postPassHandAuto] calling nextPlayer");
            nextPlayer();
        } finally {
            log.debug("[postPassHandAuto] " + "END");
        }
    }

    /**
     * This runs only for my own seat.
     */
    private void postPassHand() {
        log.debug("[postPassHand] " + "INIT");
        try {
            if (actPassText != null) {
                actPassText.setVisibility(View.INVISIBLE);
            }
            if (isNewTurnNext) {
                // Same "P|seat|senderId|T|lastThrownIndex" format as the automatic pass, but for
                // my own seat.
                String postMsg = "P|" + myIndex + "|" + mMyId + "|" + "T|" + lastThrownIndex;
                sendRealiableMsgToPlayers(null, myIndex, mMyId, null, postMsg);
                isNewTurnNext = false;
            } else {
                sendRealiableMsgToPlayers("P", myIndex, mMyId, null, null);
            }
            log.debug("[postPassHand] calling nextPlayer");
            nextPlayer();
        } finally {
            log.debug("[postPassHand] " + "END");
        }
    }

    @Override
    public void resetAllGame() {
        log.debug("[resetAllGame] " + "INIT");
        try {
            if (leftLayout != null) {
                leftLayout.removeAllViews();
            }
            if (topLayout != null) {
                topLayout.removeAllViews();
            }
            if (rightLayout != null) {
                rightLayout.removeAllViews();
            }
            if (bottomLayout != null) {
                bottomLayout.removeAllViews();
            }
            // An index of -1 means no player. The automatic manager map and the sent-message map
            // are not cleared here.
            animatedViews = null;
            lastWinnerIndex = -1;
            lastLooserIndex = -1;
            lastThrownIndex = -1;
            first2StartIndex = -1;
            activePlayerIndex = -1;
            turnWinnersIndexes = null;
            doingSwapCards = false;
            swapingCards = false;
            humanSwapingCard = false;
            playersCount = 0;
        } finally {
            log.debug("[resetAllGame] END");
        }
    }

    public void onPlayerLeftShowMessage(Room room, List<String> playersWhoLeft) {
        log.debug("[onPlayerLeftShowMessage] room: " + room + " | playersWhoLeft: " + playersWhoLeft);
        try {

            if (game == null || game.getPlayers() == null) {
                return;
            }

            // This removes the local id from the caller's list, so this device never hands its own
            // seat to the automatic player. If nobody else is in the list, nothing happens.
            playersWhoLeft.remove(mMyId);
            if(playersWhoLeft.isEmpty()) return;

            int humanPlayers = 0;
            for (Player player1 : game.getPlayers()) {
                if (player1.isHuman()){
                    humanPlayers++;
                }
            }
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_msg_popup);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.msgListView);

            MultiplRealTimeActivity multiplRealTimeActivity = (MultiplRealTimeActivity) activity;
            // Con al massimo tre giocatori umani nessuno viene sostituito dall'automatico
            if (humanPlayers <= 3) {
                return;
            }
            TextView textView = (TextView) dialog.findViewById(R.id.msgText);
            textView.setText(activity.getString(R.string.aiReplacementMsg));
            for (String playerId : playersWhoLeft) {
                for (int playerInx = 0; playerInx < game.getPlayers().length; playerInx++) {
                    Player player = game.getPlayers()[playerInx];
                    if (player.getPlayerId().equals(playerId)) {
                        TextView textView1 = new TextView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView1.setLayoutParams(layoutParams);
                        textView1.setTextColor(Color.parseColor("#FFFFFF"));
                        textView1.setText(player.getName() + " " + activity.getString(R.string.playerLeftRoomMsg));

                        linearLayout.addView(textView1);
                        player.setHuman(false);
                        setAutoPlayerInfo(player, playerInx);
                        game.getPlayers()[playerInx] = player;
                        // Every device marks the seat non-human, but only the manager of
                        // automatics sorts its cards, takes it over and announces this with
                        // "A|mySeat|myId|seat".
                        if (((MultiplRealTimeActivity) activity).amIManager4Automatic()) {
                            player.getHand().setCardsM(game.sortPlayerCards(player));
                            player.organizeCards();
                            // Keys and values are seat indexes: a manager's seat maps to the seats
                            // of the automatic players it drives.
                            List<Integer> autoPlayersManaged = autoPlayersManagersMap.get(myIndex);
                            if (autoPlayersManaged == null) {
                                autoPlayersManaged = new ArrayList<Integer>();
                                autoPlayersManagersMap.put(myIndex,autoPlayersManaged);
                            }

                            if (!autoPlayersManaged.contains(playerInx)) {
                                autoPlayersManaged.add(playerInx);
                            }
                            log.debug("[onPlayerLeftShowMessage] index added to my automatic managed players " + playerInx);
                            // Comunico agli altri che gestisco questo automatico
                            String autoMessage = "A|" + myIndex + "|" + mMyId + "|" + playerInx;
                            sendRealiableMsgToPlayers(null, myIndex, mMyId, null, autoMessage);
                            // Ricavo la lista della persona che è uscita se era un manager di altri
                            if (autoPlayersManagersMap.get(playerInx) != null) {
                                List<Integer> leftAutoManaged = autoPlayersManagersMap.get(playerInx);
                                if (leftAutoManaged != null && !leftAutoManaged.isEmpty()) {
                                    log.debug("[onPlayerLeftShowMessage] " + "player that left the room was managing automatic players");
                                    for (Integer automaticIndex : leftAutoManaged) {
                                        Player aiPlaylaredManagedByHumanThatleft = game.getPlayers()[automaticIndex];
                                        aiPlaylaredManagedByHumanThatleft.setHuman(false);
                                        aiPlaylaredManagedByHumanThatleft.getHand().setCardsM(game.sortPlayerCards(aiPlaylaredManagedByHumanThatleft));
                                        aiPlaylaredManagedByHumanThatleft.organizeCards();
                                        game.getPlayers()[automaticIndex] = aiPlaylaredManagedByHumanThatleft;
                                        autoPlayersManaged.add(automaticIndex);
                                        // Comunico agli altri intorno di cambiare i manager degli automatici
                                        String autoMsg2 = "A|" + myIndex + "|" + mMyId + "|" + automaticIndex;
                                        sendRealiableMsgToPlayers(null, myIndex, mMyId, null, autoMsg2);
                                    }
                                }
                            }
                            log.debug("[onPlayerLeftShowMessage] autoPlayersManaged.size(): " + autoPlayersManaged.size());
                            // If one of my automatic seats is the one to act now, or must open the
                            // hand, it is played at once. Only the first match is played.
                            for (int managerAutoInx = 0; managerAutoInx < autoPlayersManaged.size(); managerAutoInx++) {
                                int managerAutoIndex = autoPlayersManaged.get(managerAutoInx);
                                if (managerAutoIndex == activePlayerIndex ||
                                        managerAutoIndex == first2StartIndex) {
                                    log.debug("[onPlayerLeftShowMessage] " + managerAutoIndex + " index turn");
                                    playNext(managerAutoIndex);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
            dialog.show();

            // The dialog closes after 4 seconds; an error while dismissing is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (Exception exc) {
                        log.warn("[onPeerLeftShowMessage] Error dismissing dialog", exc);
                    }
                }
            }, 4000);
        } finally {
            log.debug("[onPlayerLeftShowMessage] " + "END");
        }
    }

    private void sendRealiableMsgToPlayers(String cmdType, int indexPlayer, String myId, String cardThrown, String postMsg) {
        log.debug("[sendRealiableMsgToPlayers] " + "INIT");
        try {
            if (postMsg == null || postMsg.isEmpty()) {
                // The default format is "cmd|seat|senderId|" with "C|card" appended only when a
                // card is given, e.g. "P|1|<id>|" for a plain pass.
                postMsg = cmdType + "|" + indexPlayer + "|" + myId + "|" + (cardThrown == null || cardThrown.isEmpty() ? "" : "C|" + cardThrown);
            }
            log.debug("[sendRealiableMsgToPlayers] message to send: " + postMsg);
            for (RoomPlayer p : mParticipants) {
                if (p.getPlayerId().equals(mMyId)) {
                    continue;
                }
                // 6: non risponde, 2: unito alla stanza, 4: uscito
                if (p.getStatus() == 6) {
                    log.debug("[sendRealiableMsgToPlayers] " + "Other partecipant is unresponsive!!!");
                    for (Player player : game.getPlayers()) {
                        if (player.getPlayerId().equals(p.getPlayerId()) && player.isHuman()) {
                            List<String> leftPlayerId = new ArrayList<String>();
                            leftPlayerId.add(p.getPlayerId());
                            // onPlayerLeftShowMessage marks the player non-human before it sends
                            // anything, so the isHuman check stops this same participant from
                            // being handled again when that call sends messages.
                            onPlayerLeftShowMessage(((MultiplRealTimeActivity) activity).room, leftPlayerId);
                        }
                    }
                } else if (p.getStatus() == 2 && p.getStatus() != 4) {
                    log.debug("[sendRealiableMsgToPlayers] sending message to : " +
                            p.getDisplayName() +
                            " with id: " +
                            p.getPlayerId() + " index: " + indexPlayer);
                    DBMultiplayerMessagesMng.sendReliableMessage(this, mMyId, postMsg.getBytes(), mRoomId, p.getPlayerId());
                } else {
                    log.debug("[sendRealiableMsgToPlayers] Player " + p.getDisplayName() +
                            " with id: " + p.getPlayerId() + " index: " + indexPlayer +" is not joined or has left.");
                    // A participant that is neither unresponsive nor joined is treated like one
                    // that left, but only while its seat is still human.
                    for (Player player : game.getPlayers()) {
                        if (player.getPlayerId().equals(p.getPlayerId()) && player.isHuman()) {
                            List<String> leftPlayerId = new ArrayList<String>();
                            leftPlayerId.add(p.getPlayerId());
                            onPlayerLeftShowMessage(((MultiplRealTimeActivity) activity).room, leftPlayerId);
                        }
                    }
                }
            }
        } finally {
            log.debug("[sendRealiableMsgToPlayers] " + "END");
        }
    }

    /**
     * One inner map per participant, created on its first message, keyed by message id.
     */
    @Override
    public void onSendMessageRequested(String messageId, String messageBody, String participantIdToSend) {
        log.debug("[onSendMessageRequested] message id: " + messageId + " of message for participant id: " + participantIdToSend);
        Map<String, String> messageSentMap = lastMessageSent.get(participantIdToSend);
        if (messageSentMap == null) {
            messageSentMap = new HashMap<String, String>();
            lastMessageSent.put(participantIdToSend, messageSentMap);
        }
        messageSentMap.put(messageId, messageBody);
    }

    private void sendUnrealiableMsgToPlayers(String cmdType, int indexPlayer, String myId, String cardThrown, String postMsg) {
        log.debug("[sendUnrealiableMsgToPlayers] " + "INIT");
        try {
            if (postMsg == null || postMsg.isEmpty()) {
                // Unlike the reliable variant, the C field is always appended here.
                postMsg = cmdType + "|" + indexPlayer + "|" + myId + "|C|" + cardThrown;
            }
            for (RoomPlayer p : mParticipants) {
                if (p.getPlayerId().equals(mMyId)) {
                    continue;
                }
                // Participants whose seat has been taken by an automatic player are skipped, so
                // only human seats receive unreliable messages.
                if (p.getStatus() == 2 && p.getStatus() != 4) {
                    boolean humanFound = false;
                    for (int i = 0; i < game.getPlayers().length; i++) {
                        if (p.getPlayerId().equals(game.getPlayers()[i].getPlayerId())) {
                            humanFound = !game.getPlayers()[i].isHuman();
                        }
                    }
                    if (humanFound) continue;
                    // This goes straight through the Games real-time API, not through the database
                    // message manager used for reliable messages.
                    Games.RealTimeMultiplayer.sendUnreliableMessage(mGoogleApiClient, postMsg.getBytes(), mRoomId, p.getPlayerId());
                } else {
                    log.debug("[sendUnrealiableMsgToPlayers] Player " + p.getDisplayName() +
                            " with id: " + p.getPlayerId() + " index: " + indexPlayer +
                            " is not joined or has left.");
                }
            }
        } finally {
            log.debug("[sendUnrealiableMsgToPlayers] " + "END");
        }
    }


}
