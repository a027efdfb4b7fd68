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
import com.brilenia.murlan.multipl.MultiplRealTimeActivity;
import com.brilenia.murlan.multipl.WaitingRoomActivity;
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

import java.time.Duration;
import java.util.ArrayList;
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

    private static final String[] NAMES = {"Anna", "Bruno", "Carla", "Dino"};
    private static final int[] NAME_SLOTS = {R.id.playerMltp_0, R.id.playerMltp_1, R.id.playerMltp_2, R.id.playerMltp_3};
    private static final int[] COUNT_SLOTS = {R.id.player_cardsMltp_0, R.id.player_cardsMltp_1, R.id.player_cardsMltp_2,
            R.id.player_cardsMltp_3};

    private final List<ActivityController<MultiplRealTimeActivity>> controllers = new ArrayList<>();
    /** The devices in seat order (seat i on devices.get(i)). */
    private final List<MultiplRealTimeActivity> devices = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();

    @Before
    public void enterTheGame() {
        HashMap<String, RoomPlayer> players = new HashMap<>();
        List<MultiplRealTimeActivity> signedIn = new ArrayList<>();
        for (String name : NAMES) {
            System.setProperty("murlan.player", name);
            System.setProperty("murlan.account", name.toLowerCase() + "@example.com");
            ActivityController<MultiplRealTimeActivity> controller =
                    Robolectric.buildActivity(MultiplRealTimeActivity.class, new Intent()).setup();
            idle(500);
            MultiplRealTimeActivity device = controller.get();
            device.mBillUtil.addToTime(60);
            com.google.android.gms.games.Player me = Games.Players.getCurrentPlayer(device.getMGoogleApiClient());
            players.put(me.getPlayerId(), new RoomPlayer(me.getPlayerId(), me.getDisplayName(), "Y", true,
                    new Date().getTime(), me.getIconImageUri().toString(), null, 2));
            controllers.add(controller);
            signedIn.add(device);
        }
        Room room = new Room("room-j28", new Date().getTime(), 4, 4, players);
        FirebaseDatabase.getInstance().getReference("rooms/room-j28").setValue(room);
        idle(200);
        room.setRoomId("room-j28");
        // the waiting room reports that all four are in (J27)
        for (MultiplRealTimeActivity device : signedIn) {
            device.onActivityResult(WaitingRoomActivity.RC_WAITING_ROOM, Activity.RESULT_OK,
                    new Intent().putExtra(WaitingRoomActivity.EXTRA_ROOM_KEY, room));
        }
        idle(3000);
        // seats follow the room's players; every device names its left neighbour the next seat
        for (RoomPlayer p : room.getPlayers().values()) {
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
        System.clearProperty("murlan.player");
        System.clearProperty("murlan.account");
    }

    /** J28: the lowest id deals, every device shows the table from its seat, a throw and a pass move the turn. */
    @Test
    public void lowestIdDealsAndTurnsMoveOnEveryDevice() {
        String lowest = ids.get(0);
        for (String id : ids) {
            if (id.compareTo(lowest) < 0) lowest = id;
        }
        int total = 0;
        for (int seat = 0; seat < 4; seat++) {
            MultiplRealTimeActivity device = devices.get(seat);
            assertEquals(ids.get(seat).equals(lowest), device.amITheInitiator);
            assertEquals(R.id.screen_game, device.mCurScreen);
            total += hand(device).size();
            for (int slot = 0; slot < 4; slot++) {
                // slot 0 left is the next seat, 1 top, 2 right, 3 bottom is the device's own seat
                MultiplRealTimeActivity shown = devices.get((seat + 1 + slot) % 4);
                assertEquals(name(shown), text(device, NAME_SLOTS[slot]));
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
        tap(first, "s03");
        assertEquals(View.VISIBLE, first.findViewById(R.id.throwBtnMltp).getVisibility());
        first.throwCard(first.findViewById(R.id.throwBtnMltp));
        idle(4000);
        MultiplRealTimeActivity next = devices.get((opener + 1) % 4);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
            assertEquals(device == next, myTurn(device));
        }
        assertEquals(View.VISIBLE, next.findViewById(R.id.passBtnMltp).getVisibility());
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
        idle(32000);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
        }
        assertFalse(hand(first).contains("s03"));

        MultiplRealTimeActivity next = devices.get((opener + 1) % 4);
        assertTrue(myTurn(next));
        idle(33000);
        for (MultiplRealTimeActivity device : devices) {
            assertEquals("s03", lastThrown(device));
            assertEquals(device == devices.get((opener + 2) % 4), myTurn(device));
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String name(MultiplRealTimeActivity device) {
        return Games.Players.getCurrentPlayer(device.getMGoogleApiClient()).getDisplayName();
    }

    private static String text(Activity device, int id) {
        return String.valueOf(((TextView) device.findViewById(id)).getText());
    }

    /** The cards of the device's own hand, as its bottom row shows them. */
    private static List<String> hand(Activity device) {
        List<String> cards = new ArrayList<>();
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
        throw new AssertionError(card + " is in no hand");
    }

    /** The device's own chronometer runs while it is its turn. */
    private static boolean myTurn(Activity device) {
        return device.findViewById(R.id.chronometerFrame_3).getVisibility() == View.VISIBLE;
    }

    private static void tap(Activity device, String card) {
        ViewGroup row = device.findViewById(R.id.bottomLayoutMltp);
        for (int i = 0; i < row.getChildCount(); i++) {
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
        if (center.getChildCount() == 0) return null;
        View last = center.getChildAt(center.getChildCount() - 1);
        if (last instanceof LinearLayout) last = ((LinearLayout) last).getChildAt(0);
        return String.valueOf(last.getTag());
    }
}
