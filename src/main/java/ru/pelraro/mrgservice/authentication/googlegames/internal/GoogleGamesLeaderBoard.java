/*
 * Wraps a Play Games Leaderboard as an MRGSLeaderboard, forwarding each call to it. Each id and
 * name accessor pair returns the same value. The score-order check is the only derived result.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;

import ru.pelraro.mrgservice.authentication.MRGSLeaderBoards;

final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    @NonNull
    private final Leaderboard leaderboard;

    public GoogleGamesLeaderBoard(@NonNull final Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return this.leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String leaderboardId() {
        return this.leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getName() {
        return this.leaderboard.getDisplayName();
    }

    @NonNull
    @Override
    public String name() {
        return this.leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending() {
        // True exactly when the score order equals SCORE_ORDER_LARGER_IS_BETTER; every other order
        // gives false.
        return this.leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
    }
}
