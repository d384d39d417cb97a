/*
 * Forwards every MRGSMyGames call to a replaceable base object and returns its results unchanged.
 * MRGSMyGames.getInstance creates this wrapper, so callers hold one instance for the whole
 * process. The base starts as MyGamesFake, which only logs, and setBase switches all later calls
 * to another implementation, such as MyGamesImpl. State such as the brand-hiding flag lives in the
 * current base, not in the wrapper.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

public final class MyGamesWrapper extends MRGSMyGames {
    /**
     * Never null as created; every forwarded call dereferences it, so setBase must not be given
     * null.
     */
    private MRGSMyGames base = new MyGamesFake();

    /**
     * Not synchronized; calls made after the swap go to the new base, while callbacks already
     * handed to the old one are still completed by it.
     */
    public void setBase(MRGSMyGames base) {
        this.base = base;
    }

    public void setLocalisationEnabled(boolean enabled) {
        // Localisation exists only on MyGamesImpl, so with any other base, including the initial
        // MyGamesFake, the call does nothing.
        if(base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(enabled);
        }
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return base.getNetwork();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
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

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(user, callback, width, height);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    /**
     * The flag is stored in the current base, so what shouldHideBrandOccurrences returns depends
     * on which base is set when it is read.
     */
    @Override
    public void setHideBrandOccurrences(boolean hide) {
        base.setHideBrandOccurrences(hide);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return base.shouldHideBrandOccurrences();
    }
}
