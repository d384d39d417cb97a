/*
 * Loads one user profile with a GET on "me" by default, or on a given id. The response is parsed
 * into an MRGSUser using the token's game-login flag, and either the user or the error is posted
 * to the UI thread. Parsing runs on the background thread before the post.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class UserRequest extends GraphRequest {

  public interface UserRequestCallback {
    void onSuccess(MRGSUser user);

    void onError(MRGSError error);
  }

  public UserRequest(Token token) {
    this(token, "me");
  }

  /**
   * The id is used as the Graph path, so an id containing slashes is split into several encoded
   * segments.
   */
  public UserRequest(Token token, String id) {
    super(token, id);
  }

  public void execute(final UserRequestCallback callback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap data) {
        // The user is parsed before switching threads; only the finished MRGSUser is captured by
        // the UI Runnable.
        final MRGSUser user = FacebookUtils.parseUser(data, token.isGameLogin());
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(user);
          }
        });
      }

      @Override
      public void onError(MRGSError error) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onError(error);
          }
        });
      }
    }, MRGSRestClient.RequestMethod.GET);
  }


}
