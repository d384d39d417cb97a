package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;

/**
 * Friends and game requests of a social network.
 */
public interface MRGSSocial {

    void getFriends(FriendsCallback callback);

    void getUserWithId(String userId, MRGSAuthentication.UserCallback callback);

    void getUsersWithId(List<String> userIds, FriendsCallback callback);

    /**
     * Sends a game request (an invite when inviteNewUsers is set) with the given title and message.
     */
    void sendGameRequest(String title, String message, boolean inviteNewUsers, GameRequestResultCallback callback);

    void sendGameRequest(String title, String message, boolean inviteNewUsers, List<String> recipients, GameRequestResultCallback callback);

    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);

    interface FriendsCallback {
        void onSuccess(List<MRGSUser> users);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        /** @param recipients ids of the users the request went to */
        void onSuccess(List<String> recipients);

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
