// Stand-in for Google Play Games' leaderboards client of a signed-in account. Each leaderboard keeps every player's
// best score (by its score order); scores are ranked from the best, for all time spans and collections alike.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LeaderboardsClient {
    public static final int PAGE_DIRECTION_PREV = 0;
    public static final int PAGE_DIRECTION_NEXT = 1;

    private final String accountId;

    LeaderboardsClient(String accountId) {
        this.accountId = accountId;
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        synchronized (Games.class) {
            return Task.forResult(new AnnotatedData<>(new LeaderboardBuffer(new ArrayList<>(Games.leaderboards.values()))));
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        synchronized (Games.class) {
            return Games.leaderboards.containsKey(leaderboardId)
                    ? Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId))
                    : Task.<Intent>forException(unknown(leaderboardId));
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (Games.class) {
            Leaderboard leaderboard = Games.leaderboards.get(leaderboardId);
            if (leaderboard == null) {
                return;
            }
            Map<String, Long> board = Games.scores.get(leaderboardId);
            String playerId = Games.playerId(accountId);
            Long best = board.get(playerId);
            if (best == null || better(leaderboard, score, best)) {
                board.put(playerId, score);
            }
        }
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        synchronized (Games.class) {
            List<String> ranking = ranking(leaderboardId);
            if (ranking == null) {
                return Task.forException(unknown(leaderboardId));
            }
            int index = ranking.indexOf(Games.playerId(accountId));
            return Task.forResult(new AnnotatedData<>(index < 0 ? null : score(leaderboardId, ranking, index)));
        }
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        synchronized (Games.class) {
            List<String> ranking = ranking(leaderboardId);
            int index = ranking != null ? ranking.indexOf(Games.playerId(accountId)) : -1;
            return page(leaderboardId, Math.max(0, index - maxResults / 2), maxResults);
        }
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        if (buffer.getCount() == 0) {
            return page(buffer.getLeaderboardId(), 0, maxResults);
        }
        int first = (int) buffer.get(0).getRank() - 1;
        int last = (int) buffer.get(buffer.getCount() - 1).getRank() - 1;
        return pageDirection == PAGE_DIRECTION_NEXT
                ? page(buffer.getLeaderboardId(), last + 1, maxResults)
                : page(buffer.getLeaderboardId(), Math.max(0, first - maxResults), Math.min(maxResults, first));
    }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int from, int count) {
        synchronized (Games.class) {
            List<String> ranking = ranking(leaderboardId);
            if (ranking == null) {
                return Task.forException(unknown(leaderboardId));
            }
            List<LeaderboardScore> page = new ArrayList<>();
            for (int i = from; i < Math.min(ranking.size(), from + count); i++) {
                page.add(score(leaderboardId, ranking, i));
            }
            return Task.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, page))));
        }
    }

    /** @return the player ids from the best score down, null for an unknown leaderboard */
    private static List<String> ranking(String leaderboardId) {
        final Leaderboard leaderboard = Games.leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return null;
        }
        final Map<String, Long> board = Games.scores.get(leaderboardId);
        List<String> ranking = new ArrayList<>(board.keySet());
        ranking.sort((a, b) -> better(leaderboard, board.get(a), board.get(b)) ? -1 : better(leaderboard, board.get(b), board.get(a)) ? 1 : 0);
        return ranking;
    }

    private static LeaderboardScore score(String leaderboardId, List<String> ranking, int index) {
        return new LeaderboardScore(index + 1, Games.scores.get(leaderboardId).get(ranking.get(index)));
    }

    private static boolean better(Leaderboard leaderboard, long score, long than) {
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER ? score > than : score < than;
    }

    private static ApiException unknown(String leaderboardId) {
        return new ApiException(CommonStatusCodes.DEVELOPER_ERROR, "Unknown leaderboard " + leaderboardId);
    }

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
