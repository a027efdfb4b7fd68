package com.google.android.gms.games.leaderboard;

import android.net.Uri;

/**
 * Stand-in for one player's score on a leaderboard.
 */
public final class LeaderboardScore {

    private final long rawScore;
    private final String scoreHolderDisplayName;
    private final Uri scoreHolderImageUri;

    LeaderboardScore(long rawScore, String scoreHolderDisplayName, Uri scoreHolderImageUri) {
        this.rawScore = rawScore;
        this.scoreHolderDisplayName = scoreHolderDisplayName;
        this.scoreHolderImageUri = scoreHolderImageUri;
    }

    public long getRawScore() {
        return rawScore;
    }

    /** The score as shown: the plain number of points. */
    public String getDisplayScore() {
        // Play Games formats the display score by the leaderboard's own score format, for example
        // with digit grouping or as a time; this stub always gives the bare raw number.
        return String.valueOf(rawScore);
    }

    public String getScoreHolderDisplayName() {
        return scoreHolderDisplayName;
    }

    public Uri getScoreHolderHiResImageUri() {
        return scoreHolderImageUri;
    }

    @Override
    public String toString() {
        return scoreHolderDisplayName + "=" + rawScore;
    }
}
