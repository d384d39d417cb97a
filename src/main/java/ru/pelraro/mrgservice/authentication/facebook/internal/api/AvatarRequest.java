/*
 * Downloads an avatar image from a URL that FacebookUtils builds when the object is constructed,
 * decodes it into a Bitmap, and reports the result to an MRGSAvatarCallback. execute starts a
 * background task that calls executeRequest. executeRequest checks reachability, runs a GET into
 * an in-memory byte stream, and returns a pair that holds either the bitmap or an error. The task
 * then maps that pair onto onSuccess or onError.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class AvatarRequest {

  /**
   * Fixed at construction; getAvatarUrl returns it, and each execute call downloads from it again.
   */
  private final String path;

  public AvatarRequest(String uid, boolean isGameLogin) {
    this.path = FacebookUtils.getAvatarUrl(uid, isGameLogin);
  }

  public AvatarRequest(String uid, int width, int height, boolean isGameLogin) {
    this.path = FacebookUtils.getAvatarUrl(uid, width, height, isGameLogin);
  }

  public String getAvatarUrl(){
    return path;
  }

  /**
   * The callback is called inside the Runnable given to invokeInBackground, with no switch to the
   * UI thread, unlike FriendsRequest and UserRequest.
   */
  public void execute(final MRGSAvatarCallback callback) {
    MRGSThreadUtil.invokeInBackground(new Runnable() {
      @Override
      public void run() {
        MRGSPair<Bitmap, MRGSError> response = executeRequest();
        if (response.second != null) {
          callback.onError(response.second);
        } else if (response.first != null) {
          callback.onSuccess(response.first);
        } else {
          callback.onError(AuthErrors.apiError("Can not decode response"));
        }
      }
    });
  }

  private MRGSPair<Bitmap, MRGSError> executeRequest() {
    // A reachability of zero or below skips the network entirely and reports noInternetConnection.
    if (MRGSDevice.getInstance().getReachability() > 0) {
      try {
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        MRGSRestClient request = createRequest();
        // The body goes into a byte stream instead of a string, so the raw image bytes reach
        // decodeByteArray unchanged.
        request.setOutputStream(imageStream);
        request.Execute(MRGSRestClient.RequestMethod.GET);

        // Only 200 counts as success; any other code becomes an MRGSError carrying that code and
        // the client's error message.
        if (request.getResponseCode() == 200) {
          byte[] bytes = imageStream.toByteArray();
          // BitmapFactory returns null for bytes it cannot decode, including an empty body, which
          // leads to the "Can not decode bitmap" error.
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bitmap != null) {
            return new MRGSPair<>(bitmap, null);
          } else {
            return new MRGSPair<>(null, AuthErrors.apiError("Can not decode bitmap"));
          }
        } else {
          return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), request.getErrorMessage()));
        }
      } catch (Throwable throwable) {
        String message = throwable.getMessage();
        if (MRGSStringUtils.isEmpty(message)) {
          message = "Unknown error.";
        }
        return new MRGSPair<>(null, AuthErrors.apiError(message));
      }
    } else {
      return new MRGSPair<>(null, AuthErrors.noInternetConnection());
    }
  }

  private MRGSRestClient createRequest() {
    MRGSRestClient request = new MRGSRestClient(path);
    // Both the connect timeout and the socket timeout are 5000 ms, the same values GraphRequest
    // uses.
    request.setConnectionTimeout(5000);
    request.setSocketTimeout(5000);
    return request;
  }

}
