/*
 * Drives Amazon login through the authorization library and keeps the resulting auth info both in
 * memory (authInfoOptional) and in an AuthInfoStorage, so a session survives restarts. The
 * constructor registers authorizeListener on a RequestContext. login builds an AuthorizeRequest,
 * and its result arrives at that listener, which saves the token, fetches the user profile and
 * hands credentials to the login callback through OnUserResultCallbackProxy. refreshToken serves
 * getAuthInfo and getAccessToken: it returns the cached info while it is fresh, and otherwise asks
 * AuthorizationManager.getToken once and passes the answer to every queued callback. A failed
 * refresh clears the stored token and tells the external logout listener, or remembers the logout
 * until a listener is set.
 */
package ru.pelraro.mrgservice.authentication.amazon.internal;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoStorage;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Inner class for MRGSAmazon authentication
 */
public final class AmazonImpl extends MRGSAmazon {

    /**
     * Callbacks waiting on a token refresh in flight. The first one added starts the request,
     * later ones only queue, and notifyRefreshToken empties the list. Guarded by synchronizing on
     * the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();
    /**
     * Holds only the callback of the most recent login call; a second login before the first
     * finishes replaces it, so the earlier caller gets no result.
     */
    private MRGSLoginCallback loginCallback;
    /**
     * In-memory copy of the stored auth info, empty when logged out; setToken and resetToken
     * update it together with storage.
     */
    private Optional<MRGSAuthInfo> authInfoOptional;

    /**
     * Receives the results of AuthorizationManager.authorize for requests built on requestContext,
     * because the constructor registers it there.
     */
    private final AuthorizeListener authorizeListener = new AuthorizeListener(){

        @Override
        public void onSuccess(AuthorizeResult result) {

            MRGSAuthInfo mrgsAuthInfo = authInfoFromAuthorizeResult(result);
            // Must be saved before the user fetch, because sendUserInfoToMRGS, reached from
            // getCurrentUser, reads authInfoOptional.get().
            setToken(mrgsAuthInfo);

            MRGSSocial.onLogin("amazon");

            // The token is stored even when no login callback is set; only the user fetch and the
            // credential delivery are skipped.
            if (loginCallback != null) {
                getCurrentUser(new OnUserResultCallbackProxy(loginCallback, mrgsAuthInfo));
            }
        }

        @Override
        public void onError(AuthError authError) {
            if (loginCallback != null) {
                // Copies the library error's type value and message into an MRGSError, the same
                // mapping getCurrentUser uses.
                final MRGSError error = new MRGSError(authError.getType().value(), authError.getMessage());
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(error));
            }
        }

