/*
 * Implements My.Games and VK Play sign-in and keeps the session across restarts. login opens
 * either a Chrome custom tab or a WebView through MyGamesLoginController. OnLoginCallbackProxy
 * stores the token and fetches the profile with UserRequest; OnUserCallbackProxy stores the user,
 * reports it to MRGSSocial, and completes the caller's callback on the UI thread. The auth info
 * and user are held in memory as Optionals and mirrored to storages keyed by
 * externalSdkStorageKey; the constructor reloads both. getAuthInfo and getAccessToken go through
 * refreshToken, which returns the cached info unless it is almost expired, and merges concurrent
 * refreshes into one request whose result goes to every waiting callback.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoStorage;
import ru.pelraro.mrgservice.authentication.internal.AuthInfoUtils;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.authentication.mygames.internal.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.authentication.mygames.internal.request.UserRequest;
import ru.pelraro.mrgservice.authentication.mygames.internal.ui.MyGamesLoginController;
import ru.pelraro.mrgservice.internal.utils.Consumers;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MyGamesImpl extends MRGSMyGames {
    private final UserStorage userStorage;
    private final AuthInfoStorage authStorage;
    /**
     * Callbacks waiting for the refresh in progress; a non-empty list means a RefreshTokenRequest
     * is already running. Accessed only while synchronized on the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();
    private final MRGSExternalSDKParams.MyGamesAuthParams settings;
    private final String appId;
    /**
     * Both Optionals are changed only together with their storage, through setToken/resetToken and
     * setUser/resetUser (logout also empties authInfoOptional directly), so memory and disk stay
     * in step.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * Set when a refresh fails and logs the user out while no listener is registered; the next
     * setOnExternalLogoutListener delivers the logout and clears it.
     */
    private boolean pendingExternalLogout;
    private OnExternalLogoutListener externalLogoutListener;

    /**
     * Off by default, so getLocale returns null and no locale is sent until
     * setLocalisationEnabled(true) is called.
     */
    private boolean isLocalizationEnabled = false;
    /**
     * When true, login always takes the WebView path and passes the flag to it, since custom tabs
     * are ruled out.
     */
    private boolean shouldHideBrandOccurrences = false;

    public MyGamesImpl(
            String appId,
            String externalSdkStorageKey,
            MRGSExternalSDKParams.MyGamesAuthParams authParams
    ) {
        this.appId = appId;
        this.settings = authParams;
        userStorage = UserStorage.createMyGamesStorage(externalSdkStorageKey);
        authStorage = AuthInfoStorage.createMyGamesStorage(externalSdkStorageKey);
        // Both loads must finish before isLoggedIn, which reads authInfoOptional.
        userOptional = userStorage.load();
        authInfoOptional = authStorage.load();
        if (isLoggedIn()) {
            // A restored session is refreshed at once; the empty consumer means the result only
            // updates the stored state and may trigger the logout listener.
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    public void setLocalisationEnabled(boolean enabled) {
        MRGSLog.function();
        isLocalizationEnabled = enabled;
    }
    //region MRGSAuthentication

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MY_GAMES;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        Activity activity = MRGService.getInstance().getCurrentActivity();
        // Without a current activity no login UI can be shown, so the error is reported at once on
        // the calling thread.
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }
        final String clientId = settings.getClientId();
        final boolean vkPlayMode = settings.isVkPlayModeEnabled();

        // The proxy sits between the login UI and the caller so the token and user are saved
        // before the caller hears of success.
        OnLoginCallbackProxy proxy = new OnLoginCallbackProxy(callback);
        // A custom tab is used only when branding may be shown and the device supports it; every
        // other case falls to the WebView.
        final boolean customTabsIsSupported = !shouldHideBrandOccurrences && Utility.isCustomTabSupported(activity);
        if (customTabsIsSupported) {
            MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), vkPlayMode, proxy);
        } else {
            MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), shouldHideBrandOccurrences, vkPlayMode, proxy);
        }
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        // scopes are not supported
        login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        // scopes are ignored
        login(callback);
    }

    /**
     * Builds a language_COUNTRY tag from the device language by repeating it in upper case, e.g.
     * "ru" becomes "ru_RU"; "en" is special-cased to "en_US" instead of "en_EN". Returns null when
     * localisation is off or the language is empty.
     */
    private String getLocale() {
        if(!isLocalizationEnabled) {
            return null;
        }

        String language = MRGSDevice.getInstance().getLanguage();
        if(MRGSStringUtils.isEmpty(language)) {
            return null;
        }

        if(language.equals("en")) {
            return "en_US";
        }

        return language + "_" + language.toUpperCase();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        authInfoOptional = Optional.empty();
        // Clears the stored token and user as well; logout does not notify the external logout
        // listener.
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // A stored record whose access token is empty still counts as logged out.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the callback into a listener with a method reference; passing null clears the
        // listener.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // A logout recorded while no listener was set is delivered here, on the caller's thread,
        // and the flag is cleared so it is delivered only once.
        if(pendingExternalLogout && externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached value without refreshing, so it may be expired or almost expired.
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The callback receives the current info, a refreshed one, or an error; it is run directly
        // when no request is needed, otherwise on the UI thread.
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        BiConsumer<MRGSAuthInfo, MRGSError> refreshTokenCallback = (authInfo, error) -> {
            callback.accept(MRGSAccessTokenImpl.from(authInfo), error);
        };
        getAuthInfo(refreshTokenCallback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        MRGSLog.function();
        // Uses only the cached user and does no network request; both a valid token and a stored
        // user are required.
        if (isLoggedIn() && userOptional.isPresent()) {
            callback.onSuccess(userOptional.get());
        } else {
            callback.onError(AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Delegates with a zero size; every overload ends in the not-supported error below.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Avatars are not available for this network, so the error is delivered immediately on the
        // calling thread.
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    //endregion

    //region Share Brand Occurrences
    @Override
    public void setHideBrandOccurrences(boolean hide) {
        MRGSLog.function();
        shouldHideBrandOccurrences = hide;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }
    //endregion

    //region Auth
    private void setToken(MRGSAuthInfo authInfo) {
        // Memory and storage are updated together so that the next construction reloads the same
        // session.
        authInfoOptional = Optional.of(authInfo);
        authStorage.save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        authStorage.clear();
    }

    private void setUser(MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle params = UserUtils.toBundle(user, "mygames");
        // Expects authInfoOptional to be filled; the login flow calls setToken before the user
        // fetch that leads here.
        params.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(params);
    }

    private void fetchUser(String token, UserCallback callback) {
        new UserRequest(appId, token).getUser(callback);
    }
    //endregion

    //region Refresh token
    private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        // skip if the user is logout
        if (authInfo == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }
        // skip if a token is up-to-date
        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(authInfo, null);
            return;
        }
        boolean isFirst;
        // Checking emptiness and adding in one lock makes only the first caller send the request.
        // Example: two calls arrive while a token is almost expired; the first finds the list
        // empty, adds itself and sends; the second finds one entry, adds itself and returns; both
        // get the same result from notifyRefreshToken.
        synchronized (authInfoCallbacks) {
            isFirst = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        // skip if we refresh the token
        if (!isFirst) {
            return;
        }

        // The refresh request is authorised with the stored token secret, not the access token.
        RefreshTokenRequest request = new RefreshTokenRequest(appId, authInfo.tokenSecret());
        request.getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                setToken(credentials.getAuthInfo());
                // The stored user is replaced only when the refresh response carries one;
                // otherwise the previous user stays.
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
                // Re-reads the value just stored and turns a missing one into a generic API error
                // instead of reporting success with null.
                MRGSError error = (authInfo == null)
                        ? AuthErrors.apiError("Unknown error")
                        : null;

                notifyRefreshToken(authInfo, error);
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());

                // A lost connection keeps the session so a later call can retry; any other refresh
                // error ends it and raises an external logout.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }

                notifyRefreshToken(null, error);
            }
        });
    }

    private void notifyAboutLogout() {
        if(externalLogoutListener != null) {
            // The listener is invoked on the UI thread; with no listener the logout is held in
            // pendingExternalLogout.
            MRGSThreadUtil.invokeInUiThread(() -> externalLogoutListener.onUserLogout(getNetwork()));
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(MRGSAuthInfo authInfo, MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The list is copied and cleared inside the lock, so a refreshToken call arriving
            // afterwards starts a new request rather than joining this finished one; each callback
            // is posted to the UI thread.
            List<BiConsumer<MRGSAuthInfo, MRGSError>> listCopy = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (BiConsumer<MRGSAuthInfo, MRGSError> consumer : listCopy) {
                MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(authInfo, error));
            }
        }
    }
    //endregion

    //region Utils classes
    private class OnLoginCallbackProxy implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin("mygames");

            // The auth info is handed to the user proxy so the final credentials carry the same
            // token that was stored.
            OnUserCallbackProxy proxy = new OnUserCallbackProxy(callback, credentials.getAuthInfo());

            // The token is stored before the profile request, so isLoggedIn is already true while
            // the user fetch is pending.
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), proxy);
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());

            // A failed login leaves the stored session untouched and only forwards the error on
            // the UI thread.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    private class OnUserCallbackProxy implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            Credentials credentials = new Credentials(MRGSAuthenticationNetwork.MY_GAMES);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // Runs on the thread that delivered the user response and reads the auth info stored
            // by setToken earlier in this login.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> {
                // The user is saved on the UI thread just before the caller's onSuccess, so a
                // getCurrentUser call made from that callback finds it.
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            // A failed profile fetch clears the token saved by this login, so the user ends up
            // logged out; the stored user is left as it was.
            resetToken();
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    //endregion
}
