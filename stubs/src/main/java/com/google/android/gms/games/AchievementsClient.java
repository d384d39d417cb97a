// Stand-in for Google Play Games' achievements client of a signed-in account: it keeps the account's progress.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AchievementsClient {
    private final String accountId;

    AchievementsClient(String accountId) {
        this.accountId = accountId;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (Games.class) {
            List<Achievement> list = new ArrayList<>();
            for (String id : Games.achievements.keySet()) {
                list.add(current(id));
            }
            return Task.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        update(id, Achievement.STATE_UNLOCKED, -1);
    }

    public Task<Void> revealImmediate(String id) {
        synchronized (Games.class) {
            Achievement achievement = current(id);
            if (achievement == null) {
                return unknown(id);
            }
            if (achievement.getState() == Achievement.STATE_HIDDEN) {
                update(id, Achievement.STATE_REVEALED, -1);
            }
            return Task.forResult(null);
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (Games.class) {
            Achievement achievement = current(id);
            if (achievement != null) {
                update(id, -1, achievement.getCurrentSteps() + numSteps);
            }
        }
    }

    /** @return whether the achievement got unlocked by the call */
    public Task<Boolean> setStepsImmediate(String id, int steps) {
        synchronized (Games.class) {
            Achievement before = current(id);
            if (before == null || before.getType() != Achievement.TYPE_INCREMENTAL) {
                return unknown(id);
            }
            Achievement after = update(id, -1, Math.max(steps, before.getCurrentSteps()));
            return Task.forResult(before.getState() != Achievement.STATE_UNLOCKED && after.getState() == Achievement.STATE_UNLOCKED);
        }
    }

    private Achievement current(String id) {
        Map<String, Achievement> mine = Games.progress.get(accountId);
        Achievement achievement = mine != null ? mine.get(id) : null;
        return achievement != null ? achievement : Games.achievements.get(id);
    }

    /** Sets a state and/or steps (-1 keeps it); reaching the total steps unlocks. */
    private Achievement update(String id, int state, int steps) {
        synchronized (Games.class) {
            Achievement old = current(id);
            if (old == null) {
                return null;
            }
            int newSteps = Math.min(steps >= 0 ? steps : old.getCurrentSteps(), old.getTotalSteps());
            int newState = state >= 0 ? state : old.getState();
            if (old.getType() == Achievement.TYPE_INCREMENTAL && newSteps >= old.getTotalSteps()) {
                newState = Achievement.STATE_UNLOCKED;
            }
            if (old.getState() == Achievement.STATE_UNLOCKED) {
                newState = Achievement.STATE_UNLOCKED;
            }
            Achievement achievement = new Achievement(id, old.getName(), old.getDescription(), old.getType(), newState, newSteps, old.getTotalSteps());
            if (!Games.progress.containsKey(accountId)) {
                Games.progress.put(accountId, new HashMap<String, Achievement>());
            }
            Games.progress.get(accountId).put(id, achievement);
            return achievement;
        }
    }

    private static <T> Task<T> unknown(String id) {
        return Task.forException(new ApiException(CommonStatusCodes.DEVELOPER_ERROR, "Unknown achievement " + id));
    }
}
