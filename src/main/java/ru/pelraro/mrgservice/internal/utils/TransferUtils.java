/*
 * Turns an outgoing HttpRequest into a nested MRGSMap of the form {params: {GET: {...}, POST:
 * {...}}}. The GET part holds an action name derived from the URL path plus the query parameters.
 * The POST part is the parsed JSON body, or an empty map when there is no body, it is not JSON, or
 * it cannot be read.
 */
package ru.pelraro.mrgservice.internal.utils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class TransferUtils {
  private static final String KEY_ACTION = "action";
  private static final String KEY_PARAMS = "params";
  private static final String KEY_GET = "GET";
  private static final String KEY_POST = "POST";

  private TransferUtils() {
    // do nothing
  }

  public static MRGSMap toMRGSMap(HttpRequest request) {
    MRGSMap getParams = new MRGSMap();
    getParams.put(KEY_ACTION, retrieveAction(request.url()));
    getParams.putAll(retrieveQuery(request.url()));

    MRGSMap params = new MRGSMap();
    params.put(KEY_GET, getParams);
    params.put(KEY_POST, retrieveBody(request));

    return new MRGSMap(KEY_PARAMS, params);
  }

  /**
   * Drops the first three path segments and joins the rest with underscores. For example,
   * "/a/b/event/metrics/add" splits into ["", "a", "b", "event", "metrics", "add"], giving
   * "event_metrics_add". A path with three or fewer segments yields "".
   */
  static String retrieveAction(URL url) {
    String[] path = url.getPath().split("/");
    return path.length > 3 ? MRGSStringUtils.join("_", Arrays.copyOfRange(path, 3, path.length)) : "";
  }

  /**
   * "a=1&b" gives {a: "1", b: ""}; the split limit of 2 keeps later '=' signs in the value, so
   * "c=x=y" gives c: "x=y". Values are taken as written and are not decoded.
   */
  private static Map<Object, Object> retrieveQuery(URL url) {
    Map<Object, Object> query = new MRGSMap();

    String queryString = url.getQuery();
    if (MRGSStringUtils.isNotEmpty(queryString)) {
      for (String parameter : queryString.split("&")) {
        String[] pair = parameter.split("=", 2);
        query.put(pair[0], pair.length > 1 ? pair[1] : "");
      }
    }

    return query;
  }

  private static MRGSMap retrieveBody(HttpRequest request) {
    HttpRequest.Body body = request.body();
    if (body == null) {
      return new MRGSMap();
    }

    // Only JSON bodies are parsed; any other content type gives an empty POST map.
    if (body.contentType() != MediaType.APPLICATION_JSON) {
      return new MRGSMap();
    }

    final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      body.writeTo(stream);
      String data = stream.toString("utf-8");
      if (MRGSStringUtils.isEmpty(data)) {
        return new MRGSMap();
      }
      // A JSON object is converted directly to a map. A JSON array needs a key, which parseArray
      // takes from the request's action.
      if (data.startsWith("{")) {
        return MRGSJson.mapWithString(data);
      }
      if (data.startsWith("[")) {
        return parseArray(retrieveAction(request.url()), MRGSJson.listWithString(data));
      }
      return new MRGSMap();
    } catch (Exception e) {
      MRGSStreamUtils.closeSilently(stream);
      return new MRGSMap();
    }
  }

  /**
   * Only the "event_metrics_add" action has a known key ("metrics") for an array body. Arrays for
   * any other action are dropped as an empty map.
   */
  private static MRGSMap parseArray(String action, MRGSList array) {
    if ("event_metrics_add".equals(action)) {
      return new MRGSMap("metrics", array);
    }
    return new MRGSMap();
  }
}
