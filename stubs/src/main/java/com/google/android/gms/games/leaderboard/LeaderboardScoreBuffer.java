// Stand-in for Google Play Games' loaded page of scores of a leaderboard.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {
    private final String leaderboardId;
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(String leaderboardId, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.scores = new ArrayList<>(scores);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }
}
