// Stand-in for Google Play Games services (v1): the clients of a signed-in account, and the games' data they work
// on in place of Google's servers: the players of the accounts, the game's achievements and leaderboards (set by a
// test), each account's achievement progress and the scores submitted.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Games {
    static final Map<String, Player> players = new HashMap<>();
    static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    static final Map<String, Map<String, Achievement>> progress = new HashMap<>();
    static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
    static final Map<String, Map<String, Long>> scores = new HashMap<>();

    private Games() {
    }

    /** Drops every player, achievement, leaderboard and score. */
    public static synchronized void reset() {
        players.clear();
        achievements.clear();
        progress.clear();
        leaderboards.clear();
        scores.clear();
    }

    /** The Games player of a Google account. */
    public static synchronized void setPlayer(String accountId, Player player) {
        players.put(accountId, player);
    }

    /** An achievement of the game; incremental when totalSteps > 0. */
    public static synchronized void addAchievement(String id, String name, String description, int totalSteps) {
        achievements.put(id, new Achievement(id, name, description,
                totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static synchronized void addLeaderboard(String id, String name, int scoreOrder) {
        leaderboards.put(id, new Leaderboard(id, name, scoreOrder));
        scores.put(id, new HashMap<String, Long>());
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account.getId());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }

    static String playerId(String accountId) {
        Player player = players.get(accountId);
        return player != null ? player.getPlayerId() : accountId;
    }
}
