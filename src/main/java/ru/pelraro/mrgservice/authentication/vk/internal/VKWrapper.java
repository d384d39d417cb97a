/*
 * Forwards every MRGSVK operation unchanged to a replaceable base implementation, so callers can
 * keep one reference while the real backend is swapped in later. The base starts as a VKFake and
 * is replaced through setBase. Each overridden method returns or passes on exactly what the
 * current base gives, so a swap changes behaviour for all later calls at once. The only extra
 * method, saveAccessToken, reaches past the MRGSVK type and acts only when the base is a VKImpl.
 */
package ru.pelraro.mrgservice.authentication.vk.internal;

import com.vk.api.sdk.auth.VKAccessToken;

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
import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;

/**
 * Обертка для {@link MRGSVK}
 */
public final class VKWrapper extends MRGSVK {

    /**
     * Starts as a VKFake so calls made before setBase still have an object to go to.
     */
    private MRGSVK base = new VKFake();

    /**
     * Replaces the delegate for all later calls. A null argument is stored as is, and each
     * forwarding method would then throw NullPointerException.
     */
    public void setBase(MRGSVK base) {
        this.base = base;
    }

    /**
     * This is not an MRGSVK method, so it checks the runtime type. While the base is a VKFake or
     * any other non-VKImpl class, the token is dropped with no error or callback.
     */
    public void saveAccessToken(VKAccessToken token) {
        if (base instanceof VKImpl) {
            ((VKImpl) base).saveAccessToken(token);
        }
    }

    /**
     * Each override from here on is a one-line pass-through: arguments, callbacks and return
     * values go to and from the current base untouched, so threading and error reporting are
     * whatever that base does.
     */
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return base.getNetwork();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void loginWithScopes(List<String> permissions, MRGSLoginCallback callback) {
        base.loginWithScopes(permissions, callback);
    }

    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        base.login(permissions, callback);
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
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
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

    /**
     * Both sized avatar overloads pass width and height to the matching base overload in their own
     * parameter order, so the two orders stay distinct down to the base.
     */
    @Override
    public void getUserAvatar(MRGSUser user, int avatarWidth, int avatarHeight, MRGSAvatarCallback avatarBitmapCallback) {
        base.getUserAvatar(user, avatarWidth, avatarHeight, avatarBitmapCallback);
    }

    /**
     * Logout notification has two setters, one taking a callback and one a listener, and each goes
     * to its own base method, so which one fires depends on the base.
     */
    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback onExternalLogoutCallback) {
        base.setOnExternalLogoutCallback(onExternalLogoutCallback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        base.setOnExternalLogoutListener(onExternalLogoutListener);
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        base.getFriends(callback);
    }

    @Override
    public void getUserWithId(String socialUserId, MRGSAuthentication.UserCallback callback) {
        base.getUserWithId(socialUserId, callback);
    }

    @Override
    public void getUsersWithId(List<String> socialUserIds, MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(socialUserIds, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean inviteNewUsers, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, inviteNewUsers, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean inviteNewUsers, List<String> friendIds, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(title, message, inviteNewUsers, friendIds, callback);
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String externalRequestId, MRGSSocial.GameRequestDeleteCallback callback) {
        base.deleteGameRequest(externalRequestId, callback);
    }

    @Override
    public void postOnWall(MRGSVKPostOnWall postOnWall, MRGSPostOnWallCallback callback) {
        base.postOnWall(postOnWall, callback);
    }

    @Override
    public void getFriendsForInvite(MRGSUserIdsCallback callback) {
        base.getFriendsForInvite(callback);
    }

    @Override
    public void getFriendsForGameRequest(MRGSUserIdsCallback callback) {
        base.getFriendsForGameRequest(callback);
    }

    @Override
    public void isGroupMember(String groupId, MRGSGroupCallback callback) {
        base.isGroupMember(groupId, callback);
    }

    @Override
    public void joinGroup(String groupId, MRGSGroupCallback callback) {
        base.joinGroup(groupId, callback);
    }

    @Override
    public void leaveGroup(String groupId, MRGSGroupCallback callback) {
        base.leaveGroup(groupId, callback);
    }
}
