/*
 * Adapts the Facebook SDK's cloud-gaming session to the MRGS authentication interface. Login waits
 * for the cloud login handler to initialise, then fetches the current user and wraps it with the
 * token's auth info into credentials. Most social calls read the SDK's current AccessToken,
 * convert it with TokenUtils into the internal Token, and hand it to a request object from the api
 * package. The instance holds two pieces of state: a retry counter for initialisation and a user
 * cached by the first successful user fetch. Logout and the external-logout hooks only log that
 * they are unsupported.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.AvatarRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.DeleteGameRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.FriendsRequest;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.GameRequests;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.UserRequest;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

import static ru.pelraro.mrgservice.MRGSLog.d;
import static ru.pelraro.mrgservice.MRGSLog.function;
import static ru.pelraro.mrgservice.internal.utils.Preconditions.checkNotNull;
import static ru.pelraro.mrgservice.internal.utils.Preconditions.checkStringNotEmpty;
import static ru.pelraro.mrgservice.utils.MRGSStringUtils.isEmpty;
import static ru.pelraro.mrgservice.utils.MRGSThreadUtil.invokeInUiThread;

public final class FacebookCloud extends MRGSFacebook {

    private static final String TAG = FacebookCloud.class.getSimpleName();

    /**
     * Base timeout in seconds for cloud login initialisation; each failed attempt adds another
     * multiple of it to the next attempt.
     */
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;
    /**
     * Number of failed initialisation attempts after which login reports an error.
     */
    private static final int MAX_TRY = 3;


    /**
     * Failed initialisation attempts, counted across all login calls on this instance. Nothing
     * shown resets it, so once it reaches MAX_TRY, later logins skip initialisation and go
     * straight to the user fetch.
     */
    private int currentTry = 0;

    /**
     * User returned by the first successful getCurrentUser; later calls answer from it without a
     * network request.
     */
    @Nullable
    private MRGSUser currentUser = null;

    @Override
    public final @NonNull
    MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.FACEBOOK;
    }


    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        function();

        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@NonNull List<String> readingScopes, @NonNull MRGSLoginCallback callback) {
        function();

        login(readingScopes, callback);
    }


    /**
     * Retries cloud initialisation until the SDK reports it is running in the cloud or attempts
     * run out, then fetches the current user and reports it as credentials through
     * UserInfoInterceptor.
     */
    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        function();

        // The loop ends when isRunningInCloud turns true, when currentTry is already at MAX_TRY,
        // or through the early return after the last failure. An init that throws nothing while
        // the flag is still false loops again at the same timeout.
        while (!CloudGameLoginHandler.isRunningInCloud()) {
            if (this.currentTry < MAX_TRY) {
                try {
                    final Context context = MRGService.getAppContext();
                    // The timeout grows linearly with failures: 60 s on the first attempt, 120 s
                    // after one failure, 180 s after two.
                    CloudGameLoginHandler.init(context, DEFAULT_TIMEOUT_IN_SEC + (DEFAULT_TIMEOUT_IN_SEC * currentTry));
                } catch (FacebookException e) {
                    this.currentTry++;

                    // On the third failure the SDK message, or a fallback text when it is empty,
                    // goes to the callback and no user fetch happens.
                    if (this.currentTry >= MAX_TRY) {
                        d(TAG + " login failed: " + e);

                        String message = e.getMessage();
                        message = isEmpty(message) ? "Unknown error" : message;
                        callback.onError(AuthErrors.apiError(message));

                        return;
                    } else {
                        d(TAG + " login failed, step: " + this.currentTry);
                        d(TAG + " login failed: " + e);
                    }
                }
            } else {
                break;
            }
        }

        // Auth info is read here, before the user fetch, so the credentials carry the token as it
        // was at login. With no token it is null, and getCurrentUser then reports not logged in.
        getCurrentUser(new UserInfoInterceptor(getAuthInfo(), callback));
    }


    @Override
    public void logout() {
        function();

        d(TAG + " logout not supported.");
    }


    @Override
    public boolean isLoggedIn() {
        function();

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // if token is Active
        return token != null && !token.isExpired();
    }


    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        function();

        d(TAG + " setOnExternalLogoutCallback not supported.");
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        function();

        d(TAG + " setOnExternalLogoutListener not supported.");
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        function();

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // Null means there is no SDK session; the callback overload below turns that into a
        // not-logged-in error.
        if (token == null) return null;

        final String accessToken = token.getToken();
        // The SDK expiry is in milliseconds; dividing by 1000 gives seconds, e.g. 90,000 ms
        // becomes 90.
        final long expirationDate = token.getExpires().getTime() / 1000L;
        final MRGSAuthInfo authInfo = new MRGSAuthInfo(getNetwork(), accessToken, "", expirationDate);
        // Granted permissions are copied into a new list before being attached as the granted
        // scopes.
        List<String> permissions = new ArrayList<>(token.getPermissions());
        authInfo.setGrantedScopes(permissions);
        return authInfo;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        function();

        final MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo != null) {
            callback.accept(authInfo, null);
        } else {
            d(TAG + " getCurrentUser failed: User not logged in");
            callback.accept(null, AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        function();

        checkNotNull(callback, "callback cannot be null.");

        // Converts the auth-info result and passes the error through unchanged; on the
        // not-logged-in path the converter receives null.
        getAuthInfo((authInfo, mrgsError) -> callback.accept(MRGSAccessTokenImpl.from(authInfo), mrgsError));
    }


    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        function();

        checkNotNull(callback, "UserCallback cannot be null");

        // Login state is checked before the cache, so a cached user is only returned while an
        // unexpired token exists.
        if (!isLoggedIn()) {
            d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (this.currentUser != null) {
            callback.onSuccess(this.currentUser);
            return;
        }

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // Fetches the profile for the token's own user id. No UI-thread switch is done here,
        // unlike the friend and avatar calls.
        new UserRequest(TokenUtils.from(token), token.getUserId()).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                d(TAG + " getCurrentUser success: " + user);
                // The user is cached before the callback runs, so a callback that calls
                // getCurrentUser again gets the stored user.
                FacebookCloud.this.currentUser = user;
                // The profile is pushed to MRGSSocial only on this network path, not on cached
                // hits.
                FacebookCloud.this.sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                d(TAG + " getCurrentUser failed: " + error);
                callback.onError(error);
            }
        });
    }

    /**
     * Merges the user bundle tagged "facebook" with the auth-info bundle and passes it to
     * MRGSSocial, doing nothing when no token exists. Because putAll runs second, auth-info keys
     * overwrite user keys of the same name.
     */
    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        function();
        final MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo != null) {
            final Bundle info = UserUtils.toBundle(user, "facebook");
            info.putAll(authInfo.toBundle());
            MRGSSocial.setUserInfo(info);

            d(TAG + "sendUserInfoToMRGS completed");
        }
    }


    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull final MRGSAvatarCallback callback) {
        function();

        checkNotNull(callback, "MRGSAvatarCallback cannot be null.");
        if (!isLoggedIn()) {
            d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The game-login flag of the converted token is passed to the avatar request; this
        // overload gives no size.
        final Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        getUserAvatar(new AvatarRequest(user.getUserId(), token.isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        // Only reorders the arguments into the width-first overload.
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        function();

        checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

        if (!isLoggedIn()) {
            d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        final Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.isGameLogin()), callback);
    }

    /**
     * Both avatar overloads end here. Results are re-posted to the UI thread, and either the
     * bitmap or the error may be null.
     */
    private void getUserAvatar(@NonNull AvatarRequest request, @NonNull final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@Nullable Bitmap bitmap) {
                invokeInUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(@Nullable MRGSError error) {
                invokeInUiThread(() -> callback.onError(error));
            }
        });
    }


    @Override
    public void getUserWithId(@NonNull String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
        function();

        checkStringNotEmpty(userId, "userId cannot be null or empty.");
        checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final AccessToken token = AccessToken.getCurrentAccessToken();

        // Looks up any user id directly. Unlike getCurrentUser, the result is neither cached nor
        // sent to MRGSSocial, and callbacks are not moved to the UI thread.
        new UserRequest(TokenUtils.from(token), userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUsersWithId(@NonNull final List<String> userIds, @NonNull final ru.pelraro.mrgservice.authentication.MRGSSocial.FriendsCallback callback) {
        function();

        checkNotNull(callback, "userIds cannot be null.");
        checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Built on getFriends, so only users among the current user's friends can be returned, and
        // the result arrives on the UI thread.
        getFriends(new ru.pelraro.mrgservice.authentication.MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> friends) {
                // The output keeps the friend list's order; ids without a matching friend are
                // dropped, and a repeated id still matches only once. For ids [a, c] and friends
                // [a, b] the result is [a].
                final List<MRGSUser> result = new ArrayList<>(userIds.size());
                for (MRGSUser friend : friends) {
                    if (userIds.contains(friend.getUserId())) {
                        result.add(friend);
                    }
                }

                callback.onSuccess(result);
            }


            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }


    @Override
    public void getFriends(@NonNull final ru.pelraro.mrgservice.authentication.MRGSSocial.FriendsCallback callback) {
        function();

        checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final AccessToken token = AccessToken.getCurrentAccessToken();

        // Friend results and errors are handed to the UI thread before the caller sees them.
        new FriendsRequest(TokenUtils.from(token)).execute(new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> result) {
                invokeInUiThread(() -> callback.onSuccess(result));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                invokeInUiThread(() -> callback.onError(error));
            }
        });
    }


    @Override
    public void sendGameRequest(@NonNull String title, @NonNull String message, boolean inviteNewUsers, @NonNull ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestResultCallback callback) {
        sendGameRequest(title, message, inviteNewUsers, Collections.<String>emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@NonNull String title, @NonNull String message, boolean inviteNewUsers, @NonNull List<String> recipients, @NonNull final ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestResultCallback callback) {
        function();

        checkNotNull(callback, "GameRequestResultCallback cannot be null.");

        // The dialog needs an Activity, so with none attached the request fails at once without
        // showing anything.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        final GameRequestDialog dialog = new GameRequestDialog(activity);
        // A new CallbackManager is created for each dialog. Success returns the chosen recipient
        // ids, cancel maps to the canceled error, and SDK errors fall back to a fixed message when
        // theirs is empty.
        dialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                callback.onSuccess(result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                callback.onError(AuthErrors.canceled());
            }

            @Override
            public void onError(FacebookException error) {
                d("FriendFinderDialog error: " + error);
                String message = error.getMessage();
                message = isEmpty(message) ? "Unknown error" : message;
                callback.onError(AuthErrors.apiError(message));
            }
        });

        // inviteNewUsers picks the audience filter: true selects people who do not use the app,
        // false selects existing app users. The action type is always INVITE.
        dialog.show(
                new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(message)
                .setActionType(GameRequestContent.ActionType.INVITE)
                .setRecipients(recipients)
                .setFilters(inviteNewUsers ? GameRequestContent.Filters.APP_NON_USERS : GameRequestContent.Filters.APP_USERS)
                .build()
        );
    }


    @Override
    public void getGameRequests(@NonNull final ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestCallback callback) {
        function();

        checkNotNull(callback, "GameRequestCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // The wrapper only moves both outcomes onto the UI thread.
        new GameRequests(TokenUtils.from(token)).execute(new ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSList list) {
                invokeInUiThread(() -> callback.onSuccess(list));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                invokeInUiThread(() -> callback.onError(error));
            }
        });
    }


    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull final ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        function();

        checkStringNotEmpty(requestId, "requestId cannot be null or empty.");
        checkNotNull(callback, "GameRequestDeleteCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // requestId must be non-empty, and is checked before login. Success carries no payload and
        // is re-posted to the UI thread.
        new DeleteGameRequest(TokenUtils.from(token), requestId).execute(new ru.pelraro.mrgservice.authentication.MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                invokeInUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                invokeInUiThread(() -> callback.onError(error));
            }
        });
    }
}
