/*
 * Implements each overridden MRGSGoogleGames operation as a no-op. Each one logs the call through
 * MRGSLog.function() and then logs ERROR_MESSAGE at debug level. No callback passed in is ever
 * invoked, and queries return fixed answers. A caller therefore sees the Google Games network
 * reported, no login, and no auth info, achievements or leaderboards.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAchievements;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLeaderBoards;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

final class GoogleGamesFake extends MRGSGoogleGames {

    /**
     * The single message logged by every method through printInitializationProblem.
     */
    private static final String ERROR_MESSAGE = "MRGSGoogleGames wasn't initialized.";

    GoogleGamesFake() {
    }

    @Nullable
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        printInitializationProblem();
        // The network is still reported as GOOGLE_GAMES, so code that checks which network it
        // holds gets the same answer as with a working implementation.
        return MRGSAuthenticationNetwork.GOOGLE_GAMES;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The callback is dropped without onSuccess or onError, so a caller waiting on it gets no
        // result at all.
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(@NonNull List<String> permissions,
                                @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull List<String> scopes,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // A fixed false keeps callers from treating this object as a signed-in session.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Callers must handle null here, because the method is annotated @Nullable and no auth
        // info ever exists.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        // As with login, the BiConsumer is never called, not even with an error.
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user,
                              @NonNull MRGSAvatarCallback callback,
                              int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height,
                              @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(@NonNull MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Nullable
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        // Null, not an empty object, so callers must null-check before using achievements or
        // leaderboards.
        return null;
    }

    @Nullable
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    /**
     * Centralises the debug log so every method writes the same text.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

}
