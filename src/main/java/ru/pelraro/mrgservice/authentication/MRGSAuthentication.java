package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Sign-in through a social network: login, logout, the session's token and the signed-in user.
 */
public interface MRGSAuthentication {

    MRGSAuthenticationNetwork getNetwork();

    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    void login(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    MRGSAuthInfo getAuthInfo();

    void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback);

    void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /**
     * Use {@link OnExternalLogoutListener}.
     */
    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }

    /**
     * Called when the network ends the session itself (the token can no longer be refreshed).
     */
    interface OnExternalLogoutListener {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
