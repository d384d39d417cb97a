package ru.pelraro.mrgservice.authentication.vk;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.vk.internal.VKWrapper;

/**
 * Sign-in through VKontakte, its friends, wall and groups.
 */
public abstract class MRGSVK implements MRGSAuthentication, MRGSSocial {
    private static volatile MRGSVK instance;

    protected MRGSVK() {
    }

    public static MRGSVK getInstance() {
        MRGSVK vk = instance;
        if (vk == null) {
            synchronized (MRGSVK.class) {
                vk = instance;
                if (vk == null) {
                    vk = new VKWrapper();
                    instance = vk;
                }
            }
        }
        return vk;
    }

    public abstract void postOnWall(MRGSVKPostOnWall post, MRGSPostOnWallCallback callback);

    public abstract void getFriendsForInvite(MRGSUserIdsCallback callback);

    public abstract void getFriendsForGameRequest(MRGSUserIdsCallback callback);

    public abstract void isGroupMember(String groupId, MRGSGroupCallback callback);

    public abstract void joinGroup(String groupId, MRGSGroupCallback callback);

    public abstract void leaveGroup(String groupId, MRGSGroupCallback callback);

    /**
     * A post on a wall: its text, the content or file URIs of its photos, the wall owner's id
     * (empty for the user's own wall) and whether only friends see it.
     */
    public static class MRGSVKPostOnWall {
        private final String userId;
        private final String message;
        private final List<String> photoUris;
        private final boolean friendsOnly;

        public MRGSVKPostOnWall(String userId, String message, List<String> photoUris, boolean friendsOnly) {
            this.userId = userId;
            this.message = message;
            this.photoUris = photoUris != null ? new ArrayList<>(photoUris) : new ArrayList<String>();
            this.friendsOnly = friendsOnly;
        }

        public String getUserId() {
            return userId;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }
    }

    public interface MRGSPostOnWallCallback {
        void onSuccess(int postId);

        void onError(MRGSError error);
    }

    public interface MRGSUserIdsCallback {
        void onSuccess(List<Integer> userIds);

        void onError(MRGSError error);
    }

    public interface MRGSGroupCallback {
        void onSuccess(boolean result);

        void onError(MRGSError error);
    }
}
