/*
 * Base class for Graph API calls. It builds a URL from a host, the API version, URL-encoded path
 * segments and URL-encoded query parameters, runs it on a background thread through
 * MRGSRestClient, and parses the body as a JSON object or a JSON list. Subclasses add segments and
 * parameters in their constructors; these are read only when execute builds the URL, so they must
 * be added before execute is called. A 200 response whose JSON has an "error" key is treated as a
 * failure. Callbacks run from the background Runnable, and subclasses that need the UI thread post
 * there themselves.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GraphRequest {

  /**
   * System properties can override either host; createGraphPath uses GAME_URL when the token is a
   * game login and DEFAULT_URL otherwise.
   */
  public static final String DEFAULT_URL = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
  public static final String GAME_URL = System.getProperty("facebook.gaming.graph.url", "https://graph.fb.gg");
  public static final String GRAPH_API_VERSION = "v11.0";
  public static final int ERROR_API = 4;

  public interface RequestMapCallback {
    void onSuccess(MRGSMap data);

    void onError(MRGSError error);
  }

  public interface RequestListCallback {
    void onSuccess(MRGSList data);

    void onError(MRGSError error);
  }

  /**
   * Both lists keep the order of the addPath and addParam calls, and that is the order used in the
   * URL. Duplicates are kept, so adding the same parameter twice puts both in the query.
   */
  private final LinkedList<String> pathComponents = new LinkedList<>();
  private final LinkedList<MRGSPair<String, String>> params = new LinkedList<>();
  protected final Token token;

  public GraphRequest(Token token, String path) {
    this.token = token;
    // access_token is always the first query parameter, because it is added before any subclass
    // parameters.
    addParam("access_token", token.getAccessToken());
    addPath(path);
  }

  protected void addPath(String value) {
    try {
      // Splitting before encoding keeps slashes as separators and escapes the other reserved
      // characters in each segment. For example, "me/friends" becomes the segments me and friends.
      // split drops trailing empty strings, so "me/" gives only me, but a leading slash produces
      // an empty first segment and therefore a double slash in the URL.
      for (String segment : value.split("/")) {
        pathComponents.add(URLEncoder.encode(segment, "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      MRGSLog.error(e);
    }
  }

  protected void addParam(String name, String value) {
    try {
      // Name and value are both encoded here, so joinParams can join them as they are. A null
      // value makes URLEncoder throw NullPointerException, which is not caught; for example, this
      // happens in the constructor if the token's access token is null.
      params.add(new MRGSPair<String, String>(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      MRGSLog.error(e);
    }
  }

  private String createGraphPath() {
    List<String> components = new ArrayList<>(pathComponents.size() + 1);
    components.add(token.isGameLogin() ? GAME_URL : DEFAULT_URL);
    components.add(GRAPH_API_VERSION);
    components.addAll(pathComponents);

    return MRGSStringUtils.join(components, "/") + joinParams();
  }

  private String joinParams() {
    if (params.isEmpty()) {
      return "";
    }

    // Example: the pairs (a,1) and (b,2) produce "?a=1&b=2"; an '&' is added only when another
    // pair follows.
    StringBuilder builder = new StringBuilder("?");
    Iterator<MRGSPair<String, String>> iterator = params.iterator();
    while (iterator.hasNext()) {
      MRGSPair<String, String> pair = iterator.next();
      builder.append(String.format(Locale.US, "%s=%s", pair.first, pair.second));
      if (iterator.hasNext()) {
        builder.append("&");
      }
    }
    return builder.toString();
  }

  private MRGSRestClient createRequest() {
    MRGSRestClient request = new MRGSRestClient(createGraphPath());
    request.setConnectionTimeout(5000);
    request.setSocketTimeout(5000);
    return request;
  }

  /**
   * executeRequest returns either a body or an error. A body that MRGSJson cannot turn into a map
   * is reported as MRGSError code -1.
   */
  public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
    MRGSThreadUtil.invokeInBackground(new Runnable() {
      @Override
      public void run() {
        MRGSPair<String, MRGSError> response = executeRequest(method);
        if (response.second != null) {
          callback.onError(response.second);
        } else {
          Optional<MRGSMap> o = parseObjectResponse(response.first);
          if (o.isPresent()) {
            callback.onSuccess(o.get());
          } else {
            callback.onError(new MRGSError(-1, "Can not decode response"));
          }
        }
      }
    });
  }

  /**
   * Same flow as the map version, but the body is expected to be a top-level JSON array.
   */
  public void execute(final RequestListCallback callback, final MRGSRestClient.RequestMethod method) {
    MRGSThreadUtil.invokeInBackground(new Runnable() {
      @Override
      public void run() {
        MRGSPair<String, MRGSError> response = executeRequest(method);
        if (response.second != null) {
          callback.onError(response.second);
        } else {
          Optional<MRGSList> o = parseListResponse(response.first);
          if (o.isPresent()) {
            callback.onSuccess(o.get());
          } else {
            callback.onError(new MRGSError(-1, "Can not decode response"));
          }
        }
      }
    });
  }

  private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
    // A reachability of zero or below returns noInternetConnection without building a request.
    if (MRGSDevice.getInstance().getReachability() > 0) {
      try {
        MRGSRestClient request = createRequest();
        request.Execute(method);

        // Success needs a 200 status and a non-empty body that is not an error object; an empty
        // 200 body gives "Data is empty".
        if (request.getResponseCode() == 200) {
          String response = request.getResponse();
          if (!MRGSStringUtils.isEmpty(response)) {
            Optional<MRGSError> errorOptional = tryParseAsError(response);

            if (errorOptional.isPresent()) {
              return new MRGSPair<>(null, errorOptional.get());
            }

            return new MRGSPair<>(response, null);
          } else {
            return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
          }
        } else if (request.isTimeout()) {
          return new MRGSPair<>(null, AuthErrors.timeoutError());
        } else {
          return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error."));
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

  /**
   * Only an object with an "error" key counts as an error. A map value supplies its message,
   * defaulting to an empty string. Any other value is cast to String; a non-string value throws
   * ClassCastException, which executeRequest's catch turns into an apiError.
   */
  private Optional<MRGSError> tryParseAsError(String response) {
    MRGSMap map = MRGSJson.mapWithString(response);
    if (map != null && map.containsKey("error")) {
      Object error = map.get("error");
      String message = error instanceof MRGSMap ? ((MRGSMap) error).get("message", "") : (String) error;
      return Optional.of(AuthErrors.apiError(message));
    }
    return Optional.empty();
  }

  private Optional<MRGSMap> parseObjectResponse(String response) {
    // A null from MRGSJson becomes an empty Optional, which execute reports as "Can not decode
    // response".
    return Optional.ofNullable(MRGSJson.mapWithString(response));
  }

  private Optional<MRGSList> parseListResponse(String response) {
    return Optional.ofNullable(MRGSJson.listWithString(response));
  }

}
