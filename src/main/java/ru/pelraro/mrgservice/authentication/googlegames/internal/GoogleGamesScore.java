/*
 * Adapts a Play Games leaderboard score to the MRGSScore interface, pairing it with the
 * leaderboard id and a user. Each pair of getters, prefixed and unprefixed, returns the same
 * value, and rank and score values are read from the wrapped score on every call instead of being
 * copied.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import ru.pelraro.mrgservice.authentication.MRGSScore;
import ru.pelraro.mrgservice.authentication.MRGSUser;

final class GoogleGamesScore implements MRGSScore {
    @NonNull
    private final String leaderBoardId;
    @NonNull
    private final LeaderboardScore score;
    /**
     * The user supplied by the caller; GoogleGamesLeaderBoards passes the current signed-in user
     * here for every score it builds.
     */
    @NonNull
    private final MRGSUser player;

    GoogleGamesScore(@NonNull String leaderBoardId, @NonNull LeaderboardScore score, @NonNull MRGSUser player) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
    }

    @Override
    @NonNull
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    @NonNull
    public String leaderboardId() {
        return leaderBoardId;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @Override
    public long rank() {
        return score.getRank();
    }

    @NonNull
    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @NonNull
    @Override
    public String displayRank() {
        return score.getDisplayRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Override
    public long rawScore() {
        return score.getRawScore();
    }

    @NonNull
    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @NonNull
    @Override
    public String displayScore() {
        return score.getDisplayScore();
    }

    @NonNull
    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @NonNull
    @Override
    public MRGSUser player() {
        return player;
    }
}
