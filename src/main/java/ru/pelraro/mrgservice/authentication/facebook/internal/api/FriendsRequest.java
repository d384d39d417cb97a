/*
 * Fetches the token owner's friends with a GET on me/friends. Each entry of the response's data
 * array is turned into an MRGSUser, and either the list or the error is posted to the UI thread.
 * Parsing runs on the background thread before the post, so only the finished list crosses
 * threads.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookUtils;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class FriendsRequest extends GraphRequest {

  public FriendsRequest(Token token) {
    super(token, "me/friends");
  }

  public interface FriendsRequestCallback {

    void onSuccess(List<MRGSUser> friends);

    void onError(MRGSError error);
  }

  private List<MRGSUser> parseFriends(MRGSMap data) {
    // A missing data key gives an immutable empty list and still counts as success, so a caller
    // cannot tell an absent field from having no friends.
    MRGSList friends = data.get("data");

    if (friends != null) {
      List<MRGSUser> users = new ArrayList<>(friends.size());
      // Every element is treated as an MRGSMap; the raw double cast compiles without a check, so
      // each element's type is checked only as the loop reads it.
      for (MRGSMap user : (Iterable<MRGSMap>) (Iterable) friends) {
        // token.isGameLogin() is the same flag that GraphRequest uses to choose the host.
        users.add(FacebookUtils.parseUser(user, token.isGameLogin()));
      }
      return users;
    }

    return Collections.emptyList();
  }

  public void execute(final FriendsRequestCallback friendsRequestCallback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap map) {
        final List<MRGSUser> friends = parseFriends(map);
        // Delivery is moved to the UI thread; the parsed list is final so the Runnable can capture
        // it.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            friendsRequestCallback.onSuccess(friends);
          }
        });
      }

      @Override
      public void onError(MRGSError error) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            friendsRequestCallback.onError(error);
          }
        });
      }
    }, MRGSRestClient.RequestMethod.GET);
  }
}
