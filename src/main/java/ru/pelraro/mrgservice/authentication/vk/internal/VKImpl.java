/*
 * Connects the VK social network to the MRGS authentication and social interfaces. The current VK
 * access token and its granted scopes are cached in memory and also kept in persistent storage.
 * Both are loaded when the object is built and cleared on logout or when the token expires. Login
 * goes through VkLoginActivity, and a chain of proxy callbacks then reloads the token, fetches the
 * current user and that user's permissions, and reports the user to MRGS. Every VK API call except
 * the avatar download first checks isLoggedIn and fails with notLoggedIn when there is no valid
 * token.
 */
package ru.pelraro.mrgservice.authentication.vk.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.authentication.vk.internal.data.ScopesStorage;
import ru.pelraro.mrgservice.authentication.vk.internal.data.Utility;
import ru.pelraro.mrgservice.authentication.vk.internal.data.VkTokenStorage;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqAvatar;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqDeleteGameRequest;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqFriends;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqGameRequest;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqGroup;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqPostOnWall;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.RqUsersInfo;
import ru.pelraro.mrgservice.authentication.vk.internal.requests.UpdatePermissions;
import ru.pelraro.mrgservice.authentication.vk.internal.ui.VkLoginActivity;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

import static java.util.Collections.emptyList;
import static ru.pelraro.mrgservice.MRGSLog.d;
import static ru.pelraro.mrgservice.MRGSLog.function;
import static ru.pelraro.mrgservice.authentication.internal.AuthErrors.apiError;
import static ru.pelraro.mrgservice.authentication.internal.AuthErrors.notLoggedIn;
import static ru.pelraro.mrgservice.authentication.internal.AuthErrors.notSupported;
import static ru.pelraro.mrgservice.internal.utils.Preconditions.checkNotNull;
import static ru.pelraro.mrgservice.internal.utils.Preconditions.checkStringNotEmpty;
import static ru.pelraro.mrgservice.utils.MRGSThreadUtil.invokeInUiThread;

/**
 * Registers itself as the VK SDK's token-expired handler, so an expired token from any VK request
 * ends up in onTokenExpired.
 */
public class VKImpl extends MRGSVK implements VKTokenExpiredHandler {
    private final ScopesStorage scopesStorage;
    /**
     * In-memory copy of the scopes stored in scopesStorage; empty when no scopes are known or
     * after logout, and replaced after every successful permissions request.
     */
    private Optional<List<String>> grantedScopes;

    private final VkTokenStorage vkTokenStorage;
    /**
     * Cached copy of the token in vkTokenStorage; it may hold an expired token, which is why
     * isLoggedIn also checks isValid.
     */
    private Optional<VKAccessToken> optionalToken;

    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Set when the token expires while no listener is registered; the next non-null listener gets
     * the event and clears the flag.
     */
    private boolean pendingExternalLogout;

    /**
     * Order matters: both storages must exist before their load calls, and the cached token must
     * be loaded before getCurrentUser, which checks isLoggedIn. The proxy without an inner
     * callback refreshes the granted scopes silently; if nobody is logged in, its onError does
     * nothing.
     */
    public VKImpl() {
        scopesStorage = new ScopesStorage(MRGService.getAppContext());

        vkTokenStorage = new VkTokenStorage(MRGService.getAppContext());
        VK.addTokenExpiredHandler(this);

        optionalToken = Optional.ofNullable(vkTokenStorage.load());
        grantedScopes = Optional.ofNullable(scopesStorage.load());

        getCurrentUser(new MRGSUserPermissionsProxy());
    }

    /**
     * Writes only to storage and leaves optionalToken alone; the cached token picks up the change
     * only when it is reloaded, as MRGSLoginCallbackProxy.onSuccess does.
     */
    public void saveAccessToken(@NonNull VKAccessToken token) {
        vkTokenStorage.save(token);
    }

