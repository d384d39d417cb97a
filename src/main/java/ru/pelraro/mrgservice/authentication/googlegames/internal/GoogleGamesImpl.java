/*
 * Signs a user in to Google Play Games through GoogleSignIn and exposes the session as MRGS auth
 * info, user data, avatars, achievements and leaderboards. login first tries a silent sign-in on a
 * lazily built GoogleSignInClient and falls back to the interactive sign-in intent, run through
 * ResultReceiverActivity and LoginResultReceiver. Both paths feed OnLoginCallbackProxy, which
 * stores the account, fetches the current user, and lets MRGSUserInfoCallbackInterceptor turn it
 * into Credentials for the caller. The cached client, account, derived authInfo, requested scopes
 * and a weakly held activity are shared by all methods. isLoggedIn also refreshes the account and
 * authInfo from GoogleSignIn's last signed-in account, which several methods rely on.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGService;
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
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.authentication.internal.MRGSAccessTokenImpl;
import ru.pelraro.mrgservice.authentication.internal.OnResultCallback;
import ru.pelraro.mrgservice.authentication.internal.ResultReceiverActivity;
import ru.pelraro.mrgservice.authentication.internal.UserUtils;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

@SuppressLint("StaticFieldLeak")
public final class GoogleGamesImpl extends MRGSGoogleGames {

    public static final String GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games";

    /**
     * Chooses plain sign-in versus games sign-in options, ID token versus server auth code, and
     * supplies the client id passed to GoogleSignInOptions.
     */
    private final MRGSExternalSDKParams.GooglePlayGamesParams settings;
    /**
     * Built lazily by getSignInClient and reused until resetClient or a completed logout empties
     * it.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    /**
     * signInAccount and authInfo change together through setSignInAccount; authInfo is derived
     * from the account's token or code.
     */
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    private Optional<MRGSAuthInfo> authInfo = Optional.empty();
    /**
     * Extra OAuth scopes for the next client build; login(scopes, callback) replaces them and
     * forces a rebuild when they differ.
     */
    private List<String> scopes = Collections.emptyList();
    /**
     * Held weakly and refilled from MRGService's current activity once the referent is gone; see
     * getLastUsedActivity.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public GoogleGamesImpl(@NonNull MRGSExternalSDKParams.GooglePlayGamesParams settings) {
        this.settings = settings;
    }

    /**
     * In SIGN_IN mode the client uses DEFAULT_SIGN_IN options, and getCurrentUser builds the user
     * from the account id alone instead of loading the Games player.
     */
    private boolean isOnlySignIn() {
        return settings.getSignInOptions() == MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN;
    }

    @Nullable
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        return MRGSAuthenticationNetwork.GOOGLE_GAMES;
    }

    @Override
    public void login(@NonNull final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Assigned even when empty, because getSignInClient returns an empty Optional without an
        // activity, so the check below catches it.
        client = getSignInClient();
        final Activity activity = getLastUsedActivity();
        final OnLoginCallbackProxy callbackProxy = new OnLoginCallbackProxy(this, callback);
        // Both a client and an activity are needed; otherwise the error goes straight to the
        // caller's callback on the calling thread, not through the proxy.
        if (client.isPresent() && activity != null) {
            client.get().silentSignIn()
                    .addOnCompleteListener(activity, task -> {
                        try {
                            // getResult throws when the silent attempt failed, so the catch below
                            // also sends failures to the interactive flow.
                            final GoogleSignInAccount account = task.getResult();
                            if (account != null) {
                                setSignInAccount(account);
                                // The login is reported to MRGSSocial as soon as the silent
                                // sign-in returns an account, before the user profile is fetched.
                                MRGSSocial.onLogin("google_games");
                                callbackProxy.onSuccess(account);
                            } else {
                                internalLogin(callbackProxy);
                            }
                        } catch (Exception ex) {
                            MRGSLog.error("signInResult:failed " + ex.getMessage());
                            internalLogin(callbackProxy);
                        }
                    });
        } else {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - no client."));
        }
    }

    @Override
    public void loginWithScopes(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(permissions, callback);
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // List.equals compares elements in order, so ["a","b"] after ["b","a"] counts as a change
        // and rebuilds the client.
        if (!this.scopes.equals(scopes)) {
            // Dropping the client makes login(callback) build a new one with the new scopes;
            // authInfo is kept until the next account replaces it.
            resetClient();
            this.scopes = scopes;
        }
        login(callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Logout acts only when an activity exists and GoogleSignIn has a last signed-in account;
        // otherwise nothing is cleared.
        if (isLoggedIn()) {
            final Activity activity = getLastUsedActivity();
            getSignInClient()
                    .ifPresent(client -> client.signOut().addOnCompleteListener(activity, task -> {
                        // Local state is cleared only after signOut completes, so a session still
                        // looks logged in while sign-out is in flight.
                        this.client = Optional.empty();
                        this.signInAccount = Optional.empty();
                        this.authInfo = Optional.empty();
                    }));
        }
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        // Returns the account cached by GoogleSignIn for this app, without a network round trip.
        final GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (lastAccount == null) {
            return false;
        }

        // Side effect: refreshes signInAccount and authInfo from the last account, which is why
        // other methods call isLoggedIn before reading them.
        setSignInAccount(lastAccount);
        return true;
    }

    @Override
    public void setOnExternalLogoutCallback(@NonNull MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutCallback not supported.");
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        if (authInfo.isPresent()) {
            return authInfo.get();
        } else {
            // A true result has just run setSignInAccount, so authInfo is filled before get()
            // below.
            if (isLoggedIn()) {
                return authInfo.get();
            }
            MRGSLog.error("Google games user not logged in but getAuthInfoCalled");
            return null;
        }
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // isLoggedIn runs first on every call, so the callback receives auth info rebuilt from the
        // latest cached account.
        if (isLoggedIn() && authInfo.isPresent()) {
            callback.accept(authInfo.get(), null);
        } else {
            callback.accept(null, AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // On the not-logged-in path authInfo arrives as null, and the error from getAuthInfo is
        // passed on with whatever MRGSAccessTokenImpl.from yields.
        getAuthInfo((authInfo, error) -> {
            callback.accept(MRGSAccessTokenImpl.from(authInfo), error);
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // The avatar overloads all funnel into the (user, width, height, callback) form; this one
        // passes 0 for both sizes.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");
        // loadAvatar is marked @UiThread, so the whole load is posted to the UI thread and the
        // caller may be on any thread.
        MRGSThreadUtil.invokeInUiThread(() -> loadAvatar(user, callback));
    }

    @UiThread
    private void loadAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        final Context context = MRGService.getAppContext();
        // Both early failures report through callback.onError, so each request ends in exactly one
        // callback.
        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        final String avatarUrl = user.getAvatarUrl();
        if (MRGSStringUtils.isEmpty(avatarUrl)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        // The ImageManager result is posted to the UI thread again before the callback runs; a
        // null drawable means the image could not be loaded.
        final ImageManager.OnImageLoadedListener listener = (uri, drawable, isRequestedDrawable) -> {
            MRGSThreadUtil.invokeInUiThread(() -> {
                if (drawable == null) {
                    callback.onError(AuthErrors.apiError("Can not load avatar"));
                    return;
                }
                callback.onSuccess(drawableToBitmap(drawable));
            });
        };
        ImageManager.create(context).loadImage(listener, Uri.parse(avatarUrl));
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one; otherwise draws the drawable into a
     * new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Uses the drawable's intrinsic size when both sides are positive, so a 96x96 drawable
        // gives a 96x96 bitmap; a drawable reporting -1 width, like a plain color, gets a 1x1
        // bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);

        // Bounds must cover the canvas, or draw() would paint with the drawable's previous bounds,
        // possibly 0x0.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Nullable
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // A new wrapper is made on each call and gets the current signInAccount, which is empty
        // until a login or isLoggedIn has stored an account.
        return new GoogleGamesAchievements(signInAccount);
    }

    @Nullable
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GoogleGamesLeaderBoards(this, signInAccount);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // A true result also sets signInAccount, so signInAccount.get() below has a value.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            if (isOnlySignIn()) {
                final MRGSUser user = AuthUser
                        .builder(signInAccount.get().getId(), MRGSAuthenticationNetwork.GOOGLE_GAMES)
                        .build();
                callback.onSuccess(user);
            } else {
                final Activity activity = getLastUsedActivity();
                if (activity == null) {
                    callback.onError(AuthErrors.apiError("Activity is not attached."));
                } else {
                    // Loads the current Games player with the stored account; this listener is not
                    // bound to the activity's lifecycle.
                    Games.getPlayersClient(activity, signInAccount.get())
                            .getCurrentPlayer()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    final Player player = task.getResult();
                                    if (player != null) {
                                        MRGSLog.vp("Player stats loaded");
                                        final MRGSUser user = Utils.toMRGSUser(player);
                                        // The player-based user is sent to MRGSSocial here before
                                        // the caller gets it.
                                        sendUserInfoToMRGS(user);
                                        callback.onSuccess(user);
                                    } else {
                                        callback.onError(AuthErrors.apiError("Player is null."));
                                    }
                                } else {
                                    // DEVELOPER_ERROR is only a default used when the failure is
                                    // not an ApiException; the code is only logged, and the caller
                                    // gets a generic error.
                                    int statusCode = CommonStatusCodes.DEVELOPER_ERROR;
                                    if (task.getException() instanceof ApiException) {
                                        ApiException apiException = (ApiException) task.getException();
                                        statusCode = apiException.getStatusCode();
                                    }
                                    MRGSLog.error("Failed to fetch Stats Data status: " + statusCode + ": " + task.getException());
                                    callback.onError(AuthErrors.apiError("Error getting current user"));
                                }
                            });
                }
            }
        }
    }

    @Nullable
    private Activity getLastUsedActivity() {
        final Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        } else {
            final MRGService instance = MRGService.getInstance();
            lastActivity = new WeakReference<>(instance.getCurrentActivity());
            return lastActivity.get();
        }
    }

    private Scope[] getScopes() {
        // Converts each scope string to a Scope in list order; an empty list gives an empty array.
        Scope[] scopes = new Scope[this.scopes.size()];
        for (int i = 0; i < this.scopes.size(); i++) {
            scopes[i] = new Scope(this.scopes.get(i));
        }
        return scopes;
    }

    @NonNull
    private Optional<GoogleSignInClient> getSignInClient() {
        // Once built, the client is returned as is, so new settings or scopes take effect only
        // after resetClient or logout clears it.
        if (client.isPresent()) {
            return client;
        }
        final Activity activity = getLastUsedActivity();
        if (activity != null) {
            GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(
                    isOnlySignIn() ?
                            GoogleSignInOptions.DEFAULT_SIGN_IN : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            // The account id is always requested because getCurrentUser builds users from it.
            gso.requestId();
            // TOKEN requests an ID token; any other login type requests a server auth code.
            // setSignInAccount reads the matching field, so both places must agree.
            if (settings.getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN) {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                gso.requestIdToken(settings.getClientId());
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                gso.requestServerAuthCode(settings.getClientId());
            }
            if (scopes.size() > 0) {
                final Scope[] scopes = getScopes();
                // requestScopes takes one Scope plus varargs, so the first scope goes in as the
                // required argument and the whole array as the rest.
                gso.requestScopes(getScopes()[0], scopes);
            }
            client = Optional.of(GoogleSignIn.getClient(activity, gso.build()));
        } else {
            // client stays empty here, so the next call tries again once an activity exists.
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return client;
    }

    /**
     * Interactive sign-in: ResultReceiverActivity starts the sign-in intent, and
     * LoginResultReceiver passes its result to the same proxy the silent path uses.
     */
    private void internalLogin(@NonNull OnLoginCallbackProxy callback) {
        final Optional<GoogleSignInClient> client = getSignInClient();
        final Activity activity = getLastUsedActivity();
        if (client.isPresent() && activity != null) {
            final Intent signInIntent = client.get().getSignInIntent();
            ResultReceiverActivity.startIntentForResult(
                    activity,
                    signInIntent,
                    new LoginResultReceiver(callback));
        } else {
            // The failure is posted to the UI thread, matching where the other login results are
            // delivered.
            MRGSThreadUtil.invokeInUiThread(() -> {
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames internalLogin no activity attached or client not connected"));
            });
        }
    }

    /**
     * Unlike logout, this keeps authInfo and the activity reference; only the client and account
     * are dropped.
     */
    private void resetClient() {
        this.client = Optional.empty();
        this.signInAccount = Optional.empty();
    }

    private void setSignInAccount(@NonNull GoogleSignInAccount account) {
        signInAccount = Optional.of(account);
        // The token field is the ID token for LoginType.TOKEN, else the server auth code, matching
        // what getSignInClient requested. The remaining fields are fixed at "" and 0L.
        final MRGSAuthInfo info = new MRGSAuthInfo(
                getNetwork(),
                settings.getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN ? account.getIdToken() : account.getServerAuthCode(),
                "",
                0L);
        authInfo = Optional.of(info);
    }

    /**
     * Adapts a login callback to the UserCallback that getCurrentUser expects; the auth info is
     * captured when login succeeds, not read again later.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(@NonNull MRGSLoginCallback callback,
                                        @NonNull MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            // Credentials pack the network, auth info, user id and user; the user info is sent to
            // MRGSSocial before the caller is told.
            final Credentials credentials = new Credentials(MRGSAuthenticationNetwork.GOOGLE_GAMES);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Shared result sink for the silent and interactive paths; a success goes on to fetch the
     * user, so the login callback fires only after that fetch.
     */
    private class OnLoginCallbackProxy implements OnResultCallback<GoogleSignInAccount, MRGSError> {
        private final MRGSGoogleGames googleGames;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull MRGSGoogleGames googleGames,
                             @NonNull MRGSLoginCallback callback) {
            this.googleGames = googleGames;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull GoogleSignInAccount data) {
            // Storing the account first guarantees authInfo.get() on the next line has a value.
            setSignInAccount(data);
            final MRGSUserInfoCallbackInterceptor callbackInterceptor = new MRGSUserInfoCallbackInterceptor(callback, authInfo.get());
            googleGames.getCurrentUser(callbackInterceptor);
        }

        @Override
        public void onFailure(@NonNull MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    private final class LoginResultReceiver extends ResultReceiver {

        private final OnLoginCallbackProxy callback;

        LoginResultReceiver(OnLoginCallbackProxy callback) {
            // A main-looper Handler makes onReceiveResult run on the UI thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, @NonNull Bundle resultData) {
            // Any code other than RESULT_OK, such as a cancelled sign-in screen, becomes a failure
            // with one fixed message.
            if (resultCode != Activity.RESULT_OK) {
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames developer error"));
            } else {
                // The sign-in activity's result intent is stored in the bundle under
                // ResultReceiverActivity.RESULT.
                final Intent intent = resultData.getParcelable(ResultReceiverActivity.RESULT);
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                if (task.isComplete()) {
                    try {
                        // getResult(ApiException.class) throws the sign-in failure as an
                        // ApiException, which the catch turns into an error carrying its message.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            setSignInAccount(account);
                            callback.onSuccess(account);
                        } else {
                            callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth returns unknown error"));
                        }
                    } catch (ApiException e) {
                        callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth api exception; " + e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Merges the user bundle tagged "google_games" with the auth info bundle. Both callers run
     * after setSignInAccount, so authInfo is set.
     */
    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        Bundle data = UserUtils.toBundle(user, "google_games");
        data.putAll(authInfo.get().toBundle());
        MRGSSocial.setUserInfo(data);
    }
}
