/*
 * Reads the token's permissions with a GET on me/permissions and keeps only the names whose status
 * is exactly "granted"; declined and other rows are dropped. The result is logged and passed to
 * PermissionsCallback from the background thread, without switching to the UI thread.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class UpdatePermissions extends GraphRequest {

  public interface PermissionsCallback {

    void onSuccess(List<String> permissions);

    void onError(MRGSError error);
  }

  public UpdatePermissions(Token token) {
    super(token, "me/permissions");
  }

  public void execute(final PermissionsCallback callback) {
    execute(new RequestMapCallback() {
      @Override
      public void onSuccess(MRGSMap map) {
        List<String> permissions = extractPermissionsFromResponse(map);
        callback.onSuccess(permissions);
      }

      @Override
      public void onError(MRGSError error) {
        callback.onError(error);
      }
    }, MRGSRestClient.RequestMethod.GET);
  }

  private List<String> extractPermissionsFromResponse(MRGSMap response) {
    List<String> permissions = new ArrayList<>();
    // A missing data key gives an empty list and still counts as success.
    MRGSList list = response.get("data");
    if (list != null) {
      // Rows are treated as MRGSMap through an unchecked raw cast, the same pattern FriendsRequest
      // uses.
      for (MRGSMap row : (Iterable<MRGSMap>) (Iterable) list) {
        String permission = row.get("permission");
        String status = row.get("status");
        // The comparison is exact and case-sensitive, and the empty check runs first so a missing
        // status is skipped instead of calling equals on null. Example: the rows (email, granted),
        // (user_friends, declined) and (public_profile, granted) give [email, public_profile].
        if (!MRGSStringUtils.isEmpty(status) && status.equals("granted")) {
          if (!MRGSStringUtils.isEmpty(permission)) {
            permissions.add(permission);
          }
        }
      }
    }
    MRGSLog.vp("Facebook, permissions granted: " + permissions);
    return permissions;
  }
}
