package ru.pelraro.mrgservice.authentication;

/**
 * A score in a leaderboard.
 */
public interface MRGSScore {
    String getLeaderboardId();

    String leaderboardId();

    long getRank();

    long rank();

    String getDisplayRank();

    String displayRank();

    long getRawScore();

    long rawScore();

    String getDisplayScore();

    String displayScore();

    MRGSUser getPlayer();

    MRGSUser player();
}
