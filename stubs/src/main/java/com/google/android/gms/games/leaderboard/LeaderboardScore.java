// Stand-in for a Google Play Games score: its rank in the leaderboard and its value.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(long rank, long rawScore) {
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }
}
