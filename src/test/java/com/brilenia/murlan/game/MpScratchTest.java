package com.brilenia.murlan.game;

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
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MpScratchTest {

    static final String[] NAMES = {"Anna", "Bruno", "Carla", "Dino"};
    List<MultiplRealTimeActivity> devs = new ArrayList<>();
    List<org.robolectric.android.controller.ActivityController<MultiplRealTimeActivity>> ctrls = new ArrayList<>();

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    String dump(MultiplRealTimeActivity a) throws Exception {
        MultiPlayerGamePlay g = (MultiPlayerGamePlay) field(a, "gamePlay");
        StringBuilder sb = new StringBuilder();
        sb.append(field(a, "myDisplayName")).append(" my=").append(g.myIndex).append(" act=").append(g.activePlayerIndex)
                .append(" first=").append(g.first2StartIndex).append(" last=").append(g.lastThrownIndex)
                .append(" screen=").append(a.mCurScreen == R.id.screen_game ? "game" : "" + a.mCurScreen);
        int[] names = {R.id.playerMltp_0, R.id.playerMltp_1, R.id.playerMltp_2, R.id.playerMltp_3};
        int[] cards = {R.id.player_cardsMltp_0, R.id.player_cardsMltp_1, R.id.player_cardsMltp_2, R.id.player_cardsMltp_3};
        for (int i = 0; i < 4; i++) {
            sb.append(" | ").append(((TextView) a.findViewById(names[i])).getText())
                    .append(((TextView) a.findViewById(cards[i])).getText());
        }
        ViewGroup center = a.findViewById(R.id.centerLayoutMltp);
        sb.append(" center=").append(center.getChildCount());
        if (center.getChildCount() > 0) {
            View last = center.getChildAt(center.getChildCount() - 1);
            sb.append(" lastTag=").append(last instanceof LinearLayout ? "list" + ((LinearLayout) last).getChildCount() + ":" + ((LinearLayout) last).getChildAt(0).getTag() : last.getTag());
        }
        sb.append(" bottom=").append(((ViewGroup) a.findViewById(R.id.bottomLayoutMltp)).getChildCount());
        return sb.toString();
    }

    java.util.Map<String, Integer> seenMismatch = new HashMap<>();

    java.util.Set<Object> gone = new java.util.HashSet<>();
    java.util.Set<Object> seenDialogs = new java.util.HashSet<>();
    java.util.Map<String, Integer> maxPending = new java.util.TreeMap<>();

    int pending(Object runnable) throws Exception {
        if (runnable == null) return 0;
        android.os.MessageQueue q = Looper.getMainLooper().getQueue();
        Field mf = android.os.MessageQueue.class.getDeclaredField("mMessages");
        mf.setAccessible(true);
        Field nf = android.os.Message.class.getDeclaredField("next");
        nf.setAccessible(true);
        int n = 0;
        synchronized (q) {
            for (android.os.Message m = (android.os.Message) mf.get(q); m != null; m = (android.os.Message) nf.get(m)) {
                if (m.getCallback() == runnable) n++;
            }
        }
        return n;
    }

    void countPending() throws Exception {
        for (MultiplRealTimeActivity a : devs) {
            MultiPlayerGamePlay g = (MultiPlayerGamePlay) field(a, "gamePlay");
            String n = (String) field(a, "myDisplayName");
            maxPending.merge(n + " poller", pending(g.dequeueCronRunnable), Math::max);
            maxPending.merge(n + " countdown", pending(field(g, "lStartingRunable")), Math::max);
        }
    }

    String check() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (MultiplRealTimeActivity owner : devs) {
            if (gone.contains(owner)) continue;
            MultiPlayerGamePlay og = (MultiPlayerGamePlay) field(owner, "gamePlay");
            if (og.game == null || og.game.getPlayers()[og.myIndex] == null) return "";
            java.util.Set<String> mine = new java.util.TreeSet<>(og.game.getPlayers()[og.myIndex].getHand().getCardsM().keySet());
            for (MultiplRealTimeActivity a : devs) {
                if (gone.contains(a)) continue;
                MultiPlayerGamePlay g = (MultiPlayerGamePlay) field(a, "gamePlay");
                if (g.game == null || g.game.getPlayers()[og.myIndex] == null) continue;
                java.util.Set<String> seen = new java.util.TreeSet<>(g.game.getPlayers()[og.myIndex].getHand().getCardsM().keySet());
                String key = og.myIndex + "@" + field(a, "myDisplayName") + seen + mine;
                int c = seenMismatch.merge(key, 1, Integer::sum);
                if (!seen.equals(mine) && c == 5) sb.append("MISMATCH seat ").append(og.myIndex).append(" on ").append(field(a, "myDisplayName")).append(": ").append(seen).append(" vs own ").append(mine).append("\n");
            }
        }
        for (int seat = 0; seat < 4; seat++) {
            java.util.Set<String> ref = null;
            for (MultiplRealTimeActivity a : devs) {
                if (gone.contains(a)) continue;
                MultiPlayerGamePlay g = (MultiPlayerGamePlay) field(a, "gamePlay");
                if (g.game == null || g.game.getPlayers()[seat] == null) continue;
                java.util.Set<String> seen = new java.util.TreeSet<>(g.game.getPlayers()[seat].getHand().getCardsM().keySet());
                if (ref == null) { ref = seen; continue; }
                String key = "x" + seat + "@" + field(a, "myDisplayName") + seen + ref;
                int c = seenMismatch.merge(key, 1, Integer::sum);
                if (!seen.equals(ref) && c == 5) sb.append("DISAGREE seat ").append(seat).append(" on ").append(field(a, "myDisplayName")).append(": ").append(seen).append(" vs ").append(ref).append("\n");
            }
        }
        for (MultiplRealTimeActivity a : devs) {
            if (gone.contains(a)) continue;
            View eh = a.findViewById(R.id.endHandLayoutMltp);
            if (eh != null && eh.getParent() != null && eh.getVisibility() == View.VISIBLE && ((View) eh.getParent()).getId() == R.id.centerLayoutMltp && ((ViewGroup) a.findViewById(R.id.centerLayoutMltp)).indexOfChild(eh) >= 0) {
                int[] n = {R.id.player_name_pointsMltp0, R.id.player_name_pointsMltp1, R.id.player_name_pointsMltp2, R.id.player_name_pointsMltp3};
                int[] t = {R.id.totPointsMltp0, R.id.totPointsMltp1, R.id.totPointsMltp2, R.id.totPointsMltp3};
                int[] pt = {R.id.pointsMltp0, R.id.pointsMltp1, R.id.pointsMltp2, R.id.pointsMltp3};
                sb.append("ENDHAND ").append(field(a, "myDisplayName")).append(":");
                for (int i = 0; i < 4; i++) sb.append(" ").append(((TextView) a.findViewById(n[i])).getText()).append(" +").append(((TextView) a.findViewById(pt[i])).getText()).append("=").append(((TextView) a.findViewById(t[i])).getText());
                sb.append(" over=").append(a.findViewById(R.id.gameOverLabelMltp).getVisibility() == View.VISIBLE)
                  .append(" count=").append(((TextView) a.findViewById(R.id.newHandloadingCountText)).getText())
                  .append(" my=").append(((TextView) a.findViewById(R.id.myHighScore)).getText())
                  .append(" time=").append(((TextView) a.findViewById(R.id.time_amount_txt)).getText()).append("\n");
            }
        }
        return sb.toString();
    }

    void bot(MultiplRealTimeActivity a) throws Exception {
        if (a.mCurScreen != R.id.screen_game) return;
        MultiPlayerGamePlay g = (MultiPlayerGamePlay) field(a, "gamePlay");
        ViewGroup bottom = a.findViewById(R.id.bottomLayoutMltp);
        if (g.humanSwapingCard && a.findViewById(R.id.throwCard2ChangeBtnMltp).getVisibility() != View.VISIBLE) {
            for (int i = bottom.getChildCount() - 1; i >= 0; i--) {
                bottom.getChildAt(i).performClick();
                if (a.findViewById(R.id.throwCard2ChangeBtnMltp).getVisibility() == View.VISIBLE) {
                    System.out.println("BOT " + field(a, "myDisplayName") + " gives " + bottom.getChildAt(i).getTag());
                    a.changeCardWithLast(a.findViewById(R.id.throwCard2ChangeBtnMltp));
                    return;
                }
                bottom.getChildAt(i).performClick();
            }
            return;
        }
        if (a.findViewById(R.id.chronometerFrame_3).getVisibility() != View.VISIBLE || g.activePlayerIndex != g.myIndex) return;
        if (g.swapingCards) return;
        if (Boolean.getBoolean("lazy")) return;
        for (int i = bottom.getChildCount() - 1; i >= 0; i--) {
            View c = bottom.getChildAt(i);
            c.performClick();
            if (a.findViewById(R.id.throwBtnMltp).getVisibility() == View.VISIBLE) {
                System.out.println("BOT " + field(a, "myDisplayName") + " throws " + c.getTag());
                a.throwCard(a.findViewById(R.id.throwBtnMltp));
                return;
            }
            c.performClick();
        }
        if (a.findViewById(R.id.passBtnMltp).getVisibility() == View.VISIBLE) {
            System.out.println("BOT " + field(a, "myDisplayName") + " passes");
            a.passHand(a.findViewById(R.id.passBtnMltp));
        } else {
            System.out.println("BOT " + field(a, "myDisplayName") + " cannot throw nor pass");
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.err;
        for (String n : NAMES) {
            System.setProperty("murlan.player", n);
            System.setProperty("murlan.account", n.toLowerCase() + "@example.com");
            org.robolectric.android.controller.ActivityController<MultiplRealTimeActivity> ctl = Robolectric.buildActivity(MultiplRealTimeActivity.class, new Intent()).setup();
            ctrls.add(ctl);
            MultiplRealTimeActivity a = ctl.get();
            idle(500);
            a.mBillUtil.addToTime(60);
            devs.add(a);
        }
        HashMap<String, RoomPlayer> players = new HashMap<>();
        for (MultiplRealTimeActivity a : devs) {
            String id = (String) field(a, "mMyId");
            RoomPlayer p = new RoomPlayer(id, (String) field(a, "myDisplayName"), "Y", true, new Date().getTime(),
                    (String) field(a, "myIconImageUri"), null, 2);
            players.put(id, p);
        }
        Room room = new Room("room1", new Date().getTime(), 4, 4, players);
        FirebaseDatabase.getInstance().getReference("rooms/room1").setValue(room);
        idle(200);
        room.setRoomId("room1");
        for (MultiplRealTimeActivity a : devs) {
            a.onActivityResult(WaitingRoomActivity.RC_WAITING_ROOM, Activity.RESULT_OK, new Intent().putExtra("extraRoom", room));
        }
        String prev = "";
        for (int s = 0; s < Integer.getInteger("steps", 600); s++) {
            idle(Integer.getInteger("stepms", 1000));
            String leave = System.getProperty("leave", "");
            for (String spec : leave.split(",")) {
                if (spec.isEmpty()) continue;
                String[] kv = spec.split(":");
                if (Integer.parseInt(kv[0]) == s) {
                    int d = Integer.parseInt(kv[1]);
                    System.out.println("LEAVE " + field(devs.get(d), "myDisplayName") + " mode " + kv[2]);
                    if (kv[2].equals("quit")) { devs.get(d).quitGame(null); idle(100); }
                    ctrls.get(d).pause().stop().destroy();
                    gone.add(devs.get(d));
                }
            }
            for (MultiplRealTimeActivity a : devs) if (!gone.contains(a)) bot(a);
            for (android.app.Dialog dl : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (dl.isShowing() && !seenDialogs.contains(dl)) {
                    seenDialogs.add(dl);
                    TextView mt = dl.findViewById(R.id.msgText);
                    StringBuilder sb = new StringBuilder("DIALOG " + (mt != null ? mt.getText() : "?"));
                    ViewGroup lv = dl.findViewById(R.id.msgListView);
                    if (lv != null) for (int i = 0; i < lv.getChildCount(); i++) if (lv.getChildAt(i) instanceof TextView) sb.append(" / ").append(((TextView) lv.getChildAt(i)).getText());
                    System.out.println(sb);
                }
            }
            countPending();
            if (s % 100 == 0) System.out.println("PENDING " + maxPending);
            StringBuilder all = new StringBuilder();
            for (MultiplRealTimeActivity a : devs) if (!gone.contains(a)) all.append(dump(a)).append("\n");
            for (MultiplRealTimeActivity a : devs) if (gone.contains(a)) all.append("ZOMBIE ").append(dump(a)).append(" chrono=").append(a.findViewById(R.id.chronometerFrame_3).getVisibility() == View.VISIBLE).append(" playing=").append(a.mPlaying).append(" polls=").append(pending(((MultiPlayerGamePlay) field(a, "gamePlay")).dequeueCronRunnable)).append("\n");
            String chk = check();
            if (!chk.isEmpty()) all.append(chk).append("\n");
            if (!all.toString().equals(prev)) {
                System.out.println("---- t=" + s);
                System.out.print(all);
                prev = all.toString();
            }
        }
    }
}
