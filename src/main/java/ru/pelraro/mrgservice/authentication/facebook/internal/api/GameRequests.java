/*
 * Lists game requests with a GET on me/apprequests and passes the raw data array, unconverted, to
 * MRGSSocial.GameRequestCallback on the UI thread. A null response and a missing data key both
 * give an empty MRGSList, so onSuccess never receives null.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class GameRequests extends GraphRequest {

  public GameRequests(Token token) {
    super(token, "me/apprequests");
  }


  public void execute(final MRGSSocial.GameRequestCallback callback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap map) {
        // Extraction runs on the background thread; only the resulting list is handed to the
        // UI-thread Runnable.
        final MRGSList requestsFromResponse = getRequestsFromResponse(map);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(requestsFromResponse);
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

  /**
   * When called from execute, response is non-null because GraphRequest calls onSuccess only with
   * a present value; the null check covers any other caller.
   */
  private MRGSList getRequestsFromResponse(MRGSMap response) {
    if (response != null) {
      MRGSList result = response.get("data");
      if (result == null) {
        result = new MRGSList();
      }
      return result;
    }
    return new MRGSList();
  }
}
