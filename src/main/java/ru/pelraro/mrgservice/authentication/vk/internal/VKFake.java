package ru.pelraro.mrgservice.authentication.vk.internal;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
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

final class VKFake extends MRGSVK {

    private static final String ERROR_MESSAGE = "MRGSVK wasn't initialized.";

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        MRGSLog.function();
        printInitializationProblem();
        return MRGSAuthenticationNetwork.VKONTAKTE;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        return false;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUsersWithId(List<String> userIds, MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String title, String message, boolean inviteNewUsers, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String title, String message, boolean inviteNewUsers, List<String> recipients, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void postOnWall(MRGSVKPostOnWall post, MRGSPostOnWallCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriendsForInvite(MRGSUserIdsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriendsForGameRequest(MRGSUserIdsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void isGroupMember(String groupId, MRGSGroupCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void joinGroup(String groupId, MRGSGroupCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void leaveGroup(String groupId, MRGSGroupCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
