/*
 * Forwards every MRGSGoogleGames call to a replaceable base implementation, so callers can keep
 * one instance while the real backing object is swapped later. It starts out delegating to
 * GoogleGamesFake, and setBase switches all subsequent calls to the new base; no method adds logic
 * beyond the forward.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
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

public final class GoogleGamesWrapper extends MRGSGoogleGames {
    /**
     * Initial delegate, so any call made before setBase reaches GoogleGamesFake rather than
     * failing on a null reference.
     */
    private MRGSGoogleGames base = new GoogleGamesFake();

    /**
     * The swap affects only later calls; objects already obtained from the old base, such as a
     * leaderboards or achievements object, keep belonging to it. No null check is made here, so
     * passing null makes every later forwarded call throw.
     */
    public void setBase(MRGSGoogleGames base) {
        this.base = base;
    }

    @NonNull
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return base.getNetwork();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void loginWithScopes(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    /**
     * Each login overload forwards to the same overload on the base rather than to another
     * overload here, so the base alone decides how the variants relate.
     */
    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    /**
     * May be null, as declared, whenever the current base returns null.
     */
    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(user, callback, width, height);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @NonNull
    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    /**
     * Returns the base's leaderboards object at call time; keeping it across a setBase keeps the
     * old implementation.
     */
    @NonNull
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }
}
