/*
 * Runs achievement operations through the Play Games AchievementsClient for an optional signed-in
 * account. Every String-id operation checks its arguments first, then login, then the current
 * activity, and reports an early failure to the callback. Only after that does it get a client
 * bound to that activity and account. getList, showAll, reveal and setSteps report only after the
 * returned task finishes. unlock and increment report success right after issuing the call. The
 * overloads taking an MRGSAchievement just forward its id.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAchievements;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class GoogleGamesAchievements implements MRGSAchievements {
    /**
     * Request code passed with the achievements screen intent.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Set once at construction; when empty, every operation ends in AuthErrors.notLoggedIn().
     */
    private final Optional<GoogleSignInAccount> signInAccount;

    GoogleGamesAchievements(Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
    }

    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload, MRGSAchievementListCallback callback) {
        MRGSLog.function();
        // The callback is checked before the login and activity checks, since those report through
        // it.
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The client is bound to whichever activity is current at call time; with none, the
        // operation fails with activityNotAttached.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // forceReload is passed straight to the client's load.
        Games.getAchievementsClient(activity, signInAccount.get())
            .load(forceReload)
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    return;
                }
                // Unwraps the buffer from the task's annotated data; a null buffer is treated as
                // an API error.
                AchievementBuffer achievements = task.getResult().get();
                if (achievements == null) {
                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                    return;
                }
                // Each buffer entry is wrapped in a GoogleGamesAchievement, keeping the buffer's
                // order.
                List<MRGSAchievement> achievementList = new ArrayList<>(achievements.getCount());
                for (int i = 0; i < achievements.getCount(); i++) {
                    Achievement achievement = achievements.get(i);
                    achievementList.add(new GoogleGamesAchievement(achievement));
                }
                callback.onSuccess(achievementList);
            });
    }

    @Override
    public void showAll(MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // Success is reported once the achievements screen has been launched, not when the user
        // leaves it.
        Games.getAchievementsClient(activity, signInAccount.get())
            .getAchievementsIntent()
            .addOnSuccessListener(intent -> {
                activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                callback.onSuccess();
            })
            .addOnFailureListener(e ->
                callback.onError(
                    AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage())
                )
            );

    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();

        // The achievement is dereferenced before any null check, so it must be non-null.
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // Fire and forget: success is reported right away, without waiting for the unlock to be
        // confirmed.
        Games.getAchievementsClient(activity, signInAccount.get())
            .unlock(achievementId);
        callback.onSuccess(achievementId);
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();

        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // revealImmediate returns a task, so success or failure is reported only when it
        // completes.
        Games.getAchievementsClient(activity, signInAccount.get())
            .revealImmediate(achievementId)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                }
            });
    }


    @Override
    public void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        // The achievement must be non-null, since its id is read before any check.
        increment(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void increment(String achievementId, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // Like unlock, the step increase is not awaited and success is reported immediately.
        Games.getAchievementsClient(activity, signInAccount.get())
             .increment(achievementId, numSteps);
        callback.onSuccess(achievementId);
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();

        setSteps(achievement.getAchievementId(), steps, callback);
    }

    @Override
    public void setSteps(String achievementId, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        final AchievementsClient achievementsClient = Games.getAchievementsClient(activity, signInAccount.get());
        // Sets the absolute step count and waits for the task before reporting, unlike increment.
        achievementsClient.setStepsImmediate(achievementId, steps)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                }
            });
    }


}
