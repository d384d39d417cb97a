/*
 * Refreshes the token with a GET on oauth/access_token, sending grant_type fb_extend_sso_token and
 * the app id as client_id, after the access_token parameter that GraphRequest adds. On success the
 * response map is passed to refresh on the same Token object, which is then handed to the
 * FacebookLogin callback. Errors pass through unchanged. Neither callback switches to the UI
 * thread.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.internal.MRGSRestClient;

public final class TokenRequest extends GraphRequest {

  public TokenRequest(String appId, Token token) {
    super(token, "oauth");
    // Combined with "oauth" from the constructor, this gives the path oauth/access_token, with the
    // query access_token, then grant_type, then client_id.
    addPath("access_token");
    addParam("grant_type", "fb_extend_sso_token");
    addParam("client_id", appId);
  }

  public void execute(final FacebookLogin callback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap data) {
        Token token = updateToken(data);
        callback.onSuccess(token);
      }

      @Override
      public void onError(MRGSError error) {
        callback.onError(error);
      }
    }, MRGSRestClient.RequestMethod.GET);
  }

  private Token updateToken(MRGSMap response) {
    // Runs on the background thread, and it mutates the token shared with this request instead of
    // creating a new one.
    token.refresh(response);
    return token;
  }
}
