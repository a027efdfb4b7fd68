package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.DatabaseServer;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * a location of the tree, written with setValue (a model bean, a map, a String, a number or a
 * Boolean; null deletes, and parents left empty go too) and watched through the listeners of
 * {@link Query}.
 */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, 0);
    }

    /** The location below this one; the path may hold several keys ("invites/roomId"). */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(DatabaseServer.split(path));
        return new DatabaseReference(database, childPath);
    }

    /** A new child with a unique key that sorts after those pushed before it. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        database.write(path, Values.toTree(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    /** 8 characters of the time in ms, then 12 random ones, counted up within one millisecond. */
    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            for (; lastPushRandom[i] == PUSH_CHARS.length() - 1; i--) {
                lastPushRandom[i] = 0;
            }
            lastPushRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(PUSH_CHARS.length());
            }
        }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        }
        for (int r : lastPushRandom) {
            key.append(PUSH_CHARS.charAt(r));
        }
        return key.toString();
    }
}
