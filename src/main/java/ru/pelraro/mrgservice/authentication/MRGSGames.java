package ru.pelraro.mrgservice.authentication;

/**
 * Achievements and leaderboards of a games network.
 */
public interface MRGSGames {
    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
