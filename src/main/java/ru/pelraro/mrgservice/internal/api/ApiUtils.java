/*
 * Shared helpers for the HTTP layer. It holds the status codes the sender acts on and argument
 * checks for timeouts, methods and array slices. It also converts an HttpRequest to and from JSON,
 * with the body encoded as Base64 and the method and media type stored as enum ordinals.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * A zero-length body with no content type; the builder uses it for post() and delete(), so
     * those methods satisfy the body rules without real content.
     */
    public static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(null, EMPTY_BYTE_ARRAY);

    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_INPUT_PARAMS = 400;
    public static final int HTTP_ACTION_NO_FOUND = 404;
    public static final int HTTP_AUTH_ERROR = 405;

    private static final String J_REQUEST_URL = "url";
    private static final String J_REQUEST_MEDIA_TYPE = "media_type";
    private static final String J_REQUEST_METHOD = "method";
    private static final String J_REQUEST_PERSISTENT = "persistent";
    private static final String J_REQUEST_BODY = "body";

    private ApiUtils() {
    }

    /** Returns a timeout in milliseconds. */
    public static int checkTimeout(String name, long timeout, TimeUnit unit) {
        // Example: (3, SECONDS) returns 3000; (0, any unit) returns 0; (1, NANOSECONDS) converts
        // to 0 ms while the timeout is positive, so it throws "too small".
        if (timeout < 0) {
            throw new IllegalArgumentException(name + " < 0");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        long millis = unit.toMillis(timeout);
        // Values above Integer.MAX_VALUE ms are rejected because the result is narrowed to int.
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        if (millis == 0 && timeout > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        return (int) millis;
    }

    public static  boolean permitsRequestBody(String method) {
        // Only GET and HEAD forbid a body, so DELETE may carry one.
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    /**
     * Returns true if {@code method} requires a request body.
     */
    public static boolean requiresRequestBody(String method) {
        return method.equals("POST");
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // (offset | count) < 0 is true when either value is negative because their sign bits
        // combine. Subtracting instead of adding offset + count avoids overflow. Example: length
        // 10, offset 4, count 7 gives 10 - 4 = 6 < 7, so it throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static JSONObject toJson(final HttpRequest request) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put(J_REQUEST_URL, request.url().toString());
        // Enums are stored by ordinal, so reordering Method or MediaType constants changes the
        // meaning of JSON written earlier.
        json.put(J_REQUEST_MEDIA_TYPE, request.mediaType().ordinal());
        json.put(J_REQUEST_METHOD, request.method().ordinal());
        // Headers are not written, so a request rebuilt by fromJson has an empty header list.
        json.put(J_REQUEST_PERSISTENT, request.persistent);
        if (request.body() != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            request.body().writeTo(baos);
            json.put(J_REQUEST_BODY, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        }
        return json;
    }

    public static HttpRequest fromJson(final JSONObject json)
            throws MalformedURLException
    {
        final URL url = new URL(json.optString(J_REQUEST_URL));
        final Method method = Method.values()[json.optInt(J_REQUEST_METHOD, -1)];
        final MediaType mediaType = MediaType.values()[json.optInt(J_REQUEST_MEDIA_TYPE, -1)];
        final boolean persistent = json.optBoolean(J_REQUEST_PERSISTENT, false);
        // "-1" marks a missing body, and a body is decoded only when a real value is present.
        final String sBody = json.optString(J_REQUEST_BODY, "-1");

        HttpRequest.Body body = null;
        if (!sBody.equals("-1")) {
            final byte[] decodedBody = Base64.decode(sBody, Base64.DEFAULT);
            body = HttpRequest.Body.create(mediaType, decodedBody);
        }

        // The rebuilt request passes through Builder.method, so the same body rules apply as to
        // newly built requests.
        return new HttpRequest.Builder()
                .url(url)
                .mediaType(mediaType)
                .method(method, body)
                .persistent(persistent)
                .build();
    }
}
