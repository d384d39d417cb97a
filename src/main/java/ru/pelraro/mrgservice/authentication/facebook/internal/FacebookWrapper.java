/*
 * Forwards every Facebook authentication and social call to a replaceable delegate. It starts with
 * FacebookFake, so calls made before setup only log a warning. Once setBase installs a working
 * implementation, this same object, which MRGSFacebook.getInstance hands out, routes calls there.
 * Arguments and return values pass through unchanged.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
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

public final class FacebookWrapper extends MRGSFacebook {

    /**
     * Each forwarding method reads this field when it is called. A replacement therefore applies
     * to calls made after setBase, while a call already running finishes on the old delegate.
     */
    private MRGSFacebook base;

    public FacebookWrapper() {
        // Starts with the no-op delegate, so no method can reach a null field before setup.
        base = new FacebookFake();
    }

    // -------------------------------- Base --------------------------------

    public void setBase(final MRGSFacebook base) {
        // There is no null check: passing null makes every later forwarded call throw
        // NullPointerException. Callbacks already registered on the old delegate, such as external
        // logout listeners, are not carried over.
        this.base = base;
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        // Even the network answer comes from the delegate, so it reflects whichever implementation
        // is active.
        return base.getNetwork();
    }

    // -------------------------------- Login --------------------------------

    @Override
    public void login(final MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void loginWithScopes(final List<String> scopes, final MRGSLoginCallback callback) {
        // Kept separate from login(List, callback); each forwards to its own overload, so the
        // delegate decides how the two differ.
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void login(final List<String> scopes, final MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }


    @Override
    public void logout() {
        base.logout();
    }

    // -------------------------------- Auth Info --------------------------------

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(final BiConsumer<MRGSAuthInfo, MRGSError> completion) {
        base.getAuthInfo(completion);
    }

    @Override
    public void getAccessToken(final BiConsumer<MRGSAccessToken, MRGSError> completion) {
        base.getAccessToken(completion);
    }

    // -------------------------------- User --------------------------------

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback completion) {
        base.getCurrentUser(completion);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback completion) {
        base.getUserAvatar(user, completion);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback completion, int width, int height) {
        // The two sized avatar overloads take width and height in different argument positions;
        // each forwards to the overload with the same order.
        base.getUserAvatar(user, completion, width, height);
    }

    @Override
    public void getUserAvatar(final MRGSUser user, final int width, final int height, final MRGSAvatarCallback completion) {
        base.getUserAvatar(user, width, height, completion);
    }

    // -------------------------------- Logout --------------------------------

    
    @Override
    public void setOnExternalLogoutCallback(final ExternalLogoutCallback callback) {
        // The callback is kept by the delegate, not here, so it must be set after setBase to reach
        // the real implementation.
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    // -------------------------------- Friends --------------------------------

    @Override
    public void getFriends(final MRGSSocial.FriendsCallback completion) {
        base.getFriends(completion);
    }

    @Override
    public void getUserWithId(final String facebookId, final MRGSAuthentication.UserCallback completion) {
        base.getUserWithId(facebookId, completion);
    }

    @Override
    public void getUsersWithId(final List<String> facebookIds, final MRGSSocial.FriendsCallback completion) {
        base.getUsersWithId(facebookIds, completion);
    }

    // -------------------------------- Game Requests --------------------------------

    @Override
    public void sendGameRequest(final String title, final String message, final boolean inviteNewUsers, final MRGSSocial.GameRequestResultCallback completion) {
        base.sendGameRequest(title, message, inviteNewUsers, completion);
    }

    @Override
    public void sendGameRequest(final String title, final String message, final boolean inviteNewUsers, final List<String> recipients, final MRGSSocial.GameRequestResultCallback completion) {
        base.sendGameRequest(title, message, inviteNewUsers, recipients, completion);
    }

    @Override
    public void getGameRequests(final MRGSSocial.GameRequestCallback completion) {
        base.getGameRequests(completion);
    }

    @Override
    public void deleteGameRequest(final String requestId, final MRGSSocial.GameRequestDeleteCallback completion) {
        // The parameter named requestId is passed as the delegate's identifier argument.
        base.deleteGameRequest(requestId, completion);
    }

}
