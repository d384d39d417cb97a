/*
 * Stands in for the Facebook service until a real implementation is installed. Every interface
 * method writes a function trace, logs that the module wasn't initialized, and does nothing else.
 * No callback passed in is ever invoked, so callers waiting on one are never notified. Methods
 * that must return something return a fixed default.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Package-private, so only code in this package, such as FacebookWrapper's constructor, can create
 * it.
 */
final class FacebookFake extends MRGSFacebook {

    /**
     * Logged by every method here; it is the only sign a caller gets that the call had no effect.
     */
    private static final String ERROR_MESSAGE = "MRGSFacebook wasn't initialized.";

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        printInitializationProblem();
        // Still reports FACEBOOK, so checks on the network give the same answer before and after
        // initialization.
        return MRGSAuthenticationNetwork.FACEBOOK;
    }

    @Override
    public void login(final MRGSLoginCallback completion) {
        MRGSLog.function();
        // The completion is dropped, so from the caller's side a login attempt neither succeeds
        // nor fails.
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(final List<String> scopes, final MRGSLoginCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(final List<String> permissions, final MRGSLoginCallback completion) {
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
        return false;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns null rather than an empty object, so synchronous callers must check for it.
        return null;
    }

    @Override
    public void getAuthInfo(final BiConsumer<MRGSAuthInfo, MRGSError> completion) {
        MRGSLog.function();
        // Unlike the synchronous overload, this one returns nothing and never calls completion,
        // not even with an error.
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(final BiConsumer<MRGSAccessToken, MRGSError> completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(final MRGSUser user, final MRGSAvatarCallback completion) {
        MRGSLog.function();
        // All three avatar overloads ignore the user and size arguments and never answer.
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(final MRGSUser user, final MRGSAvatarCallback completion, final int width, final int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(final MRGSUser user, final int width, final int height, final MRGSAvatarCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(final ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(final OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriends(final MRGSSocial.FriendsCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserWithId(final String facebookId, final MRGSAuthentication.UserCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUsersWithId(final List<String> facebookIds, final MRGSSocial.FriendsCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(final String title, final String message, final boolean inviteNewUsers, final MRGSSocial.GameRequestResultCallback completion) {
        MRGSLog.function();
        // Neither game request overload sends anything or reports a result.
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(final String title, final String message, final boolean inviteNewUsers, final List<String> recipients, final MRGSSocial.GameRequestResultCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getGameRequests(final MRGSSocial.GameRequestCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void deleteGameRequest(final String identifier, final MRGSSocial.GameRequestDeleteCallback completion) {
        MRGSLog.function();
        printInitializationProblem();
    }

    // -------------------------------- Private --------------------------------

    private void printInitializationProblem() {
        // Runs after MRGSLog.function() in each method, so the trace shows which call reached the
        // uninitialized module before this message.
        MRGSLog.d(ERROR_MESSAGE);
    }
}
