package com.google.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brilenia.murlan.util.db.model.Player;
import com.brilenia.murlan.util.db.model.RealTimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DatabaseServer;

/**
 * The rules of the database replacement that the multiplayer jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseReplacementTest {

    /** Records what a value listener is told: the message string, or "-" for no data. */
    private static ValueEventListener recorder(final List<String> seen) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                RealTimeMessage msg = dataSnapshot.getValue(RealTimeMessage.class);
                seen.add(msg == null ? "-" : msg.getSenderParticipantId() + ":" + msg.getMessageString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                seen.add("cancelled");
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachWriteToASlotReachesTheListenerInOrderAfterTheInitialEvent() {
        DatabaseReference slot = FirebaseDatabase.getInstance().getReference("rooms/r1/players/p2/message");
        slot.setValue(new RealTimeMessage("p1", "STARTER", 1));
        List<String> seen = new ArrayList<>();
        ValueEventListener listener = slot.addValueEventListener(recorder(seen));
        idle();
        assertEquals(List.of("p1:STARTER"), seen);

        slot.setValue(new RealTimeMessage("p1", "throw 3H", 1));
        slot.setValue(new RealTimeMessage("p3", "pass", 1));
        slot.setValue(new RealTimeMessage("p3", "pass", 1)); // changes nothing: no event
        slot.setValue(new RealTimeMessage("p4", "throw 5S", 1));
        assertEquals("never inside the call", 1, seen.size());
        idle();
        assertEquals(List.of("p1:STARTER", "p1:throw 3H", "p3:pass", "p4:throw 5S"), seen);

        slot.removeEventListener(listener);
        slot.setValue(new RealTimeMessage("p1", "late", 1));
        idle();
        assertEquals(4, seen.size());
    }

    @Test
    public void nullDeletesAndEmptyParentsGo() {
        DatabaseReference room = FirebaseDatabase.getInstance().getReference("rooms/r2");
        room.child("players/p1/lastActived").setValue(5L);
        final List<String> events = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("rooms").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                events.add("added " + dataSnapshot.getKey() + " " + dataSnapshot.getValue());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                events.add("changed " + dataSnapshot.getKey());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                events.add("removed " + dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        room.child("players/p1/lastActived").setValue(null);
        final List<Boolean> exists = new ArrayList<>();
        room.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                exists.add(dataSnapshot.exists());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        assertEquals(List.of("added r2 {players={p1={lastActived=5}}}", "removed r2"), events);
        assertEquals(List.of(false), exists);
    }

    @Test
    public void queriesFilterSortAndLimitAsTheCallersUseThem() {
        DatabaseReference players = FirebaseDatabase.getInstance().getReference("players");
        String[][] rows = {{"g3", "Anna"}, {"g1", "Andi"}, {"g2", "Bora"}, {"g4", "Ana"}};
        for (String[] row : rows) {
            players.child(row[0]).setValue(new Player("acc", row[1], row[1].toLowerCase(), true, 1L, row[0], null));
        }
        Map<String, Object> quick = new HashMap<>();
        quick.put("roomType", "quick");
        FirebaseDatabase.getInstance().getReference("rooms/q1").setValue(quick);
        FirebaseDatabase.getInstance().getReference("rooms/q2/roomType").setValue("invite");

        final List<String> found = new ArrayList<>();
        ValueEventListener names = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Object value = child.getValue();
                    found.add(value instanceof Map ? child.getKey() : "leaf");
                }
                found.add("|");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        players.orderByChild("displayNameLower").startAt("an").endAt("an\uf8ff").limitToFirst(2)
                .addListenerForSingleValueEvent(names);
        FirebaseDatabase.getInstance().getReference("rooms").orderByChild("roomType").equalTo("quick")
                .addListenerForSingleValueEvent(names);
        players.child("g1/displayName").orderByValue().equalTo("Andi").addListenerForSingleValueEvent(names);
        idle();
        // "ana" < "andi" < "anna" (cut by the limit); a query filters children, and a leaf has none
        assertEquals(List.of("g4", "g1", "|", "q1", "|", "|"), found);

        final List<Player> read = new ArrayList<>();
        players.child("g2").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read.add(dataSnapshot.getValue(Player.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        assertEquals("Bora", read.get(0).getDisplayName());
        assertTrue(read.get(0).isActive());
        assertEquals(null, read.get(0).getKey());
    }

    /** Runs the main thread's events until the condition holds (the server's writes come on other threads). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static String last(List<String> seen) {
        return seen.isEmpty() ? null : seen.get(seen.size() - 1);
    }

    @Test
    public void twoDevicesShareTheServersTreeInItsOrder() throws Exception {
        DatabaseServer server = new DatabaseServer(0);
        server.start();
        try {
            FirebaseDatabase deviceA = new FirebaseDatabase("localhost:" + server.getPort());
            FirebaseDatabase deviceB = new FirebaseDatabase("localhost:" + server.getPort());
            DatabaseReference slotAtB = deviceB.getReference("rooms/r3/players/p1/message");
            DatabaseReference slotAtA = deviceA.getReference("rooms/r3/players/p1/message");
            slotAtB.setValue(new RealTimeMessage("p2", "STARTER", 1));
            final List<String> seenByA = new ArrayList<>();
            slotAtA.addValueEventListener(recorder(seenByA));
            idleUntil(() -> "p2:STARTER".equals(last(seenByA)));
            final List<String> seenByB = new ArrayList<>();
            slotAtB.addValueEventListener(recorder(seenByB));
            idle();

            slotAtA.setValue(new RealTimeMessage("p2", "throw 3H", 1));
            slotAtA.setValue(new RealTimeMessage("p3", "pass", 1));
            slotAtA.setValue(new RealTimeMessage("p4", "throw 5S", 1));
            idleUntil(() -> seenByB.size() == 4);
            assertEquals(List.of("p2:STARTER", "p2:throw 3H", "p3:pass", "p4:throw 5S"), seenByB);
            assertEquals(seenByB, seenByA.subList(seenByA.size() - 4, seenByA.size()));

            server.stop();
            idleUntil(() -> "cancelled".equals(last(seenByB)));
        } finally {
            server.stop();
        }
    }
}