        @Override
        public void onCancel(AuthCancellation authCancellation) {
            if (loginCallback != null) {
                // Cancellation reaches the caller through onError as AuthErrors.canceled(), not as
                // a separate outcome.
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(AuthErrors.canceled()));
            }
        }
    };

    /**
     * Default scopes requested on every login and refresh. Scopes passed to login are added here
     * for good, so later logins and refreshes ask for the union: after login with [email], a later
     * login with null still requests profile, postal_code and email.
     */
    private final Set<String> scopes = new HashSet<>(Arrays.asList("profile", "postal_code"));

    private final RequestContext requestContext;
    /**
     * Persistent copy of the auth info, created from the constructor's encryptString.
     */
    private final AuthInfoStorage storage;

    private MRGSAuthentication.OnExternalLogoutListener logoutListener;
    /**
     * Set when a logout happens while no listener is registered, so that the next listener to be
     * set is told once.
     */
    private boolean pendingExternalLogout;

    /**
     * The listener must be registered before any authorize call, and the token must be loaded
     * before isLoggedIn reads authInfoOptional, which is null until then. A still-valid stored
     * token triggers a refresh whose result is thrown away; that refresh reaches the network only
     * if the token is almost expired.
     */
    AmazonImpl(String encryptString) {
        storage = AuthInfoStorage.createAmazonStorage(encryptString);
        requestContext = RequestContext.create(MRGService.getAppContext());
        requestContext.registerListener(authorizeListener);
        authInfoOptional = loadToken();
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    public static AmazonImpl newInstance(String encryptString) {
        return new AmazonImpl(encryptString);
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        return MRGSAuthenticationNetwork.AMAZON;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // An empty list adds no scopes, so only the scopes gathered so far are requested.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scopes, callback);
    }

    @Override
    public void login(List<String> additionalScopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        // A null callback fails here, before any scope is added or any request is made.
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        if (additionalScopes != null) {
            // Null additionalScopes is allowed and adds nothing; duplicate names collapse in the
            // set.
            scopes.addAll(additionalScopes);
        }
        loginCallback = callback;

        Scope[] scopesArray = getScopes(scopes);
        AuthorizeRequest request = new AuthorizeRequest.Builder(requestContext)
                .addScopes(scopesArray)
                .build();
        // Returns at once; the outcome comes back to authorizeListener.
        AuthorizationManager.authorize(request);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Local auth info is cleared only when sign-out succeeds; on error the failure is only
        // logged and the stored token stays.
        final Listener listener = new Listener<Void, AuthError>(){

            @Override
            public void onSuccess(Void response) {
                resetToken();
            }

            @Override
            public void onError(AuthError ae) {
                MRGSLog.error("MRGSAmazon error logout" + ae);
            }

        };

        AuthorizationManager.signOut(MRGService.getAppContext(), listener);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        MRGSAuthInfo info = authInfoOptional.orElse(null);
        // False when no token is held or its expiry has passed; a token that is only almost
        // expired still counts as logged in.
        return info != null && !AuthInfoUtils.isExpired(info);
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the callback to the listener interface through its onUserLogout method; a null
        // callback clears the listener.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        this.logoutListener = listener;
        // A logout recorded while no listener was set is delivered once to the first non-null
        // listener, and then the flag is cleared.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached value without checking expiry; the callback overload returns
        // refreshed data.
        return authInfoOptional.isPresent()
            ? authInfoOptional.get() : null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        // Goes through refreshToken, so the callback may run at once with cached data or later,
        // after a network refresh.
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        // Converts whatever refreshToken delivers, including the null info that comes with an
        // error.
        getAuthInfo((authInfo, mrgsError) ->
            callback.accept(MRGSAccessTokenImpl.from(authInfo), mrgsError)
        );
    }

    /**
     * Three outcomes: with no token the callback gets a notLoggedIn error at once; a token that is
     * not almost expired is returned at once; otherwise the callback is queued and, if it is first
     * in the queue, a getToken request starts. For example, three callers during one refresh make
     * a single request and all three receive its result.
     */
    private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSAuthInfo info = authInfoOptional.orElse(null);
        if (info == null) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        if (!AuthInfoUtils.isAlmostExpired(info)) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(info, null);
            return;
        }

        boolean isFirst;
        // The check and the add happen under one lock, so among concurrent callers exactly one
        // sees an empty list and starts the request.
        synchronized (authInfoCallbacks) {
            isFirst = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }

        if (isFirst) {
            Scope[] scopesArray = getScopes(scopes);
            AuthorizationManager.getToken(MRGService.getAppContext(), scopesArray, new Listener<AuthorizeResult, AuthError>() {

                @Override
                public void onSuccess(AuthorizeResult result) {
                    // A success without an access token is handled like an error: the session is
                    // cleared, the logout is announced and every waiter is told notLoggedIn.
                    if (result.getAccessToken() != null) {
                        MRGSAuthInfo mrgsAuthInfo = authInfoFromAuthorizeResult(result);
                        setToken(mrgsAuthInfo);
                        notifyRefreshToken(mrgsAuthInfo, null);
                    } else {
                        resetToken();
                        notifyAboutLogout();
                        notifyRefreshToken(null, AuthErrors.notLoggedIn());
                    }
                }

                @Override
                public void onError(AuthError ae) {
                    MRGSLog.d("MRGSAmazon#getToken error: " + ae);
                    resetToken();
                    notifyAboutLogout();
                    notifyRefreshToken(null, AuthErrors.notLoggedIn());
                }

            });
        }
    }

    /**
     * Copies and clears the queue before calling out, so a callback that calls refreshToken again
     * starts a new request instead of joining the one that just finished.
     */
    private void notifyRefreshToken(MRGSAuthInfo info, MRGSError error) {
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbacks) {
                callback.accept(info, error);
            }
        }
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        final Listener<User, AuthError> listener = new Listener<User, AuthError>(){

            @Override
            public void onSuccess(User user) {
                // Builds the user from the profile's id, name and postal code, with the postal
                // code as the location.
                final MRGSUser currentUser = AuthUser.builder(user.getUserId(), getNetwork())
                        .withFullName(user.getUserName())
                        .withLocation(user.getUserPostalCode())
                        .build();
                // Pushes the user to MRGSSocial before the caller's callback is posted to the UI
                // thread.
                sendUserInfoToMRGS(currentUser);
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(currentUser));
            }

            @Override
            public void onError(AuthError ae) {
                final MRGSError error = new MRGSError(ae.getType().value(), ae.getMessage());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        };

        // Fetches the profile of the currently authorized user asynchronously.
        User.fetch(MRGService.getAppContext(), listener);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Passes zero width and height; the size is not used, because every overload ends in the
        // unsupported error.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Fails synchronously on the calling thread, while the other callbacks in this class are
        // posted to the UI thread.
        callback.onError(AuthErrors.notSupported("Avatar not supported for Amazon login."));
    }

    /**
     * Reads the field once into a local, so the null check and the call use the same listener.
     */
    private void notifyAboutLogout() {
        MRGSAuthentication.OnExternalLogoutListener listener = logoutListener;
        if (listener != null) {
            listener.onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Keeps the collection's iteration order; an empty collection gives an empty array.
     */
    private Scope[] getScopes(Collection<String> stringScopes) {
        Scope[] scopes = new Scope[stringScopes.size()];
        int i = 0;
        for (String stringScope : stringScopes) {
            scopes[i++] = new Scope(stringScope);
        }
        return scopes;
    }

    private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult result) {
        // The expiry is fixed at one hour from now rather than read from the result:
        // TimeUnit.HOURS.toSeconds(1) is 3600, so a timeUnix() of 1000 gives an expiresAt of 4600.
        long expiresAt = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
        return new MRGSAuthInfo(getNetwork(), result.getAccessToken(), "", expiresAt);
    }

    /* Turns the fetched user into login credentials for the login callback. */
    private class OnUserResultCallbackProxy implements UserCallback {

        /**
         * The login callback and the auth info captured when login succeeded; both are used to
         * build the credentials.
         */
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserResultCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        /**
         * Builds Credentials from the captured auth info and the fetched user, reports the user to
         * MRGSSocial and posts success to the UI thread.
         */
        @Override
        public void onSuccess(MRGSUser user) {
            final Credentials credentials = new Credentials(MRGSAuthenticationNetwork.AMAZON);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(MRGSError error) {
            // A failed user fetch fails the login, although the token has already been saved.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return storage.load();
    }

    /**
     * Memory and storage are updated together, so a restart sees the same session.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        this.authInfoOptional = Optional.of(authInfo);
        storage.save(authInfo);
    }

    private void resetToken() {
        this.authInfoOptional = Optional.empty();
        storage.clear();
    }

    /**
     * Merges the user fields with the current auth info bundle; call it only while a token is
     * held, because it uses authInfoOptional.get().
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        final Bundle bundle = UserUtils.toBundle(user, "amazon");
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }
}
