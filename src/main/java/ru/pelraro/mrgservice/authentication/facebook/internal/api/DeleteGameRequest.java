/*
 * Deletes a game request by sending a Graph DELETE to the request id. On success the parsed
 * response body is discarded and the no-argument onSuccess fires; errors pass through unchanged.
 * Both callbacks run in the background task that GraphRequest.execute starts, without switching to
 * the UI thread.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.internal.MRGSRestClient;

public final class DeleteGameRequest extends GraphRequest {

  /**
   * requestId becomes the Graph path, split on slashes with each segment URL-encoded by
   * GraphRequest.addPath.
   */
  public DeleteGameRequest(Token token, String requestId) {
    super(token, requestId);
  }

  public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap map) {
        callback.onSuccess();
      }

      @Override
      public void onError(MRGSError error) {
        callback.onError(error);
      }
    }, MRGSRestClient.RequestMethod.DELETE);
  }

}
