/*
 * Runs four MultiplRealTimeActivity instances side by side under Robolectric, each signed in under
 * a name from NAMES set through system properties. They meet through one room written to the
 * in-process database. Setup enters all four, delivers the waiting-room result, and records
 * devices and ids in seat order. The tests then drive the game through the same buttons and
 * bottom-row card views a player uses, advancing the shared main looper with idle so that
 * messages, chronometers and countdowns run. Helpers read the shown state back: hand from the
 * bottom row, myTurn from the own chronometer, and names and counts from the slot text views.
 */
package com.brilenia.murlan.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenia.murlan.R;
import com.brilenia.murlan.deck.Deck;
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.WaitingRoomActivity;
import com.brilenia.murlan.util.db.model.RealTimeMessage;
import com.brilenia.murlan.util.db.model.Room;
import com.brilenia.murlan.util.db.model.RoomPlayer;
import com.google.android.gms.games.Games;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * J28 and J29 on four devices in one process: four MultiplRealTimeActivity instances, each signed in
 * as its own player, meet in a room of the in-process database and play through their messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MultiPlayerGameTest {

    /**
     * The display names, also lower-cased into the account property, one per device.
     */
    private static final String[] NAMES = {"Anna", "Bruno", "Carla", "Dino"};
    /**
     * Name and card-count views by screen slot. Slot 3 is the device's own seat and slots 0–2 show
     * the seats that follow it.
     */
    private static final int[] NAME_SLOTS = {R.id.playerMltp_0, R.id.playerMltp_1, R.id.playerMltp_2, R.id.playerMltp_3};
    private static final int[] COUNT_SLOTS = {R.id.player_cardsMltp_0, R.id.player_cardsMltp_1, R.id.player_cardsMltp_2,
            R.id.player_cardsMltp_3};

    /**
     * Kept so that leave can find a device's controller and run its lifecycle to destroy.
     */
    private final List<ActivityController<MultiplRealTimeActivity>> controllers = new ArrayList<>();
    /** The devices in seat order (seat i on devices.get(i)). */
    private final List<MultiplRealTimeActivity> devices = new ArrayList<>();
    /**
     * Player ids, index for index with devices, in the room map's order.
     */
    private final List<String> ids = new ArrayList<>();

    @Before
    public void enterTheGame() {
        HashMap<String, RoomPlayer> players = new HashMap<>();
        List<MultiplRealTimeActivity> signedIn = new ArrayList<>();
        for (String name : NAMES) {
            // Set before each build so that each activity starts under its own player;
            // clearSettings removes them afterwards.
            System.setProperty("murlan.player", name);
            System.setProperty("murlan.account", name.toLowerCase() + "@example.com");
            ActivityController<MultiplRealTimeActivity> controller =
                    Robolectric.buildActivity(MultiplRealTimeActivity.class, new Intent()).setup();
            // Lets the work queued on the main looper during setup run before the player is read.
            idle(500);
            MultiplRealTimeActivity device = controller.get();
            // Adds 60 to the device's time, the balance that the end-of-hand test expects to drop
            // by one.
            device.mBillUtil.addToTime(60);
            com.google.android.gms.games.Player me = Games.Players.getCurrentPlayer(device.getMGoogleApiClient());
            players.put(me.getPlayerId(), new RoomPlayer(me.getPlayerId(), me.getDisplayName(), "Y", true,
                    new Date().getTime(), me.getIconImageUri().toString(), null, 2));
            controllers.add(controller);
            signedIn.add(device);
        }
        // A four-player room holding all four players, written to one path so every device reads
        // the same room.
        Room room = new Room("room-j28", new Date().getTime(), 4, 4, players);
        FirebaseDatabase.getInstance().getReference("rooms/room-j28").setValue(room);
        idle(200);
        // The id is set only on the local object, after the write, and then reaches every device
        // in the waiting-room result.
        room.setRoomId("room-j28");
        // the waiting room reports that all four are in (J27)
        for (MultiplRealTimeActivity device : signedIn) {
            device.onActivityResult(WaitingRoomActivity.RC_WAITING_ROOM, Activity.RESULT_OK,
                    new Intent().putExtra(WaitingRoomActivity.EXTRA_ROOM_KEY, room));
        }
        // Three seconds of looper time let the devices exchange messages and deal before the seats
        // are read.
        idle(3000);
        // seats follow the room's players; every device names its left neighbour the next seat
        for (RoomPlayer p : room.getPlayers().values()) {
            // The room map's iteration order fixes the seats: devices.get(i) and ids.get(i) belong
            // to its i-th player.
            for (MultiplRealTimeActivity device : signedIn) {
                if (Games.Players.getCurrentPlayerId(device.getMGoogleApiClient()).equals(p.getPlayerId())) {
                    devices.add(device);
                    ids.add(p.getPlayerId());
                }
            }
        }
    }

    @After
    public void clearSettings() {
        // Cleared so that a later test does not start its activities under the last name set here.
        System.clearProperty("murlan.player");
        System.clearProperty("murlan.account");
    }

    /** J28: the lowest id deals, every device shows the table from its seat, a throw and a pass move the turn. */
    @Test
    public void lowestIdDealsAndTurnsMoveOnEveryDevice() {
        // The smallest id by String.compareTo marks the one device expected to be the initiator.
        String lowest = ids.get(0);
        for (String id : ids) {
            if (id.compareTo(lowest) < 0) lowest = id;
        }
        int total = 0;
        for (int seat = 0; seat < 4; seat++) {
            MultiplRealTimeActivity device = devices.get(seat);
            assertEquals(ids.get(seat).equals(lowest), device.amITheInitiator);
            assertEquals(R.id.screen_game, device.mCurScreen);
            // Summing the bottom rows of all four devices proves the 54 cards were all dealt, none
            // lost and none doubled.
            total += hand(device).size();
            for (int slot = 0; slot < 4; slot++) {
                // slot 0 left is the next seat, 1 top, 2 right, 3 bottom is the device's own seat
                MultiplRealTimeActivity shown = devices.get((seat + 1 + slot) % 4);
                assertEquals(name(shown), text(device, NAME_SLOTS[slot]));
                // Each slot shows the shown seat's hand size in parentheses. For example, seat 1's
                // slot 0 shows seat 2 as "(n)".
                assertEquals("(" + hand(shown).size() + ")", text(device, COUNT_SLOTS[slot]));
            }
        }
        assertEquals(54, total);

        // the holder of s03 opens: the turn is the same seat on every device
        int opener = seatHolding("s03");
        for (MultiplRealTimeActivity device : devices) {
            assertEquals(device == devices.get(opener), myTurn(device));
        }
        MultiplRealTimeActivity first = devices.get(opener);
        // a first throw without s03 is refused and the turn stays
        String other = hand(first).get(hand(first).get(0).equals("s03") ? 1 : 0);
        tap(first, other);
        first.throwCard(first.findViewById(R.id.throwBtnMltp));
        idle(4000);
        assertTrue(myTurn(first));
        // The refused throw put nothing on the table.
        assertEquals(null, lastThrown(first));
        // Tapping the other card again deselects it, so only s03 is selected when the throw button
        // is checked.
        tap(first, other);
        tap(first, "s03");
        assertEquals(View.VISIBLE, first.findViewById(R.id.throwBtnMltp).getVisibility());
        first.throwCard(first.findViewById(R.id.throwBtnMltp));
        idle(4000);
        // The turn passes to seat (opener + 1) % 4, and every device agrees.
        MultiplRealTimeActivity next = devices.get((opener + 1) % 4);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
            assertEquals(device == next, myTurn(device));
        }
        assertEquals(View.VISIBLE, next.findViewById(R.id.passBtnMltp).getVisibility());
        // The pass leaves s03 on top and moves the turn on to seat opener + 2.
        next.passHand(next.findViewById(R.id.passBtnMltp));
        idle(4000);
        MultiplRealTimeActivity third = devices.get((opener + 2) % 4);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals(device == third, myTurn(device));
        }
    }

    /** J28: the 30-second chronometer throws for a waiting opener, and passes for the next waiting player. */
    @Test
    public void chronometerPlaysForAWaitingPlayer() {
        int opener = seatHolding("s03");
        MultiplRealTimeActivity first = devices.get(opener);
        assertTrue(myTurn(first));
        assertEquals(null, lastThrown(first));
        // 32 seconds runs past the 30-second limit, so the opener's device throws s03 on its own
        // and every device sees it.
        idle(32000);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
        }
        assertFalse(hand(first).contains("s03"));

        MultiplRealTimeActivity next = devices.get((opener + 1) % 4);
        assertTrue(myTurn(next));
        // The next player's chronometer runs out within these 33 seconds and it passes, so s03
        // stays on top.
        idle(33000);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
            assertEquals(device == devices.get((opener + 2) % 4), myTurn(device));
        }
    }

    /**
     * J28: a hand played to its end shows the same scores on every device and costs each a minute;
     * the loser deals the next hand, and the winner and the loser exchange a card.
     */
    @Test
    public void handEndsWithItsScoresAndTheLoserDealsTheNext() {
        // Each device's time before the hand, in seat order.
        List<Integer> timeBefore = new ArrayList<>();
        for (MultiplRealTimeActivity device : devices) {
            timeBefore.add(device.mBillUtil.getMTime());
        }
        // Plays with the weakest-single strategy for up to 900 looped seconds, until every device
        // shows the end-of-hand table.
        playUntil(() -> {
            for (MultiplRealTimeActivity device : devices) {
                if (!endOfHandShown(device)) return false;
            }
            return true;
        }, 900);

        // Device 0's table is the reference that every other device must match row for row.
        List<String> table = endOfHandRows(devices.get(0));
        for (MultiplRealTimeActivity device : devices) {
            assertEquals(table, endOfHandRows(device));
            // a minute less, shown
            assertEquals(String.valueOf(timeBefore.get(devices.indexOf(device)) - 1), text(device, R.id.time_amount_txt));
        }
        // Rows run in finishing order, and each line after the name is points=total. In a first
        // hand each total equals its points, from 3=3 down to 0=0.
        String[] points = {"3", "2", "1", "0"};
        for (int row = 0; row < 4; row++) {
            // name, this hand's points, total: the finishing order scores 3, 2, 1, 0
            assertEquals(points[row] + "=" + points[row], table.get(row).substring(table.get(row).indexOf(' ') + 1));
        }
        // Each name is cut at the first space. The first row names the winner and the last row the
        // loser.
        MultiplRealTimeActivity winner = deviceNamed(table.get(0).split(" ")[0]);
        MultiplRealTimeActivity loser = deviceNamed(table.get(3).split(" ")[0]);
        // the loser deals the next hand from a deck whose jokers go to two seats: no loser keeps both (J16)
        GamePlay loserPlay = ReflectionHelpers.getField(loser, "gamePlay");
        // After the normal build the list is stably sorted on !startsWith("j"). Jokers give false,
        // which orders before true, so the two jokers lead and the rest keep their shuffled order.
        ReflectionHelpers.setField(loserPlay.game, "deck", new Deck(2) {
            @Override
            public void newDeckInstance() {
                super.newDeckInstance();
                // the jokers first, dealt to neighbouring seats; the rest stays shuffled
                getCards().sort(Comparator.comparing(card -> !card.getCardImg().startsWith("j")));
            }
        });

        // the new hand comes after the 10-second countdown, dealt by the loser
        for (int s = 0; s < 30 && hand(winner).isEmpty(); s++) {
            // Up to 30 half-second steps, 15 seconds in all, wait for the winner's bottom row to
            // fill again with the new deal.
            idle(500);
        }
        // the winner gives a card up to 10 (its weakest) for the loser's strongest: picked at once,
        // while the loser's card is still on its way
        List<String> winnerHand = hand(winner);
        // The weakest card comes last in the bottom row, so the last view is the one given.
        String given = winnerHand.get(winnerHand.size() - 1);
        tap(winner, given);
        // Gives the tap time to register and the exchange button time to appear.
        idle(3000);
        assertEquals(View.VISIBLE, winner.findViewById(R.id.throwCard2ChangeBtnMltp).getVisibility());
        winner.changeCardWithLast(winner.findViewById(R.id.throwCard2ChangeBtnMltp));
        // The given card leaves the winner's row at once, and its slots already show the right
        // counts before the loser's card arrives.
        assertFalse(hand(winner).contains(given));
        assertCountsShown(winner);
        // Ten seconds for the card to reach the loser and for every device to settle.
        idle(10000);
        assertTrue(hand(loser).contains(given));
        int total = 0;
        for (MultiplRealTimeActivity device : devices) {
            assertCountsShown(device);
            total += hand(device).size();
        }
        // 54 again shows that the exchange moved cards without losing or copying any.
        assertEquals(54, total);
    }

    /** J28: the "F" score messages of each hand score that hand once. */
    @Test
    public void scoreMessagesScoreEachHandOnce() {
        MultiplRealTimeActivity device = devices.get(0);
        MultiPlayerGamePlay play = ReflectionHelpers.getField(device, "gamePlay");
        play.turnWinnersIndexes = new ArrayList<>();    // as once a seat has finished
        // Seats 0–3 score 3, 2, 1 and 0, then seat 0's message repeats. Seat 0 still ends on 3, so
        // the repeat adds nothing.
        for (String message : new String[] {"F|0|3", "F|1|2", "F|2|1", "F|3|0", "F|0|3"}) {
            // Each message is delivered as if from the second player, to the first player's id,
            // with this device's client, room and participants.
            play.processMessageReceived(new RealTimeMessage(ids.get(1), message, RealTimeMessage.RELIABLE), ids.get(0),
                    device.getMGoogleApiClient(), "room-j28", ReflectionHelpers.getField(device, "mParticipants"));
        }
        assertEquals(3, play.game.getPlayers()[0].getPoints());
        assertEquals(2, play.game.getPlayers()[1].getPoints());
    }

    /** J29: a player who quits is replaced by an automatic player, played on for all by one device. */
    @Test
    public void aPeerWhoLeavesIsReplacedByAnAutomaticPlayer() {
        // The seat two after the opener, so it is not the one to throw first.
        int leaving = (seatHolding("s03") + 2) % 4;
        MultiplRealTimeActivity leaver = devices.get(leaving);
        String leaverName = name(leaver);
        // The leaver's count before it leaves. The automatic player's throws must bring the shown
        // count below it.
        int cardsBefore = hand(leaver).size();
        leave(leaving);

        for (MultiplRealTimeActivity device : devices) {
            if (device == leaver) continue;
            assertTrue(dialogShown(device, leaverName + " has left the game."));
            // the seat keeps its cards, under the automatic player's name
            int slot = (leaving - devices.indexOf(device) + 3) % 4;
            // The automatic player is named "Player " plus the seat's one-based number.
            assertEquals("Player " + (leaving + 1), text(device, NAME_SLOTS[slot]));
        }
        // 90 seconds of play with no early stop, then six more so the last throws arrive
        // everywhere.
        playUntil(() -> false, 90);
        idle(6000);
        List<String> counts = null;
        for (MultiplRealTimeActivity device : devices) {
            if (device == leaver) continue;
            assertEquals(R.id.screen_game, device.mCurScreen);
            // the automatic player has thrown
            assertTrue(count(device, leaving) < cardsBefore);
            // Each remaining device's four counts, read in seat order. They must match the first
            // device's list.
            List<String> seen = new ArrayList<>();
            for (int seat = 0; seat < 4; seat++) {
                seen.add(String.valueOf(count(device, seat)));
            }
            if (counts == null) counts = seen;
            assertEquals(counts, seen);
        }
    }

    /** J29: when a second player leaves, too few humans remain and the game ends on the other devices. */
    @Test
    public void tooFewPlayersEndTheGame() {
        // Two neighbouring seats after the opener leave one after the other.
        int first = (seatHolding("s03") + 1) % 4;
        int second = (first + 1) % 4;
        leave(first);
        leave(second);
        for (MultiplRealTimeActivity device : devices) {
            if (device == devices.get(first) || device == devices.get(second)) continue;
            assertTrue(dialogShown(device, "The game will now close."));
            // Play has already stopped while the dialog shows.
            assertFalse(device.mPlaying);
        }
        // Five seconds let the closing run on each remaining device.
        idle(5000);
        for (MultiplRealTimeActivity device : devices) {
            if (device == devices.get(first) || device == devices.get(second)) continue;
            // quitGame: the room is left and the multiplayer screen starts again
            assertEquals(R.id.screen_main, device.mCurScreen);
            assertTrue(device.isFinishing());
        }
    }

    /** The device quits the game (quitGame), and the system then closes its screen. */
    private void leave(int seat) {
        devices.get(seat).quitGame(null);
        // The lifecycle runs after quitGame, in the order a closing screen goes through. Three
        // seconds then let the other devices react.
        controllerOf(devices.get(seat)).pause().stop().destroy();
        idle(3000);
    }

    private ActivityController<MultiplRealTimeActivity> controllerOf(MultiplRealTimeActivity device) {
        for (ActivityController<MultiplRealTimeActivity> c : controllers) {
            if (c.get() == device) return c;
        }
        // Every device in devices came from a controller, so reaching this line fails the test.
        throw new AssertionError();
    }

    private static boolean dialogShown(Activity device, String line) {
        // ShadowDialog lists every dialog shown in the process, so dialogs owned by another
        // activity are skipped. A dialog with no owner is still searched.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getOwnerActivity() != null && dialog.getOwnerActivity() != device) continue;
            ViewGroup lines = dialog.findViewById(R.id.msgListView);
            // Only TextView children of the message list are compared, by exact text.
            for (int i = 0; lines != null && i < lines.getChildCount(); i++) {
                if (lines.getChildAt(i) instanceof TextView && line.equals(String.valueOf(((TextView) lines.getChildAt(i)).getText()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private MultiplRealTimeActivity deviceNamed(String name) {
        for (MultiplRealTimeActivity device : devices) {
            if (name(device).equals(name)) return device;
        }
        // A name that no device shows fails the test and reports the name.
        throw new AssertionError(name);
    }

    private static boolean endOfHandShown(Activity device) {
        // The end-of-hand layout is looked up inside the center layout, and a missing layout
        // counts as not shown.
        View endHand = device.findViewById(R.id.centerLayoutMltp).findViewById(R.id.endHandLayoutMltp);
        return endHand != null && endHand.getVisibility() == View.VISIBLE;
    }

    /** The end-of-hand table: one "name points=total" line a row. */
    private static List<String> endOfHandRows(Activity device) {
        // One row of ids per finishing place: name, this hand's points, and total.
        int[][] rows = {{R.id.player_name_pointsMltp0, R.id.pointsMltp0, R.id.totPointsMltp0},
                {R.id.player_name_pointsMltp1, R.id.pointsMltp1, R.id.totPointsMltp1},
                {R.id.player_name_pointsMltp2, R.id.pointsMltp2, R.id.totPointsMltp2},
                {R.id.player_name_pointsMltp3, R.id.pointsMltp3, R.id.totPointsMltp3}};
        List<String> lines = new ArrayList<>();
        for (int[] row : rows) {
            lines.add(text(device, row[0]) + " " + text(device, row[1]) + "=" + text(device, row[2]));
        }
        return lines;
    }

    /** The number of cards the device shows for a seat. */
    private int count(MultiplRealTimeActivity device, int seat) {
        // The seat's slot relative to this device, as in the name slots. The "(n)" text has its
        // parentheses stripped before parsing.
        String shown = text(device, COUNT_SLOTS[(seat - devices.indexOf(device) + 3) % 4]);
        return Integer.parseInt(shown.substring(1, shown.length() - 1));
    }

    /** Every slot of the device shows the number of cards the seat's own device holds. */
    private void assertCountsShown(MultiplRealTimeActivity device) {
        for (int slot = 0; slot < 4; slot++) {
            // Slot s of device d shows seat (d + 1 + s) % 4, and its text must equal that seat's
            // own bottom-row size.
            MultiplRealTimeActivity shown = devices.get((devices.indexOf(device) + 1 + slot) % 4);
            assertEquals(name(device) + " slot " + slot, "(" + hand(shown).size() + ")", text(device, COUNT_SLOTS[slot]));
        }
    }

    /**
     * Plays as the people would, for done or the seconds given: whoever has the turn throws their
     * weakest single card that may be thrown, or passes.
     */
    private void playUntil(java.util.function.BooleanSupplier done, int seconds) {
        // One looper second per step. done is checked before each step, so once it turns true no
        // further second is run.
        for (int s = 0; s < seconds && !done.getAsBoolean(); s++) {
            idle(1000);
            for (MultiplRealTimeActivity device : devices) {
                if (device.isFinishing() || !myTurn(device)) continue;
                List<String> cards = hand(device);
                boolean thrown = false;
                // Tries cards from the end of the row, weakest first, selecting each one and
                // throwing as soon as the throw button shows it may go.
                for (int i = cards.size() - 1; i >= 0 && !thrown; i--) {
                    tap(device, cards.get(i));
                    if (device.findViewById(R.id.throwBtnMltp).getVisibility() == View.VISIBLE) {
                        device.throwCard(device.findViewById(R.id.throwBtnMltp));
                        thrown = true;
                    } else {
                        // Tapping again deselects the refused card before the next one is tried.
                        tap(device, cards.get(i));
                    }
                }
                // Passes only when no card could be thrown and the pass button is offered.
                if (!thrown && device.findViewById(R.id.passBtnMltp).getVisibility() == View.VISIBLE) {
                    device.passHand(device.findViewById(R.id.passBtnMltp));
                }
            }
        }
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running posted messages and delayed tasks. All four
        // activities share this looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String name(MultiplRealTimeActivity device) {
        return Games.Players.getCurrentPlayer(device.getMGoogleApiClient()).getDisplayName();
    }

    private static String text(Activity device, int id) {
        // Turns the CharSequence into a String for comparison.
        return String.valueOf(((TextView) device.findViewById(id)).getText());
    }

    /** The cards of the device's own hand, as its bottom row shows them. */
    private static List<String> hand(Activity device) {
        List<String> cards = new ArrayList<>();
        // Each card view in the bottom row carries its card name as its tag.
        ViewGroup row = device.findViewById(R.id.bottomLayoutMltp);
        for (int i = 0; i < row.getChildCount(); i++) {
            cards.add(String.valueOf(row.getChildAt(i).getTag()));
        }
        return cards;
    }

    private int seatHolding(String card) {
        for (int seat = 0; seat < 4; seat++) {
            if (hand(devices.get(seat)).contains(card)) return seat;
        }
        // A card in no hand fails the test.
        throw new AssertionError(card + " is in no hand");
    }

    /** The device's own chronometer runs while it is its turn. */
    private static boolean myTurn(Activity device) {
        // Chronometer frame 3 sits in slot 3, the device's own seat, and is visible while this
        // device has the turn.
        return device.findViewById(R.id.chronometerFrame_3).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity device, String card) {
        ViewGroup row = device.findViewById(R.id.bottomLayoutMltp);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Matches the view by tag and clicks it, which toggles the card's selection. A name
            // not in the row fails the test.
            if (card.equals(row.getChildAt(i).getTag())) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(card + " is not in the hand");
    }

    /** The card on top of the table (the first card of the last group thrown). */
    private static String lastThrown(Activity device) {
        ViewGroup center = device.findViewById(R.id.centerLayoutMltp);
        // An empty center means nothing has been thrown yet, returned as null.
        if (center.getChildCount() == 0) return null;
        View last = center.getChildAt(center.getChildCount() - 1);
        // A group throw sits in a LinearLayout, so its first child's tag is read; a single throw
        // is itself a card view.
        if (last instanceof LinearLayout) last = ((LinearLayout) last).getChildAt(0);
        return String.valueOf(last.getTag());
    }
}
