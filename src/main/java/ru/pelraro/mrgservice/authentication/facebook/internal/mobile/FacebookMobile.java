/*
 * Wraps Facebook sign-in for mobile: it runs browser-tab login, keeps the resulting token in
 * memory and in TokenStorage, and serves user, friend, avatar and game-request calls from it.
 * Login passes through OnLoginCallbackProxy, then a permissions fetch in MRGSLoginPermissions,
 * then a current-user fetch in MRGSUserInfoCallbackInterceptor, which builds the Credentials.
 * Token refresh is shared: concurrent callers queue in authInfoCallbacks and one TokenRequest plus
 * UpdatePermissions answers them all through notifyRefreshToken. The token, currentUser and
 * cachedUsers form shared state that logout clears together, and most calls check isLoggedIn
 * first.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.authentication.facebook.internal.AppSettings;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.AvatarRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.DeleteGameRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.FriendsRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.GameRequests;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.TokenRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.UpdatePermissions;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.UserRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui.GameRequestController;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.ui.LoginController;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class FacebookMobile extends MRGSFacebook {

    /**
     * Persists the token between sessions; constructed with the app's encrypt string from
     * AppSettings.
     */
    private final TokenStorage storage;
    private final AppSettings appSettings;

    /**
     * Profile of the signed-in account, filled lazily by getCurrentUser and emptied on every login
     * result and on logout so a new account is fetched again.
     */
    @NonNull
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Users keyed by user id, filled by getUserWithId and by friend lists fetched in
     * getUsersWithId; cleared only by logout.
     */
    @NonNull
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Callers waiting on the refresh in flight; a non-empty list means a refresh is already
     * running. Access is guarded by synchronizing on the list itself.
     */
    @NonNull
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Empty when signed out; present tokens may still be expired, which is why isLoggedIn also
     * checks validity.
     */
    @NonNull
    private Optional<Token> token;

    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;

    /**
     * Set when a refresh forces a logout while no listener is registered, so the event can be
     * replayed to the next listener.
     */
    private boolean pendingExternalLogout;

    public FacebookMobile(@NonNull final AppSettings appSettings) {
        this.appSettings = appSettings;
        this.storage = new TokenStorage(appSettings.getEncryptString());
        // Restores the stored token before the logged-in check below depends on it.
        this.token = storage.load();

        if (isLoggedIn()) {
            // Starts a refresh at startup with a no-op callback; refreshToken itself returns early
            // unless the token is close to expiry.
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    @NonNull
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        return MRGSAuthenticationNetwork.FACEBOOK;
    }

    @Override
    public void login(@NonNull final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Empty scope list: only the permissions already held in appSettings are requested.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@NonNull final List<String> scope, @NonNull final MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scope, callback);
    }

    @Override
    public void login(@NonNull final List<String> scope, @NonNull final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Throws immediately for a null callback instead of failing later on a background thread.
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            // Reported directly on the calling thread, unlike the browser error below, which is
            // posted to the UI thread.
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        MRGSLog.vp("Facebook, permissions requested: " + scope);
        // Requested scopes are merged into appSettings, and the whole accumulated set is sent to
        // the login page, not only this call's scope.
        appSettings.addPermissions(scope);
        if (Utility.isCustomTabSupported(activity)) {
            LoginController.loginInChromeTabs(
                    activity,
                    appSettings.getFacebookId(),
                    new ArrayList<>(appSettings.getPermissions()),
                    new OnLoginCallbackProxy(this, callback)
            );
        } else {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(AuthErrors.browserNotFound()));
        }
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears both the in-memory token and the stored copy, so the next start is also signed
        // out.
        resetToken();
        currentUser = Optional.empty();
        cachedUsers.clear();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // A token restored from storage can be present but expired; both checks are needed.
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable final MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the older callback type to the listener form; null removes the listener.
        setOnExternalLogoutListener((callback != null) ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable final MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // Replays a logout that happened before any listener was set, exactly once, then clears
        // the flag.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns data from the current token without refreshing it or checking expiry.
        return token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
    }

    @Override
    public void getAuthInfo(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Refreshes only when the token is nearly expired; otherwise the callback gets the current
        // info straight away.
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Converts the refreshed auth info into an access token; on failure the error is passed
        // along with whatever from() yields for a null info.
        getAuthInfo((info, e) -> callback.accept(MRGSAccessTokenImpl.from(info), e));
    }

    @Override
    public void getUserAvatar(@NonNull final MRGSUser user, @NonNull final MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // The token's game-login flag is passed along with the user id so the request knows which
        // kind of login issued the token.
        getUserAvatar(new AvatarRequest(user.getUserId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull final MRGSUser user, @NonNull final MRGSAvatarCallback callback, final int width, final int height) {
        // Same call with the size arguments reordered.
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull final MRGSUser user, final int width, final int height, @NonNull final MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin()), callback);
    }

    /**
     * Runs the avatar request and posts both outcomes back to the UI thread, whatever thread the
     * request answers on.
     */
    private void getUserAvatar(@NonNull final AvatarRequest request, @NonNull final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull final Bitmap image) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(image));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * A null or expired token is treated as a sign-out: it clears storage instead of saving, so a
     * later isLoggedIn returns false.
     */
    private void setToken(@Nullable final Token token) {
        if (token == null || !token.isValid()) {
            resetToken();
            return;
        }
        this.token = Optional.of(token);
        storage.save(token);
    }

    private void resetToken() {
        this.token = Optional.empty();
        storage.clear();
    }

    @NonNull
    private MRGSAuthInfo getAuthInfoFromToken(@NonNull final Token token) {
        final MRGSAuthInfo authInfo = new MRGSAuthInfo(
                MRGSAuthenticationNetwork.FACEBOOK,
                token.getAccessToken(),
                "",
                token.getExpireDate());
        authInfo.setGrantedScopes(token.getGrantedScope());
        return authInfo;
    }

    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Returns the cached profile without a network call; the callback runs on the calling
        // thread here.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }
        // The callback is not moved to the UI thread, so it runs on whatever thread UserRequest
        // answers on.
        new UserRequest(token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                // Caches the profile and reports it to MRGS before the caller hears of it.
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUserWithId(@NonNull final String uid, @NonNull final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Empty ids are rejected with an exception before the login check.
        Preconditions.checkStringNotEmpty(uid, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Cache hit returns without a request; the cache may have been filled by this method or by
        // a friends fetch.
        final MRGSUser cachedUser = cachedUsers.get(uid);
        if (cachedUser != null) {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(cachedUser);
            return;
        }
        new UserRequest(token.get(), uid).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull final MRGSUser user) {
                // Stored under the id the response carries, not the uid that was asked for.
                cachedUsers.put(user.getUserId(), user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUsersWithId(@NonNull final List<String> userIds, @NonNull final MRGSSocial.FriendsCallback callback) {
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // An empty id list is reported as an error, not answered with an empty list.
        if (userIds.isEmpty()) {
            callback.onError(AuthErrors.apiError("User ids is empty"));
            return;
        }
        // Served from cache only when every requested id is already there; one miss triggers a
        // full friends fetch.
        if (cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }
        // Missing users are looked up among the friend list only: ids that are not friends are
        // silently dropped. For ids [a, b] and friends [a, c], the result is [a].
        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull final List<MRGSUser> users) {
                addUsersToCache(users);
                callback.onSuccess(getCachedFriends(userIds));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Later entries with the same id replace earlier ones.
     */
    private void addUsersToCache(@NonNull final List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.getUserId(), user);
        }
    }

    @NonNull
    private List<MRGSUser> getCachedFriends(@NonNull final List<String> userIds) {
        final List<MRGSUser> users = new ArrayList<>(userIds.size());
        for (String uid : userIds) {
            final MRGSUser user = cachedUsers.get(uid);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Needs a present token, since token.get() is called; both callers run after a logged-in check
     * or a successful setToken.
     */
    private void sendUserInfoToMRGS(@NonNull final MRGSUser user) {
        final Bundle userInfo = UserUtils.toBundle(user, "facebook");
        // The auth data is merged into the same bundle as the user fields before it is handed to
        // MRGSSocial.
        userInfo.putAll(getAuthInfoFromToken(token.get()).toBundle());
        ru.pelraro.mrgservice.MRGSSocial.setUserInfo(userInfo);
    }

    @Override
    public void getFriends(@NonNull final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Reports the friend count to MRGS, then delivers results on the UI thread; shared by the
        // direct path and the re-login path below.
        final FriendsRequest.FriendsRequestCallback requestCallback = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(@NonNull final List<MRGSUser> users) {
                ru.pelraro.mrgservice.MRGSSocial.setFriends("facebook", users.size(), new Bundle());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(users));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        };
        // Without the friends scope the user must log in again, with that scope added, before
        // friends can be fetched.
        if (token.get().hasScope(Token.FRIENDS_SCOPE)) {
            new FriendsRequest(token.get()).execute(requestCallback);
        } else {
            // Adds the friends scope to the persistent permission set so the re-login asks for it
            // along with the earlier scopes.
            appSettings.addPermissions(Collections.singletonList(Token.FRIENDS_SCOPE));
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.apiError("No activity attached"));
                return;
            }
            final FacebookLogin facebookLogin = new FacebookLogin() {
                @Override
                public void onSuccess(@NonNull final Token token) {
                    // Stores the new token, and setToken drops it if it is invalid, yet the
                    // friends request below still uses the token it received.
                    setToken(token);
                    new FriendsRequest(token).execute(requestCallback);
                }

                @Override
                public void onError(@NonNull final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                }
            };
            if (Utility.isCustomTabSupported(activity)) {
                LoginController.loginInChromeTabs(
                        activity,
                        appSettings.getFacebookId(),
                        new ArrayList<>(appSettings.getPermissions()),
                        facebookLogin
                );
            } else {
                // Unlike the paths above, this error is delivered on the calling thread.
                callback.onError(AuthErrors.browserNotFound());
            }
        }
    }

    @Override
    public void sendGameRequest(@NonNull final String title, @NonNull final String message, final boolean inviteNewUsers, @NonNull final MRGSSocial.GameRequestResultCallback callback) {
        // No preset recipients; the empty list is passed on to the dialog.
        sendGameRequest(title, message, inviteNewUsers, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@NonNull final String title, @NonNull final String message, final boolean inviteNewUsers, @NonNull final List<String> recipients, @NonNull final MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        // Game requests need a browser tab; nothing is sent when it is missing.
        if (!Utility.isCustomTabSupported(activity)) {
            callback.onError(AuthErrors.browserNotFound());
            return;
        }
        GameRequestController.requestWithChromeTabs(
                activity,
                appSettings.getFacebookId(),
                title,
                message,
                inviteNewUsers,
                recipients,
                new MRGSSocial.GameRequestResultCallback() {
                    @Override
                    public void onSuccess(@NonNull final List<String> recipients) {
                        // The invite count reported to MRGS is the number of recipients the dialog
                        // returned.
                        ru.pelraro.mrgservice.MRGSSocial.onInvite("facebook", recipients.size());
                        MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(recipients));
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                    }
                }
        );
    }

    @Override
    public void getGameRequests(@NonNull final MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Result and error are both posted to the UI thread.
        new GameRequests(token.get())
                .execute(new MRGSSocial.GameRequestCallback() {
                    @Override
                    public void onSuccess(@NonNull final MRGSList requests) {
                        MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(requests));
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                    }
                });
    }

    @Override
    public void deleteGameRequest(@NonNull final String requestId, @NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Both outcomes are moved to the UI thread, the success through a method reference.
        new DeleteGameRequest(token.get(), requestId)
                .execute(new MRGSSocial.GameRequestDeleteCallback() {
                    @Override
                    public void onSuccess() {
                        MRGSThreadUtil.invokeInUiThread(callback::onSuccess);
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                    }
                });
    }

    private void notifyExternalLogout() {
        // Reads the field once so the null check and the call use the same listener.
        final MRGSAuthentication.OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            listener.onUserLogout(getNetwork());
        } else {
            // No listener yet: remember the logout so setOnExternalLogoutListener can replay it.
            pendingExternalLogout = true;
        }
    }

    /**
     * Answers every caller once, either directly or through notifyRefreshToken, and runs at most
     * one TokenRequest at a time.
     */
    private void refreshToken(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        final MRGSAuthInfo info = getAuthInfo();
        if (info == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }
        // Tokens that are not close to expiry are returned as they are, with no network call.
        if (!AuthInfoUtils.isAlmostExpired(info)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(info, null);
            return;
        }

        boolean callInProgress;
        // The first caller finds the list empty and starts the request; later callers only add
        // themselves and wait. Two calls during one refresh give a list of size 2, one request and
        // two answers.
        synchronized (authInfoCallbacks) {
            callInProgress = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        if (callInProgress) {
            return;
        }

        new TokenRequest(appSettings.getFacebookId(), token.get())
                .execute(new FacebookLogin() {
                    @Override
                    public void onSuccess(@NonNull final Token token) {
                        MRGSLog.vp("MRGSFacebook refresh toke success");
                        // Saves the new token directly, not through setToken, so no validity check
                        // is made here.
                        FacebookMobile.this.token = Optional.of(token);
                        storage.save(token);
                        // Waiting callers are not answered yet; updatePermissions answers them
                        // once the granted scopes are refreshed.
                        updatePermissions();
                    }

                    @Override
                    public void onError(@NonNull final MRGSError error) {
                        MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                        // A connection failure keeps the session; any other refresh error signs
                        // the user out and raises the external logout event.
                        if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                            logout();
                            notifyExternalLogout();
                        }
                        // Waiting callers get the error in both cases, after any logout has
                        // already happened.
                        notifyRefreshToken(null, error);
                    }
                });
    }

    private void updatePermissions() {
        // The token may have been cleared by a logout between the refresh and this call; waiting
        // callers then get a not-logged-in error.
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
        } else {
            new UpdatePermissions(token.get())
                    .execute(new UpdatePermissions.PermissionsCallback() {
                        @Override
                        public void onSuccess(@NonNull final List<String> permissions) {
                            MRGSLog.vp("MRGSFacebook update permissions success");
                            // Checked again because the token can be cleared while the permissions
                            // request is running.
                            if (token.isPresent()) {
                                token.get().updateGrantedPermissions(permissions);
                            }
                            final MRGSAuthInfo info = token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
                            // An error is only reported when the token vanished; a present token
                            // always yields info with a null error.
                            final MRGSError error = info == null ? AuthErrors.apiError("Unknown error") : null;
                            notifyRefreshToken(info, error);
                        }

                        @Override
                        public void onError(@NonNull final MRGSError error) {
                            MRGSLog.d("MRGSFacebook update permissions error: " + error);
                            notifyRefreshToken(null, error);
                        }
                    });
        }
    }

    private void notifyRefreshToken(@Nullable final MRGSAuthInfo info, @Nullable final MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The list is copied and cleared first, so a callback that requests auth info again
            // starts a new refresh instead of joining the one that just finished.
            final List<BiConsumer<MRGSAuthInfo, MRGSError>> listeners = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> listener : listeners) {
                listener.accept(info, error);
            }
        }
    }

    /**
     * First step after browser login: resets the cached user, reports the login, then fetches
     * granted permissions for the new token before it is stored.
     */
    private class OnLoginCallbackProxy implements FacebookLogin {
        @NonNull
        private final FacebookMobile facebook;
        @NonNull
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull final FacebookMobile facebook, @NonNull final MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final Token token) {
            currentUser = Optional.empty();
            ru.pelraro.mrgservice.MRGSSocial.onLogin("facebook");
            // The token is not stored yet; MRGSLoginPermissions saves it only after its
            // permissions are known.
            new UpdatePermissions(token).execute(new MRGSLoginPermissions(facebook, token, callback));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            // A failed login also clears the cached user, while the stored token stays untouched.
            currentUser = Optional.empty();
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Second login step: records the granted permissions on the new token, stores it, then fetches
     * the profile to finish the login.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {

        @NonNull
        private final FacebookMobile facebook;
        @NonNull
        private final Token token;
        @NonNull
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(@NonNull final FacebookMobile facebook, @NonNull final Token token, @NonNull final MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final List<String> permissions) {
            token.updateGrantedPermissions(permissions);
            // setToken drops an invalid token, and getCurrentUser below then ends in a
            // not-logged-in error instead of success.
            setToken(token);
            final MRGSAuthInfo info = getAuthInfoFromToken(token);
            // currentUser was cleared by the proxy, so this always makes a profile request for the
            // new account.
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, info));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Final login step: turns the fetched profile and the auth info captured before the fetch into
     * Credentials for the login callback.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        @NonNull
        private final MRGSLoginCallback callback;
        @NonNull
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(@NonNull final MRGSLoginCallback callback, @NonNull final MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull final MRGSUser user) {
            final Credentials credentials = new Credentials(MRGSAuthenticationNetwork.FACEBOOK);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            // The profile is sent to MRGS here as well; getCurrentUser has already done so on its
            // network path, so it goes out twice during login.
            sendUserInfoToMRGS(user);
            // Both outcomes reach the caller's login callback on the UI thread.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }
}
