/*
 * Publishes a wall post, uploading any attached photos first, as one command run by a
 * VKApiManager. onExecute builds the wall.post call from the MRGSVKPostOnWall fields. When photos
 * are present, it fetches a single upload server with getServerUploadInfo, then uploadPhoto posts
 * each file there and saves it with photos.saveWallPhoto, collecting attachment strings. These are
 * joined into the attachments argument before wall.post runs, and the result is the new post id.
 * Each step's reply is read by a nested parser that wraps JSON errors in
 * VKApiIllegalResponseException.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.authentication.vk.internal.data.VKUploadInfo.VKFileUploadInfo;
import ru.pelraro.mrgservice.authentication.vk.internal.data.VKUploadInfo.VKSaveInfo;
import ru.pelraro.mrgservice.authentication.vk.internal.data.VKUploadInfo.VKServerUploadInfo;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class RqPostOnWall extends ApiCommand<Integer> {

    /**
     * Passed to each photo upload's HTTP call as its retry count.
     */
    private static final int RETRY_COUNT = 3;
    private final MRGSVK.MRGSVKPostOnWall post;

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall post) {
        this.post = post;
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // The friends-only flag is sent as 1 or 0.
        VKMethodCall.Builder builder = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", post.isFriendsOnly() ? 1 : 0)
                .version(manager.getConfig().getVersion());

        // Message and owner are optional and only added when non-empty; owner_id must parse as an
        // int, or NumberFormatException escapes onExecute.
        if (!MRGSStringUtils.isEmpty(post.getMessage())) {
            builder.args("message", post.getMessage());
        }
        if (!MRGSStringUtils.isEmpty(post.getUserId())) {
            builder.args("owner_id", Integer.parseInt(post.getUserId()));
        }
        // A null or empty photo list skips every upload call; otherwise one upload server is
        // fetched and shared by every photo of this post.
        if (post.getPhotoUris() != null && !post.getPhotoUris().isEmpty()) {
            VKServerUploadInfo serverUploadInfo = getServerUploadInfo(manager);

            ArrayList<String> photoInfo = new ArrayList<>(post.getPhotoUris().size());
            // Uploads run one after another in list order, so attachment order matches photo
            // order, and an exception from any upload ends onExecute before wall.post is sent.
            for (String uri : post.getPhotoUris()) {
                photoInfo.add(uploadPhoto(uri, serverUploadInfo, manager));
            }

            // Two photos produce an attachments value of their two attachment strings joined by a
            // comma.
            builder.args("attachments", MRGSStringUtils.join(photoInfo, ","));
        }

        return manager.execute(builder.build(), new ResponseApiParser());
    }


    /**
     * Only the uploadUrl of the returned info is used by this class.
     */
    private VKServerUploadInfo getServerUploadInfo(VKApiManager manager) throws InterruptedException, IOException,
            VKApiException {
        VKMethodCall wallUploadRequest = new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(wallUploadRequest, new ServerUploadInfoParser());
    }

    /**
     * Two calls per photo: a POST of the file to the upload URL under field "photo" named
     * image.jpg, with a five-minute timeout, then photos.saveWallPhoto with the server, photo and
     * hash from that reply, whose VKSaveInfo gives the attachment string.
     */
    private String uploadPhoto(String uri, VKServerUploadInfo uploadInfo, VKApiManager manager) throws
            InterruptedException, IOException, VKApiException {
        VKHttpPostCall uploadFilesRequest = new VKHttpPostCall.Builder()
                .url(uploadInfo.uploadUrl)
                .args("photo", Uri.parse(uri), "image.jpg")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build();

        VKFileUploadInfo fileInfo = manager.execute(uploadFilesRequest, null, new FileUploadInfoParser());

        VKMethodCall saveWallPhotoRequest = new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", fileInfo.server)
                .args("photo", fileInfo.photo)
                .args("hash", fileInfo.hash)
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(saveWallPhotoRequest, new SaveInfoParser()).getAttachment();
    }

    private static class SaveInfoParser implements VKApiResponseParser<VKSaveInfo> {

        @Override
        public VKSaveInfo parse(String response) throws VKApiException {
            try {
                JSONObject root = new JSONObject(response);
                // Only the first entry of the response array is read; any further entries in the
                // reply are ignored.
                JSONObject savePhotoResInfo = root.getJSONArray("response").getJSONObject(0);

                int id = savePhotoResInfo.getInt("id");
                int albumId = savePhotoResInfo.getInt("album_id");
                int ownerId = savePhotoResInfo.getInt("owner_id");

                return new VKSaveInfo(id, albumId, ownerId);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    /**
     * The upload reply carries server, photo and hash at its top level rather than under response,
     * so this parser reads the root object directly.
     */
    private static class FileUploadInfoParser implements VKApiResponseParser<VKFileUploadInfo> {

        @Override
        public VKFileUploadInfo parse(String response) throws VKApiException {
            try {
                JSONObject root = new JSONObject(response);
                String server = root.getString("server");
                String photo = root.getString("photo");
                String hash = root.getString("hash");
                return new VKFileUploadInfo(server, photo, hash);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class ServerUploadInfoParser implements VKApiResponseParser<VKServerUploadInfo> {

        @Override
        public VKServerUploadInfo parse(String response) throws VKApiException {
            try {
                // album_id and user_id must be present as integers, or the whole reply is rejected
                // even though only upload_url is used here.
                JSONObject result = new JSONObject(response).getJSONObject("response");
                return new VKServerUploadInfo(result.getString("upload_url"),
                        result.getInt("album_id"),
                        result.getInt("user_id"));
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class ResponseApiParser implements VKApiResponseParser<Integer> {

        @Override
        public Integer parse(String response) throws VKApiException {
            try {
                JSONObject root = new JSONObject(response);
                // A response object without post_id yields -1 instead of an error.
                return root.getJSONObject("response").optInt("post_id", -1);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

}
