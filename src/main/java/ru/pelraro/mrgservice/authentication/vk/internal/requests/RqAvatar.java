/*
 * Downloads an image from a path with an HTTP GET and delivers it as a Bitmap through an
 * MRGSAvatarCallback. execute hands the work to MRGSThreadUtil.invokeInBackground, where
 * executeRequest checks reachability, builds a client with createRequest, buffers the body in
 * memory and decodes it. executeRequest reports its outcome as a pair holding either the bitmap or
 * an error, and execute turns that pair into one callback call.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public class RqAvatar {

    private final String path;

    public RqAvatar(String path) {
        this.path = path;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<Bitmap, MRGSError> result = executeRequest();
            // An error takes priority over a bitmap; a pair with neither set falls through to the
            // -1 error.
            if (result.second != null) {
                callback.onError(result.second);
            } else if (result.first != null) {
                callback.onSuccess(result.first);
            } else {
                callback.onError(new MRGSError(-1, "Can not decode response"));
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // A reachability of zero or below is treated as offline, and no request is made.
        if (MRGSDevice.getInstance().getReachability() <= 0) {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MRGSRestClient client = createRequest();
            client.setOutputStream(out);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            // Only status 200 is decoded; any other status becomes an error carrying that code and
            // the client's message.
            if (client.getResponseCode() == 200) {
                byte[] response = out.toByteArray();
                // decodeByteArray returns null for bytes it cannot read as an image, which is
                // reported as an API error rather than thrown.
                Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                if (bitmap != null) {
                    return new MRGSPair<>(bitmap, null);
                } else {
                    return new MRGSPair<>(null, AuthErrors.apiError("Can not decode bitmap"));
                }
            } else {
                return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), client.getErrorMessage()));
            }
        } catch (Throwable e) {
            return new MRGSPair<>(null, AuthErrors.apiError(e.getMessage()));
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient client = new MRGSRestClient(path);
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }
}
