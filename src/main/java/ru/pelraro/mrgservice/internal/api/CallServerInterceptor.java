/*
 * Final interceptor in the chain, performing the request with HttpURLConnection. It opens the
 * connection with the chain's timeouts and the request method, with caching off. It adds the
 * request's headers plus "Connection: close" and writes any body with a Content-Type. Then it
 * reads the status, the first value of each response header, and the body only for a 200 response.
 * Any failure comes out as an IOException, and the connection is disconnected after every attempt.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

final class CallServerInterceptor implements Interceptor {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Fixed once when the class loads and shared by every multipart request in the process.
     */
    private final static String boundary = "mrgsclient-" + System.currentTimeMillis();

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        final int connectTimeoutMillis = chain.connectTimeoutMillis();
        final int readTimeoutMillis = chain.readTimeoutMillis();

        HttpURLConnection connection = openConnection(request, connectTimeoutMillis, readTimeoutMillis);
        addHeaders(connection, request);
        return execute(connection, request);
    }

    private HttpURLConnection openConnection(HttpRequest request, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        final HttpURLConnection urlConnection = (HttpURLConnection) request.url().openConnection();
        // Uses the process-wide redirect setting for this connection.
        urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        urlConnection.setConnectTimeout(connectTimeoutMillis);
        urlConnection.setReadTimeout(readTimeoutMillis);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(request.method().toString());
        return urlConnection;
    }

    private void addHeaders(HttpURLConnection connection, HttpRequest request) {
        for (MRGSPair<String, String> header: request.headers()) {
            connection.addRequestProperty(header.first, header.second);
        }
        // Added after the request's own headers, asking the server not to keep the connection
        // open.
        connection.addRequestProperty("Connection", "close");
    }

    public HttpResponse execute(final HttpURLConnection conn, final HttpRequest request) throws IOException {
        // DELETE, GET and HEAD label a body as TEXT_PLAIN; of these, only DELETE can carry one,
        // for example the empty body from Builder.delete().
        switch (request.method()) {
            case DELETE:
            case GET:
            case HEAD:
                return performRequest(conn, request, MediaType.TEXT_PLAIN);
            case POST:
                return performRequest(conn, request, postMediaType(request));
            default:
                throw new IOException("Unknown request method: " + request.method());
        }

    }

    private MediaType postMediaType(HttpRequest request) {
        MediaType mediaType;
        HttpRequest.Body body = request.body();
        // The body's own type wins; ApiUtils.EMPTY_REQUEST has a null type, so an empty POST falls
        // back to the request's media type.
        if (body != null && body.contentType() != null) {
            mediaType = body.contentType();
        } else {
            mediaType = request.mediaType();
        }
        return mediaType;
    }

    private HttpResponse performRequest(
            final HttpURLConnection conn,
            final HttpRequest request,
            final MediaType mediaType
    ) throws IOException
    {
        MRGSLog.vp("MRGSRestClient performRequest: " + conn.getURL());
        InputStream in = null;
        try {
            // The body must be written before getResponseCode(), because that call sends the
            // request and a later write to the output stream would fail.
            addBodyIfExists(conn, request, mediaType);

            final int responseCode = conn.getResponseCode();
            // HttpURLConnection returns -1 when the response is not valid HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            final HttpResponse.Builder mbuilder = new HttpResponse.Builder()
                    .request(request)
                    .code(responseCode)
                    .message(conn.getResponseMessage());

            final Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped;
                // repeated headers keep only their first value.
                if (entry.getKey() != null) {
                    mbuilder.addHeader(entry.getKey(), entry.getValue().get(0));
                }
            }

            // For any other code the body is set to "" and the error stream is not read, so
            // callers see only the code and message.
            if (responseCode == ApiUtils.HTTP_OK) {
                in = conn.getInputStream();
            }

            if (in != null) {
                mbuilder.body(convertStreamToString(in));
            } else {
                mbuilder.body("");
            }

            return mbuilder.build();

        } catch (Throwable e) {
            MRGSLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so each connection is disconnected after one
            // exchange.
            try {
                MRGSStreamUtils.closeSilently(in);
                conn.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private String getBodyContentType(final MediaType mediaType) {
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + boundary;
        } else {
            return mediaType.toString();
        }
    }

    private void addBodyIfExists(final HttpURLConnection connection, final HttpRequest request, final MediaType mediaType) throws IOException {
        if (request.body() != null) {
            connection.setDoOutput(true);
            // For multipart bodies the Content-Type carries the shared boundary, for example the
            // media type followed by ";boundary=mrgsclient-" and a timestamp.
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(mediaType));
            try {
                request.body().writeTo(connection.getOutputStream());
                MRGSStreamUtils.closeSilently(connection.getOutputStream());
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
                throw e;
            }
        }
    }

    private static String convertStreamToString(InputStream is) throws IOException {
        // Reads the stream line by line; line breaks are dropped.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        try {
            String s;
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }
        return sb.toString().trim();
    }

}
