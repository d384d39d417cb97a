/*
 * Adapts a Play Games Achievement to MRGSAchievement. Each property has a getX and a plain-named
 * alias that return the same value. Step counts and completion are normalised for achievements
 * that are not incremental.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import com.google.android.gms.games.achievement.Achievement;

import ru.pelraro.mrgservice.authentication.MRGSAchievements;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {
    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public String achievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String name() {
        return achievement.getName();
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public String description() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        // Only TYPE_INCREMENTAL counts; every other type gets zero steps and a binary completion.
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int state() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        // Non-incremental achievements report 0, so callers never read steps the type does not
        // have.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int currentSteps() {
        return getCurrentSteps();
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public int totalSteps() {
        return getTotalSteps();
    }

    /**
     * Returns a fraction, not a percent: non-incremental gives 1.0 if unlocked, else 0.0;
     * incremental with a total of 0 gives -1.0; otherwise 3 of 10 steps gives 0.3.
     */
    @Override
    public double getCompletionPercent() {
        if (!isIncremental()) {
            return getState() == Achievement.STATE_UNLOCKED ? 1d : 0d;
        }
        if (getTotalSteps() == 0) {
            return -1d;
        }
        return ((double) getCurrentSteps()) / getTotalSteps();
    }

    @Override
    public double completionPercent() {
        return getCompletionPercent();
    }
}
