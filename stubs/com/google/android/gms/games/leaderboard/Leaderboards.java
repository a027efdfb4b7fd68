package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games leaderboards (Games.Leaderboards): this device keeps in memory, per
 * leaderboard id, each player's best score (higher is better), all time and public.
 */
public final class Leaderboards {

    /** Best score per leaderboard id and player id. */
    private final Map<String, Map<String, LeaderboardScore>> boards =
            new HashMap<String, Map<String, LeaderboardScore>>();

    /**
     * Keeps the score when it beats the player's best on that leaderboard.
     */
    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Player player = Games.Players.getCurrentPlayer(client);
        if (!boards.containsKey(leaderboardId)) {
            boards.put(leaderboardId, new HashMap<String, LeaderboardScore>());
        }
        Map<String, LeaderboardScore> board = boards.get(leaderboardId);
        LeaderboardScore best = board.get(player.getPlayerId());
        // Play Games orders each leaderboard as its configuration sets, larger or smaller first;
        // here a larger raw score always wins, and a tie keeps the score already held.
        if (best == null || score > best.getRawScore()) {
            board.put(player.getPlayerId(), new LeaderboardScore(score, player.getDisplayName(),
                    player.getIconImageUri()));
        }
    }

    /**
     * The best maxResults scores, best first. Every score kept is all time and public, so the
     * time span and collection select nothing further.
     */
    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
                                                                      int timeSpan, int collection, int maxResults) {
        // throws IllegalStateException unless a player is signed in, as the service would
        Games.Players.getCurrentPlayerId(client);
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        if (boards.containsKey(leaderboardId)) {
            scores.addAll(boards.get(leaderboardId).values());
        }
        Collections.sort(scores, new Comparator<LeaderboardScore>() {
            @Override
            public int compare(LeaderboardScore a, LeaderboardScore b) {
                return Long.compare(b.getRawScore(), a.getRawScore());
            }
        });
        // Play Games accepts maxResults only from 1 to 25; here any count is taken as given.
        if (scores.size() > maxResults) {
            scores = scores.subList(0, maxResults);
        }
        // Play Games loads the scores from its service and delivers them later; here they are read
        // from memory and sorted during this call.
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new LeaderboardScoreBuffer(scores)));
    }

    /**
     * The leaderboard screen's intent, naming the leaderboard ("leaderboardId").
     */
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        // throws IllegalStateException unless a player is signed in
        Games.Players.getCurrentPlayerId(client);
        return new Intent("standin.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public static final class LoadScoresResult {

        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        @Override
        public String toString() {
            return "LoadScoresResult" + scores;
        }
    }
}
