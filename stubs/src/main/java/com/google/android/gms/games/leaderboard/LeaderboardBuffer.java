// Stand-in for Google Play Games' loaded leaderboards.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardBuffer {
    private final List<Leaderboard> leaderboards;

    public LeaderboardBuffer(List<Leaderboard> leaderboards) {
        this.leaderboards = new ArrayList<>(leaderboards);
    }

    public int getCount() {
        return leaderboards.size();
    }

    public Leaderboard get(int position) {
        return leaderboards.get(position);
    }
}
