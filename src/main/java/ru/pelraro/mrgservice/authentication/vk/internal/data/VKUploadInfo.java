package ru.pelraro.mrgservice.authentication.vk.internal.data;

/**
 * What the steps of a photo upload to a wall give.
 */
public final class VKUploadInfo {
    private VKUploadInfo() {
    }

    /** The upload server of a wall. */
    public static final class VKServerUploadInfo {
        public final String uploadUrl;

        public VKServerUploadInfo(String uploadUrl, int albumId, int userId) {
            this.uploadUrl = uploadUrl;
        }
    }

    /** An uploaded file, to be saved. */
    public static final class VKFileUploadInfo {
        public final String server;
        public final String photo;
        public final String hash;

        public VKFileUploadInfo(String server, String photo, String hash) {
            this.server = server;
            this.photo = photo;
            this.hash = hash;
        }
    }

    /** A saved photo. */
    public static final class VKSaveInfo {
        private final int id;
        private final int ownerId;

        public VKSaveInfo(int id, int albumId, int ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }

        /** @return the photo as a post's attachment */
        public String getAttachment() {
            return "photo" + ownerId + "_" + id;
        }
    }
}
