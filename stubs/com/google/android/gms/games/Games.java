package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brilenia.murlan.log.LocalLog;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Play Games on this device: the signed-in player of a client, leaderboards kept in
 * memory, achievements kept in memory per account, the current game, and the real-time
 * messaging entry point (a no-op: the game's messages go through the database).
 */
public final class Games {

    private static final LocalLog log = new LocalLog(Games.class);

    public static final Api API = new Api("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }

    /**
     * Signs the client's player out: the session ends, and a later connect() signs in again.
     */
    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    /**
     * The account signed in on the client, or IllegalStateException when it is not connected.
     */
    private static String signedInAccount(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        return client.getAccountName();
    }

    public static final class Players {

        private Players() {
        }

        /**
         * The signed-in player: the id comes from the account, the picture is the game's icon.
         */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            String id = getCurrentPlayerId(client);
            Context context = client.getContext();
            Uri icon = Uri.parse("android.resource://" + context.getPackageName() + "/"
                    + context.getApplicationInfo().icon);
            return new Player(id, client.getPlayerName(), icon);
        }

        /**
         * "g" and 19-20 digits taken from a hash of the account: stable, and distinct per account.
         */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            String account = signedInAccount(client).toLowerCase();
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
                long n = 0;
                for (int i = 0; i < 8; i++) {
                    n = (n << 8) | (hash[i] & 0xff);
                }
                return "g" + Long.toUnsignedString(n);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Achievements {

        /** Steps reached per account and achievement id. */
        private static final Map<String, Map<String, Integer>> steps = new HashMap<String, Map<String, Integer>>();
        /** Achievement ids unlocked per account. */
        private static final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();

        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String id) {
            String account = signedInAccount(client);
            if (!unlocked.containsKey(account)) {
                unlocked.put(account, new HashSet<String>());
            }
            if (unlocked.get(account).add(id)) {
                log.debug("[unlock] " + account + " unlocked " + id);
            }
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            String account = signedInAccount(client);
            if (!steps.containsKey(account)) {
                steps.put(account, new HashMap<String, Integer>());
            }
            Map<String, Integer> accountSteps = steps.get(account);
            Integer reached = accountSteps.get(id);
            // Play Games caps an incremental achievement's steps at its total and unlocks it on
            // reaching that total; here the steps grow without bound, and no step count ever
            // unlocks it.
            accountSteps.put(id, (reached == null ? 0 : reached) + numSteps);
            log.debug("[increment] " + account + " " + id + " at " + accountSteps.get(id));
        }

        /**
         * The achievements screen's intent, carrying the player's unlocked ids ("unlocked") and
         * steps per id ("steps").
         */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            String account = signedInAccount(client);
            ArrayList<String> ids = new ArrayList<String>();
            if (unlocked.containsKey(account)) {
                ids.addAll(new TreeSet<String>(unlocked.get(account)));
            }
            Bundle reached = new Bundle();
            if (steps.containsKey(account)) {
                for (Map.Entry<String, Integer> e : steps.get(account).entrySet()) {
                    reached.putInt(e.getKey(), e.getValue());
                }
            }
            return new Intent("standin.games.SHOW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", ids)
                    .putExtra("steps", reached);
        }
    }

    public static final class GamesMetadata {

        private GamesMetadata() {
        }

        /**
         * This game: the package of the client's app and its label.
         */
        public static Game getCurrentGame(GoogleApiClient client) {
            signedInAccount(client);
            Context context = client.getContext();
            return new Game(context.getPackageName(),
                    String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }
    }

    public static final class RealTimeMultiplayer {

        private RealTimeMultiplayer() {
        }

        /**
         * Drops the message: the game's real messaging goes through the database.
         */
        public static void sendUnreliableMessage(GoogleApiClient client, byte[] message, String roomId,
                                                 String recipientParticipantId) {
        }
    }
}
