package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

/**
 * The player's achievements.
 */
public interface MRGSAchievements {

    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void increment(String achievementId, int numSteps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int steps, MRGSAchievementCallback callback);

    interface MRGSAchievement {
        String getAchievementId();

        String achievementId();

        String getName();

        String name();

        String getDescription();

        String description();

        boolean isIncremental();

        int getState();

        int state();

        int getCurrentSteps();

        int currentSteps();

        int getTotalSteps();

        int totalSteps();

        double getCompletionPercent();

        double completionPercent();
    }

    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }

    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
