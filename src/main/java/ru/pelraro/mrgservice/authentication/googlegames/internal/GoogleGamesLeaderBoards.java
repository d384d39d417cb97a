/*
 * Wraps the Google Play Games leaderboards client behind the MRGSLeaderBoards interface, reporting
 * every outcome through the caller's callback instead of return values. Each public operation
 * follows the same path: a login check against the sign-in account fixed at construction, a lookup
 * of the current activity, and then an asynchronous Play Games call whose result is converted into
 * MRGS types. The score queries first ask the authentication object for the current user and only
 * then hit the leaderboard client. Top, player-centered and paged score loads share one piece of
 * state, the last score buffer per leaderboard, which getMoreScores needs as its paging anchor.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSLeaderBoards;
import ru.pelraro.mrgservice.authentication.MRGSScore;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class GoogleGamesLeaderBoards implements MRGSLeaderBoards {
    /**
     * Request code passed to startActivityForResult when a leaderboard screen is opened, so the
     * activity's result handler can match the returning result; it is package-visible so other
     * classes here can compare against it.
     */
    final static int LEADERBOARD_REQUEST_CODE = 2;

    @NonNull
    private final MRGSAuthentication authentication;
    @NonNull
    private final Optional<GoogleSignInAccount> signInAccount;
    /**
     * Last non-empty score buffer loaded for each leaderboard id; it is written and cleared only
     * by getMRGSScores and read only by getMoreScores, so paging works only after a top or
     * player-centered load for that id.
     */
    @NonNull
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    GoogleGamesLeaderBoards(@NonNull MRGSAuthentication authentication,
                            @NonNull Optional<GoogleSignInAccount> signInAccount) {
        this.authentication = authentication;
        this.signInAccount = signInAccount;
        prevResult = new HashMap<>();
    }

    /**
     * Login state is judged solely by whether an account was supplied at construction; the field
     * is final, so an instance never changes from logged out to logged in.
     */
    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    /**
     * Loads the metadata of every leaderboard and hands back one GoogleGamesLeaderBoard per entry;
     * forceReload is passed straight to the client to decide whether cached data may be used.
     */
    @Override
    public void getList(boolean forceReload, @NonNull final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        Games.getLeaderboardsClient(activity, signInAccount.get())
                .loadLeaderboardMetadata(forceReload)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // Something went wrong, handle the error.
                        callback.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
                        return;
                    }

                    // The task result wraps the buffer, and the wrapped data can be null even when
                    // the task itself succeeded, so that case is reported as an API error.
                    LeaderboardBuffer leaderboards = task.getResult().get();
                    if (leaderboards == null) {
                        callback.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
                        return;
                    }
                    // Sized from the buffer count so the list holds exactly one entry per
                    // leaderboard without growing.
                    final List<MRGSLeaderboard> leaderboardList = new ArrayList<>(leaderboards.getCount());
                    for (int i = 0; i < leaderboards.getCount(); ++i) {
                        Leaderboard currentLeaderboard = leaderboards.get(i);
                        leaderboardList.add(new GoogleGamesLeaderBoard(currentLeaderboard));
                    }
                    callback.onSuccess(leaderboardList);
                });
    }

    /**
     * Opens the system screen listing all leaderboards; an empty string is passed as the id in
     * errors because no single leaderboard is involved.
     */
    @Override
    public void showAll(@NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError("", AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError("", AuthErrors.activityNotAttached());
            return;
        }

        Games.getLeaderboardsClient(activity, signInAccount.get())
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> {
                    // The screen is launched before onSuccess fires, so success means the UI was
                    // started, not that the user has finished with it.
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                }).addOnFailureListener(e ->
                callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage())));
    }

    /**
     * Unwraps the leaderboard to its id and defers to the id-based overload, so all checks live in
     * one place.
     */
    @Override
    public void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        show(leaderboard.getLeaderboardId(), callback);
    }

    /**
     * Opens the screen for a single leaderboard; the id is echoed back in every error so the
     * caller can tell which request failed.
     */
    @Override
    public void show(@NonNull final String leaderboardId, @NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        Games.getLeaderboardsClient(activity, signInAccount.get())
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                }).addOnFailureListener(e ->
                callback.onError(leaderboardId, AuthErrors.apiError("GoogleGamesLeaderBoards show error: " + e.getMessage())));
    }

    @Override
    public void submitScore(@NonNull MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        submitScore(leaderboard.getLeaderboardId(), score, callback);
    }

    /**
     * Sends a raw score to the given leaderboard; the result callback is driven by the local
     * checks only.
     */
    @Override
    public void submitScore(@NonNull final String leaderboardId, long score, @NonNull final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // The Task returned by submitScore is not observed, so onSuccess runs synchronously right
        // after the request is handed to the client and echoes the same id and score.
        Games.getLeaderboardsClient(activity, signInAccount.get()).submitScore(leaderboardId, score);
        callback.onSuccess(leaderboardId, score);
    }

    @Override
    public void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback) {
        MRGSLog.function();
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    /**
     * Fetches the signed-in player's own entry for a leaderboard, with timeSpan and collection
     * passed unchanged to the client to pick the period and the player set.
     */
    @Override
    public void getCurrentPlayerScore(@NonNull final String leaderboardId, final int timeSpan, final int collection, @NonNull final MRGSGetScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // The user is resolved first because each resulting score carries it; if that lookup
        // fails, its error is forwarded with the leaderboard id and no leaderboard request is
        // made.
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                Games.getLeaderboardsClient(activity, signInAccount.get())
                        .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                // Fallback text used when the task carries no exception or the
                                // exception has no message.
                                String message = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                // Reading the exception is wrapped so that any throwable raised
                                // here is only logged and the error callback is still reached.
                                try {
                                    Exception exception = task.getException();
                                    if (exception != null && exception.getMessage() != null) {
                                        message = exception.getMessage();
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
                                    }
                                } catch (Throwable t) {
                                    MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + t);
                                }
                                callback.onError(leaderboardId, AuthErrors.apiError(message));
                                return;
                            }

                            // A successful task can still wrap null data, for example when the
                            // player has no entry, which is reported as an error rather than as an
                            // empty score.
                            LeaderboardScore result = task.getResult().get();
                            if (result != null)
                                callback.onSuccess(new GoogleGamesScore(leaderboardId, result, user));
                            else
                                callback.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                        });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    /**
     * Loads up to maxResults entries from the top of the leaderboard; the returned buffer is
     * remembered so getMoreScores can page on from it.
     */
    @Override
    public void getTopScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, int maxResults, boolean forceReload, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                Games.getLeaderboardsClient(activity, signInAccount.get())
                        .loadTopScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            // Null wrapped data and a failed task produce the same error message,
                            // so callers cannot tell them apart by text.
                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null)
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            else
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                        });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });


    }

    @Override
    public void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    /**
     * Same flow as getTopScores, but the page is centered on the signed-in player's position; its
     * buffer also becomes the paging anchor for this leaderboard.
     */
    @Override
    public void getPlayerCenteredScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, int maxResults, boolean forceReload, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                Games.getLeaderboardsClient(activity, signInAccount.get())
                        .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null)
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            else
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                        });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });
    }

    /**
     * Converts a score buffer into MRGS scores, each paired with the leaderboard id and the given
     * user, and updates the paging anchor as a side effect; for example a buffer of 25 entries for
     * id "a" yields 25 scores and stores that buffer under "a".
     */
    private List<MRGSScore> getMRGSScores(@NonNull String leaderBoardId, @NonNull LeaderboardScoreBuffer buffer, @NonNull MRGSUser mrgsUser) {
        List<MRGSScore> res = new ArrayList<>(buffer.getCount());
        // An empty page drops the stored anchor, so a later getMoreScores for that id returns an
        // empty list without calling the client.
        if (buffer.getCount() == 0) prevResult.remove(leaderBoardId);
        else {
            for (int i = 0; i < buffer.getCount(); ++i)
                res.add(new GoogleGamesScore(leaderBoardId, buffer.get(i), mrgsUser));
            prevResult.put(leaderBoardId, buffer);
        }
        return res;
    }

    /**
     * Loads the next or previous page relative to the last stored buffer for this leaderboard;
     * pageDirection and maxResults are passed to the client unchanged.
     */
    @Override
    public void getMoreScores(@NonNull String leaderboardId, int maxResults, int pageDirection, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        if (isNotLoggedIn()) {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                // The anchor is read inside the user callback, so it reflects whatever load
                // completed most recently for this id at that moment.
                final LeaderboardScoreBuffer prev = prevResult.get(leaderboardId);
                if (prev == null) {
                    // With no stored buffer there is nothing to page from, so an empty list is
                    // reported as success rather than as an error.
                    callback.onSuccess(Collections.emptyList());
                    return;
                }

                // The new page runs through getMRGSScores too, so it replaces the anchor and the
                // next call continues from this page.
                Games.getLeaderboardsClient(activity, signInAccount.get())
                        .loadMoreScores(prev, maxResults, pageDirection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                // Something went wrong, handle the error.
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null)
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            else
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                        });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(leaderboardId, error);
            }
        });

    }
}
