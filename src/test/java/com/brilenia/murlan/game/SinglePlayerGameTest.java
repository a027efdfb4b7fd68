/*
 * Drives the single-player game screen under Robolectric. Each test opens GameActivity with the
 * intent MainActivity would build, then reads its private gamePlay field by reflection. It clicks
 * buttons and cards while advancing the main looper's clock, so the computer seats take their
 * timed turns. The activity and play fields are set by start and used by every helper, so start
 * must run first. Tests that need known cards call stack after start but before the start button
 * is clicked, because the deal happens on that click.
 */
package com.brilenia.murlan.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenia.murlan.GameActivity;
import com.brilenia.murlan.MainActivity;
import com.brilenia.murlan.R;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The single-player table (J11..J18): GameActivity started as MainActivity starts it, the human at
 * seat 3 tapping its views. Where a test needs known cards, it sets the hands before the deal.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameTest {

    /**
     * The Robolectric application, used here only for shared preferences and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private GameActivity activity;
    private SinglePlayerGamePlay play;

    /** J11: GameActivity as beginPlayingGame starts it, after the name and level were saved. */
    private void start(String connected) throws Exception {
        // commit writes the preferences synchronously, so the name and level are stored before the
        // activity is built a few lines below.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.player_name_key), "Tom")
                .putInt(app.getString(R.string.difficulty_level_key), 2).commit();
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra(MainActivity.PLAYER_NAME, "Tom")
                .putExtra("gameConectedFlag", connected);
        // setup runs the whole lifecycle up to a resumed, visible activity, so its views exist
        // when the tests look them up.
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Lets anything the activity posted during its first second run before the game object is
        // read.
        idle(1000);
        // The field is private, so it is read by reflection; the cast fails with
        // ClassCastException if the activity holds a different game-play type.
        Field field = GameActivity.class.getDeclaredField("gamePlay");
        field.setAccessible(true);
        play = (SinglePlayerGamePlay) field.get(activity);
    }

    /** Deals the given hands, seat 0 to 3, instead of a shuffled deck. */
    private void stack(String... hands) {
        // Set before any hand is written. Each hand is a bracketed, comma-separated list of card
        // tags. Seats beyond hands.length are left as they were.
        play.game.setMltplIAmNotInitiator(true);
        for (int i = 0; i < hands.length; i++) {
            play.game.setPlayerCards(i, hands[i]);
        }
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task due in that span.
     * Turn delays and animations only advance through this.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Searches only the human's row, so it returns null for a tag that is elsewhere or already
     * thrown.
     */
    private View card(String tag) {
        return play.bottomLayout.findViewWithTag(tag);
    }

    /**
     * Walks depth-first, expands nested groups and skips untagged views. The list follows child
     * order, which the rearrange test compares position by position.
     */
    private List<String> tags(ViewGroup layout) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                tags.addAll(tags((ViewGroup) child));
            } else if (child.getTag() != null) {
                tags.add(String.valueOf(child.getTag()));
            }
        }
        return tags;
    }

    /**
     * The keys of the seat's card map; seats are 0 to 3, the human at 3.
     */
    private Set<String> hand(int seat) {
        return play.game.getPlayers()[seat].getHand().getCardsM().keySet();
    }

    /** J12, J13: the deal, then the human throws a single card the throw button allows. */
    @Test
    public void dealsAndTheHumanThrowsASingleCard() throws Exception {
        start("N");
        view(R.id.startGameBtn).performClick();

        // The center pile plus all four hands, gathered in a set so each distinct tag counts once.
        // All 54 cards must be present after the deal.
        Set<String> cards = new HashSet<>(tags(play.centerLayout));
        for (int seat = 0; seat < 4; seat++) {
            cards.addAll(hand(seat));
        }
        assertEquals(54, cards.size());
        // The human either still holds s03 or has already had it thrown to the center.
        assertTrue(hand(3).contains("s03") || tags(play.centerLayout).contains("s03"));

        String thrown = null;
        // Up to 200 rounds of 500 ms of looper time. On each human turn every card is tapped in
        // turn; if the throw button appears, it is thrown, otherwise a second tap deselects it.
        for (int turn = 0; turn < 200 && thrown == null; turn++) {
            idle(500);
            if (play.activePlayerIndex != 3) {
                continue;
            }
            // The tag list is copied so that throwing a card, which changes bottomLayout, does not
            // disturb this loop.
            for (String tag : new ArrayList<>(tags(play.bottomLayout))) {
                card(tag).performClick();
                if (view(R.id.throwBtn).getVisibility() == View.VISIBLE) {
                    view(R.id.throwBtn).performClick();
                    thrown = tag;
                    break;
                }
                card(tag).performClick();
            }
            // When no single card can be thrown, the human passes so the game moves on to the next
            // turn.
            if (thrown == null && view(R.id.passBtn).getVisibility() == View.VISIBLE) {
                view(R.id.passBtn).performClick();
            }
        }
        assertNotNull(thrown);
        // a quick turn adds to the score (30 less the seconds taken)
        assertTrue("score " + play.totScore, play.totScore > 0);
        assertTrue(tags(play.centerLayout).contains(thrown));
        assertFalse(hand(3).contains(thrown));
        // The label shows the human's remaining card count in parentheses, e.g. "(12)" after one
        // of 13 is thrown.
        assertEquals("(" + hand(3).size() + ")", text(R.id.player_cards_3));
    }

    /**
     * J14, J17: a short first hand. Seat 0 opens with s03 and seat 1 answers with the red joker;
     * both are out. Seat 2 leads c04, the human beats it with h05 and is out third, which scores:
     * one point a card seat 2 still holds, tripled.
     */
    @Test
    public void handEndsWithItsPointsAndTheHumanThirdScores() throws Exception {
        start("N");
        // Seats 0, 1 and 3 get one card each and seat 2 gets thirteen, so the hand ends after a
        // few throws.
        stack("[s03]", "[jr]", "[c04, d07, c07, h07, d09, c09, h09, c11, d11, h11, c13, d13, h13]", "[h05]");
        view(R.id.startGameBtn).performClick();
        // Three seconds let seats 0 to 2 play, after which the turn must be the human's.
        idle(3000);
        assertEquals(3, play.activePlayerIndex);
        view(R.id.passBtn).performClick();
        idle(3000);
        // The center row keeps throw order: seat 0, seat 1, then seat 2's lead.
        assertEquals(Arrays.asList("s03", "jr", "c04"), tags(play.centerLayout));

        card("h05").performClick();
        assertEquals(View.VISIBLE, view(R.id.throwBtn).getVisibility());
        view(R.id.throwBtn).performClick();
        idle(2000);

        assertEquals(View.VISIBLE, view(R.id.endHandLayout).getVisibility());
        String[] names = new String[4];
        for (int seat = 0; seat < 4; seat++) {
            names[seat] = play.game.getPlayers()[seat].getName();
        }
        // The end-of-hand table lists players in finishing order: seats 0 and 1, the human third,
        // and seat 2, which is left holding cards.
        assertEquals(Arrays.asList(names[0], names[1], "Tom", names[2]), Arrays.asList(text(R.id.player_name_points0),
                text(R.id.player_name_points1), text(R.id.player_name_points2), text(R.id.player_name_points3)));
        assertEquals(Arrays.asList("3", "2", "1", "0"), Arrays.asList(text(R.id.points0), text(R.id.points1),
                text(R.id.points2), text(R.id.points3)));
        assertEquals(Arrays.asList("3", "2", "1", "0"), Arrays.asList(text(R.id.totPoints0), text(R.id.totPoints1),
                text(R.id.totPoints2), text(R.id.totPoints3)));
        // Seat 2 threw c04 and still holds 12 cards, and 12 tripled is 36; time bonuses can only
        // add to that.
        assertTrue("score " + play.totScore, play.totScore >= 12 * 3);
        assertEquals(String.valueOf(play.totScore), text(R.id.myHighScore));
        assertEquals("0.2", text(R.id.myTimeGained));
        assertEquals(View.GONE, view(R.id.gameOverLabel).getVisibility());
        // Seat 2 finished last, so it is recorded as the loser.
        assertEquals(2, play.lastLooserIndex);
    }

    /**
     * J17: a hand that leaves one player alone in the 21 band ends the game: totals ordered, the
     * beginner achievement, the time saved; a new game then starts from nothing and shows the
     * score sent to the leaderboard as the best one.
     */
    @Test
    public void gameEndsWhenAPlayerIsAloneInABand() throws Exception {
        start("Y");
        assertTrue(activity.getMGoogleApiClient().isConnected());
        // Seat 0 starts at 18 and earns 3 for going out first, reaching 21 on its own in that
        // band, which ends the game.
        play.game.getPlayers()[0].setPoints(18);
        play.totTimeGained = 1f;
        stack("[s03]", "[jr]", "[c04, d07, c07, h07, d09, c09, h09, c11, d11, h11, c13, d13, h13]", "[h05]");
        // A stored time below zero is counted as zero, so the expected value after the game is at
        // least 1.
        int time = Math.max(activity.mBillUtil.getMTime(), 0);
        view(R.id.startGameBtn).performClick();
        idle(3000);
        view(R.id.passBtn).performClick();
        idle(3000);
        card("h05").performClick();
        view(R.id.throwBtn).performClick();
        idle(2000);

        assertEquals(View.VISIBLE, view(R.id.gameOverLabel).getVisibility());
        assertEquals(play.game.getPlayers()[0].getName(), text(R.id.player_name_points0));
        assertEquals("21", text(R.id.totPoints0));
        assertEquals(app.getString(R.string.btn_start_new_game_text), text(R.id.startnewHandBtn));
        Intent achievements = Games.Achievements.getAchievementsIntent(activity.getMGoogleApiClient());
        // The achievements intent carries the steps bundle, which must hold at least one step for
        // the beginner achievement.
        assertTrue(achievements.getBundleExtra("steps").getInt(app.getString(R.string.achievement_beginner)) >= 1);
        // The time gained in the game, 1, is added to the stored time when the game ends.
        assertEquals(time + 1, activity.mBillUtil.getMTime());
        int score = play.totScore;

        // Starting a new game resets every seat's points and the running score. The previous score
        // stays visible as the best one.
        view(R.id.startnewHandBtn).performClick();
        idle(100);
        for (Player player : play.game.getPlayers()) {
            assertEquals(0, player.getPoints());
        }
        assertEquals(0, play.totScore);
        assertEquals(String.valueOf(score), play.highScore.getText().toString());
    }

    /**
     * J16: the human won the last hand. The loser gives its strongest card, the human taps a card
     * of 10 or lower and gives it; then the loser opens.
     */
    @Test
    public void winnerAndLoserExchangeACard() throws Exception {
        start("N");
        stack("[s04, h06, c09, d12, h02, jr]", "[h03, c06, s09, s12]", "[d03, c08, d10, h12]",
                "[h05, c08, d13, s01]");
        // A previous winner and loser set before the deal make the start open with the card
        // exchange.
        play.lastWinnerIndex = 3;
        play.lastLooserIndex = 0;
        view(R.id.startGameBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.changingCardsHumanMsg).getVisibility());
        // The loser's strongest card, the red joker, is shown as the card it gives up.
        assertEquals(Arrays.asList("jr"), tags(play.looserCardToCh));

        // d13 is above 10, so tapping it must leave the exchange button hidden; h05 is allowed and
        // shows it.
        card("d13").performClick();
        assertEquals(View.GONE, view(R.id.throwCard2ChangeBtn).getVisibility());
        card("h05").performClick();
        assertEquals(View.VISIBLE, view(R.id.throwCard2ChangeBtn).getVisibility());
        view(R.id.throwCard2ChangeBtn).performClick();
        // Long enough for the exchange to finish and for the loser to take its opening turn.
        idle(7400);

        assertTrue(hand(3).contains("jr"));
        assertFalse(hand(3).contains("h05"));
        // The given card is either still in the loser's row or already thrown to the center.
        assertTrue(tags(play.leftLayout).contains("h05") || tags(play.centerLayout).contains("h05"));
        assertFalse(tags(play.leftLayout).contains("jr"));
        // The loser, seat 0, made the first throw after the exchange.
        assertEquals(0, play.lastThrownIndex);
    }

    /** J16: a loser holding both jokers keeps them; no card may be thrown while the message shows. */
    @Test
    public void loserWithBothJokersKeepsThem() throws Exception {
        start("N");
        // The loser holds both jokers, so no exchange happens and a message shows instead.
        stack("[s04, h06, c09, d12, jb, jr]", "[h03, c06, s09, s12]", "[d03, c08, d10, h12]", "[h05, c08, d13]");
        play.lastWinnerIndex = 3;
        play.lastLooserIndex = 0;
        view(R.id.startGameBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.looserPlHas2JokersMsg).getVisibility());

        card("h05").performClick();
        // While the message shows, selecting a card does not offer a throw.
        assertEquals(View.GONE, view(R.id.throwBtn).getVisibility());
        // After five seconds the message is gone, the loser keeps both jokers, and the human may
        // throw.
        idle(5000);

        assertTrue(hand(0).containsAll(Arrays.asList("jb", "jr")));
        assertEquals(3, play.activePlayerIndex);
        card("h05").performClick();
        assertEquals(View.VISIBLE, view(R.id.throwBtn).getVisibility());
    }

    /** J12: a new game dealt without s03 opens with play, not with the card exchange. */
    @Test
    public void newGameWithoutTheThreeOfSpadesStartsPlaying() throws Exception {
        start("N");
        // Marks the next deal as a new game; none of the stacked hands holds s03.
        play.isNewGame = true;
        stack("[s04, h06]", "[h07, c08]", "[d09, c10]", "[jr, h05]");
        view(R.id.startGameBtn).performClick();
        // Waits at most 20 × 500 ms for the turn to reach the human; no exchange step happens
        // first.
        for (int turn = 0; turn < 20 && play.activePlayerIndex != 3; turn++) {
            idle(500);
        }
        card("jr").performClick();
        assertEquals(View.VISIBLE, view(R.id.throwBtn).getVisibility());
    }

    /** J15: in rearrange mode, a card dragged onto another takes its place; the rest move along. */
    @Test
    public void rearrangeMovesADraggedCard() throws Exception {
        start("N");
        stack("[s03, h06, c09, d12]", "[h03, c06, s09, s12]", "[d03, c08, d10, h12]", "[h05, c08, d13, s01]");
        view(R.id.startGameBtn).performClick();
        List<String> before = tags(play.bottomLayout);
        // The change button switches the human's row into rearrange mode; a second click at the
        // end switches it off.
        view(R.id.changeBtn).performClick();
        idle(100);

        View dragged = play.bottomLayout.getChildAt(3);
        View target = play.bottomLayout.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Pressing a card in this mode starts its drag and hides the card until it is dropped.
        dragged.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.INVISIBLE, dragged.getVisibility());
        for (int action : new int[] {DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP}) {
            // The local state names the dragged view, so the drop target knows which card is
            // arriving.
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build());
        }

        // The card at index 3 lands at index 1, and the cards from 1 on shift right: [0, 3, 1, 2]
        // of the old order.
        assertEquals(Arrays.asList(before.get(0), before.get(3), before.get(1), before.get(2)), tags(play.bottomLayout));
        assertEquals(View.VISIBLE, dragged.getVisibility());
        // Only the display order changes; the hand holds the same cards.
        assertEquals(new HashSet<>(before), hand(3));
        view(R.id.changeBtn).performClick();
        assertFalse(play.canChangeCards);
    }

    /** J18: back asks first; yes saves the time gained and leaves. */
    @Test
    public void backConfirmsSavesTimeAndLeaves() throws Exception {
        start("N");
        // A time gained of 2.6 must show up as 3 added to the stored time.
        play.totTimeGained = 2.6f;
        int time = Math.max(activity.mBillUtil.getMTime(), 0);
        activity.onBackPressed();
        // Back only opens the confirmation dialog; the activity keeps running until the dialog is
        // answered.
        assertFalse(activity.isFinishing());

        // Confirming in the latest dialog saves the time and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_image).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(time + 3, activity.mBillUtil.getMTime());
    }
}
