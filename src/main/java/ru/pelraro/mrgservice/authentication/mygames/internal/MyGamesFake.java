/*
 * Implements the My.Games authentication API without doing any work, for use as the default target
 * of MyGamesWrapper until a real implementation is set. Each authentication method logs the call,
 * then logs a debug message that the service wasn't initialized, and returns a fixed result: the
 * MY_GAMES network, false for isLoggedIn, or null for getAuthInfo. The brand-hiding flag is the
 * only state kept; its setter and getter work normally and log nothing.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

final class MyGamesFake extends MRGSMyGames {

    private static final String ERROR_MESSAGE =
            "MRGSMyGames wasn't initialized.";

    /**
     * Starts false and is changed only through setHideBrandOccurrences, so the flag round-trips
     * even though nothing else here works.
     */
    private boolean shouldHideBrandOccurrences;

    MyGamesFake() {
        shouldHideBrandOccurrences = false;
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        printInitializationProblem();
        // Reports MY_GAMES, so code that checks the network sees the same value the working
        // implementation returns.
        return MRGSAuthenticationNetwork.MY_GAMES;
    }

    /**
     * The callback is never invoked, so a caller waiting on this login gets neither success nor
     * error.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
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
        // Always false, so callers treat the user as logged out and take their login path.
        return false;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Null is the only possible result here; callers must handle a null auth info.
        return null;
    }

    /**
     * None of the asynchronous methods from here to the logout listeners ever call their callback
     * or listener; they only log.
     */
    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        shouldHideBrandOccurrences = hide;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return shouldHideBrandOccurrences;
    }

    /**
     * Logged at debug level, so the message only appears where debug logging is enabled.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