    @NonNull
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        function();
        return MRGSAuthenticationNetwork.VKONTAKTE;
    }

    @Override
    public void login(@NonNull final MRGSLoginCallback callback) {
        function();
        // An empty scope list means no extra scopes are requested beyond what the login activity
        // asks for by default.
        loginWithScopes(emptyList(), callback);
    }

    @Override
    public void loginWithScopes(final List<String> scopes, @NonNull MRGSLoginCallback callback) {
        function();
        login(scopes, callback);
    }

    /**
     * Fails with apiError when no activity is in the foreground, because the login screen must be
     * started from one. A null scope list becomes an empty ArrayList, and the result comes back
     * through MRGSLoginCallbackProxy, which finishes the session setup before the caller is told.
     */
    @Override
    public void login(final List<String> scopes, @NonNull MRGSLoginCallback callback) {
        function();
        checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(
                    AuthErrors.apiError("No activity attached"));
            return;
        }
        ArrayList<String> scopeList = new ArrayList<>();
        if (scopes != null) {
            scopeList.addAll(scopes);
        }
        VkLoginActivity.start(activity, scopeList, new MRGSLoginCallbackProxy(callback));
    }

    @Override
    public void logout() {
        function();

        // Ends the SDK session, then clears both the in-memory and the persisted token and scopes,
        // so a new instance will also start logged out.
        VK.logout();

        optionalToken = Optional.empty();
        grantedScopes = Optional.empty();
        vkTokenStorage.reset();
        scopesStorage.reset();
    }

    @Override
    public boolean isLoggedIn() {
        function();
        // A stored but expired token counts as logged out, but it is not removed here; only logout
        // or onTokenExpired clears it.
        return optionalToken.isPresent() && optionalToken.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback externalLogoutCallback) {
        function();
        MRGSAuthentication.OnExternalLogoutListener externalLogoutListener = externalLogoutCallback != null ?
                externalLogoutCallback::onUserLogout : null;
        setOnExternalLogoutListener(externalLogoutListener);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener externalLogoutListener) {
        function();
        this.externalLogoutListener = externalLogoutListener;
        // Delivers a logout that happened before any listener was set. Setting null keeps the
        // pending flag for a later listener.
        if (pendingExternalLogout && externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getNetwork());
            this.pendingExternalLogout = false;
        }
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        function();

        // Only checks that a token is present, not whether it is valid; the callback variant below
        // also requires a valid token.
        if (!optionalToken.isPresent()) {
            return null;
        }

        MRGSAuthInfo authInfo = Utility.toAuthInfo(optionalToken.get());
        // Scopes are attached only once a permissions request has stored them, so a fresh token
        // may yield auth info with no scopes set.
        if (grantedScopes.isPresent()) {
            authInfo.setGrantedScopes(grantedScopes.get());
        }

        return authInfo;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        function();
        checkNotNull(consumer, "callback cannot be null.");

        // Unlike the synchronous getAuthInfo, an expired token here produces notLoggedIn instead
        // of auth info.
        VKAccessToken token = optionalToken.orElse(null);
        if (token != null && token.isValid()) {
            consumer.accept(getAuthInfo(), null);
        } else {
            consumer.accept(null, notLoggedIn());
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        function();
        checkNotNull(consumer, "callback cannot be null.");

        // Reuses the validity check above, so the error is notLoggedIn whenever the token is
        // missing or expired; the auth info is wrapped through MRGSAccessTokenImpl.from.
        getAuthInfo((authInfo, error) -> consumer.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        function();
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        VKAccessToken vkAccessToken = optionalToken.get();
        // The numeric VK user id from the token is turned into a string so the lookup can share
        // getUserWithId and its preconditions.
        getUserWithId(String.valueOf(vkAccessToken.getUserId()), callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        // Passes 0 for both width and height; the overloads differ only in argument order and all
        // end in the four-argument form.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final int width, final int height, final MRGSAvatarCallback callback) {
        function();

        // Needs no login, since it only downloads the user's avatar URL. Both outcomes are
        // reposted with invokeInUiThread, while the VK.execute callbacks elsewhere in this class
        // hand results straight to the caller.
        new RqAvatar(user.getAvatarUrl())
                .execute(new MRGSAvatarCallback() {
                    @Override
                    public void onSuccess(final Bitmap bmp) {
                        invokeInUiThread(() -> callback.onSuccess(bmp));
                    }

                    @Override
                    public void onError(MRGSError mrgsError) {
                        invokeInUiThread(() -> callback.onError(mrgsError));
                    }
                });
    }

    @Override
    public void getFriends(@NonNull final MRGSSocial.FriendsCallback callback) {
        function();
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        VK.execute(new RqFriends(), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> mrgsUserList) {
                callback.onSuccess(mrgsUserList);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void getUserWithId(final String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
        function();
        // Arguments are validated before the login check, so a bad id fails with the precondition
        // error even when logged out.
        checkStringNotEmpty(userId, "userId cannot be null or empty.");
        checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        VK.execute(new RqUsersInfo(userId), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> mrgsUserList) {
                // The request returns a list of users; the requested one is the first element
                MRGSUser user = mrgsUserList.get(0);
                callback.onSuccess(user);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void getUsersWithId(final List<String> userId, @NonNull MRGSSocial.FriendsCallback callback) {
        function();
        // The whole list goes to RqUsersInfo as a single request, and its result is forwarded
        // unchanged.
        checkNotNull(userId, "userId cannot be null or empty.");
        checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        VK.execute(new RqUsersInfo(userId), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> mrgsUserList) {
                callback.onSuccess(mrgsUserList);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void sendGameRequest(String title, String message, boolean inviteNewUsers, @NonNull MRGSSocial.GameRequestResultCallback callback) {
        function();
        // Without explicit friend ids there is nothing to send, so this overload always fails with
        // notSupported.
        callback.onError(notSupported("Not supported in VK"));
    }

    @Override
    public void sendGameRequest(String title, final String message, boolean inviteNewUsers, final List<String> friendIds, @NonNull final MRGSSocial.GameRequestResultCallback callback) {
        function();
        checkNotNull(callback, "GameRequestResultCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        // A null or empty list is rejected before any request starts, so the counter below always
        // starts at 1 or more.
        if (friendIds == null || friendIds.isEmpty()) {
            callback.onError(apiError("sendGameRequest failed, cause friends ids wasn't put"));
            return;
        }
        // One request is sent per friend. The results are gathered through the shared sent list
        // and the one-element left array, which the anonymous callbacks can decrement. Each friend
        // id must parse as an integer, or parseInt throws from inside the loop.
        final List<String> sent = new ArrayList<>();
        final int[] left = {friendIds.size()};
        for (final String friendId : friendIds) {
            VK.execute(new RqGameRequest(Integer.parseInt(friendId), message, inviteNewUsers), new VKApiCallback<Integer>() {
                @Override
                public void success(Integer integer) {
                    sent.add(friendId);
                    done(null);
                }

                @Override
                public void fail(@NotNull Exception e) {
                    done(e);
                }

                private void done(Exception e) {
                    // Only the last request to finish reports to the caller. Example: with ids A,
                    // B and C where B fails, left goes 3→2→1→0 and the caller gets onSuccess with
                    // A and C.
                    if (--left[0] > 0) {
                        return;
                    }
                    // sent can only be empty at the end if every request failed, including the
                    // last one, so e is that last failure and its message goes into the error.
                    if (sent.isEmpty()) {
                        callback.onError(apiError(e.getMessage()));
                    } else {
                        callback.onSuccess(sent);
                    }
                }
            });
        }
    }

    @Override
    public void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback) {
        function();
        // Fetching incoming game requests is not supported for VK, so this always fails with
        // notSupported without any request.
        callback.onError(notSupported("Not supported in VK."));
    }

    @Override
    public void deleteGameRequest(String requestId, @NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        function();
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        // The VK call's integer result is dropped; the caller only learns success or failure.
        VK.execute(new RqDeleteGameRequest(), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer integer) {
                callback.onSuccess();
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void postOnWall(MRGSVKPostOnWall mrgsvkPostOnWall, @NonNull final MRGSPostOnWallCallback callback) {
        function();
        checkNotNull(mrgsvkPostOnWall, "MRGSVKPostOnWall cannot be null.");
        checkNotNull(callback, "MRGSPostOnWallCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        VK.execute(new RqPostOnWall(mrgsvkPostOnWall), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer integer) {
                // The integer returned by RqPostOnWall is passed on as the post result.
                callback.onSuccess(integer);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void getFriendsForInvite(@NonNull final MRGSUserIdsCallback callback) {
        function();
        checkNotNull(callback, "MRGSUserIdsCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        // Same flow as getFriendsForGameRequest; the two differ only in the
        // RqFriendsForGameRequest factory, forInvite here and forRequest there.
        VK.execute(RqFriendsForGameRequest.forInvite(), new VKApiCallback<List<Integer>>() {
            @Override
            public void success(List<Integer> friendsId) {
                callback.onSuccess(friendsId);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void getFriendsForGameRequest(@NonNull final MRGSUserIdsCallback callback) {
        function();
        checkNotNull(callback, "MRGSUserIdsCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        VK.execute(RqFriendsForGameRequest.forRequest(), new VKApiCallback<List<Integer>>() {
            @Override
            public void success(List<Integer> friendsId) {
                callback.onSuccess(friendsId);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    @Override
    public void isGroupMember(final String groupId, @NonNull final MRGSGroupCallback callback) {
        function();
        checkStringNotEmpty(groupId, "groupId cannot be null or empty.");
        checkNotNull(callback, "MRGSGroupCallback cannot be null.");

        // isGroupMember, joinGroup and leaveGroup differ only in the RqGroup factory; they share
        // executeGroupRequest, which does the login check after the argument checks.
        RqGroup call = RqGroup.isGroupMember(groupId);
        executeGroupRequest(call, callback);
    }

    @Override
    public void joinGroup(String groupId, @NonNull MRGSGroupCallback callback) {
        function();
        checkStringNotEmpty(groupId, "groupId cannot be null or empty.");
        checkNotNull(callback, "MRGSGroupCallback cannot be null.");

        RqGroup call = RqGroup.joinGroup(groupId);
        executeGroupRequest(call, callback);
    }

    @Override
    public void leaveGroup(String groupId, @NonNull MRGSGroupCallback callback) {
        checkStringNotEmpty(groupId, "groupId cannot be null or empty.");
        checkNotNull(callback, "MRGSGroupCallback cannot be null.");

        RqGroup call = RqGroup.leaveGroup(groupId);
        executeGroupRequest(call, callback);
    }

    /**
     * The request's Boolean result is forwarded as-is, so its meaning depends on the RqGroup
     * factory that built the call.
     */
    private void executeGroupRequest(RqGroup call, @NonNull final MRGSGroupCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        VK.execute(call, new VKApiCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                callback.onSuccess(aBoolean);
            }

            @Override
            public void fail(@NotNull Exception e) {
                callback.onError(apiError(e.getMessage()));
            }
        });
    }

    /**
     * When no listener is set, the event is held in pendingExternalLogout until
     * setOnExternalLogoutListener receives one.
     */
    private void notifyExternalLogout() {
        if (externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onTokenExpired() {
        // Local state is cleared before the listener hears of it, so a listener that calls
        // isLoggedIn already gets false.
        logout();
        notifyExternalLogout();
    }

    /**
     * The user bundle is tagged "vkontakte" and gets the token details merged in when a token is
     * present; without a token, only the user fields are sent and the gap is logged.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userBundle = UserUtils.toBundle(user, "vkontakte");
        MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo != null) {
            userBundle.putAll(authInfo.toBundle());
        } else {
            d("Auth info is null, can't add it to user bundle.");
        }
        ru.pelraro.mrgservice.MRGSSocial.setUserInfo(userBundle);
    }

    /**
     * Runs after a user lookup: it asks VK for that user's granted permissions, stores them in
     * memory and in scopesStorage, and only then reports to the inner callback. With no inner
     * callback, as in the constructor, it only refreshes scopes and swallows all errors.
     */
    private class MRGSUserPermissionsProxy implements MRGSAuthentication.UserCallback {
        @Nullable
        private final MRGSAuthentication.UserCallback callback;

        private MRGSUserPermissionsProxy() {
            this(null);
        }

        private MRGSUserPermissionsProxy(@Nullable MRGSAuthentication.UserCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser mrgsUser) {
            VK.execute(new UpdatePermissions(mrgsUser.getUserId()),
                    new VKApiCallback<List<String>>() {
                        @Override
                        public void success(List<String> grantedScope) {
                            // Saved before the inner callback runs, so code in that callback, such
                            // as MRGSLoginCallbackProxy, already sees the new scopes.
                            VKImpl.this.grantedScopes = Optional.ofNullable(grantedScope);
                            VKImpl.this.scopesStorage.save(grantedScope);

                            if (callback != null) {
                                callback.onSuccess(mrgsUser);
                            }
                        }

                        @Override
                        public void fail(@NotNull Exception e) {
                            if (callback != null) {
                                callback.onError(apiError(e.getMessage()));
                            }
                        }
                    });
        }

        @Override
        public void onError(@NonNull MRGSError mrgsError) {
            if (callback != null) {
                callback.onError(mrgsError);
            }
        }
    }

    /**
     * Wraps the caller's login callback so that the session is fully set up before the caller
     * hears of success: token reloaded, user fetched, scopes refreshed and MRGS notified. All
     * results reach the caller on the UI thread.
     */
    private class MRGSLoginCallbackProxy implements MRGSLoginCallback {
        @NonNull
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackProxy(@NonNull MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final MRGSCredentials credentials) {
            // The token is re-read from storage because getCurrentUser checks isLoggedIn against
            // the cache; with the stale value, a first login would fail with notLoggedIn.
            VKImpl.this.optionalToken = Optional.ofNullable(vkTokenStorage.load());
            getCurrentUser(new MRGSUserPermissionsProxy(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser mrgsUser) {
                    // Assumes the credentials passed from the login activity are the internal
                    // Credentials type; any other implementation would throw ClassCastException
                    // here.
                    Credentials internalCredentials = (Credentials) credentials;
                    internalCredentials.setUser(mrgsUser);
                    internalCredentials.setUserId(mrgsUser.getUserId());

                    MRGSAuthInfo authInfo = credentials.getAuthInfo();
                    // Scopes are set only when both auth info and a granted scope list exist;
                    // otherwise the credentials keep the auth info they arrived with.
                    if (authInfo != null && grantedScopes.isPresent()) {
                        authInfo.setGrantedScopes(grantedScopes.get());
                        internalCredentials.setAuthInfo(authInfo);
                    }

                    // MRGS is told about the login and the user before the caller's callback runs,
                    // so the caller gets control only after that reporting.
                    ru.pelraro.mrgservice.MRGSSocial.onLogin("vkontakte");
                    sendUserInfoToMRGS(mrgsUser);
                    invokeInUiThread(() -> callback.onSuccess(credentials));
                }

                @Override
                public void onError(@NonNull MRGSError mrgsError) {
                    // Failures of the user lookup or the permissions request reach the caller
                    // here, on the UI thread like the success path.
                    invokeInUiThread(() -> callback.onError(mrgsError));
                }
            }));
        }

        @Override
        public void onError(MRGSError mrgsError) {
            // A failure from the login activity skips the reload and user lookup entirely.
            invokeInUiThread(() -> callback.onError(mrgsError));
        }
    }
}
