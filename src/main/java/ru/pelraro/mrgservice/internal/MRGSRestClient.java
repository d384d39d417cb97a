/*
 * Performs one HTTP GET, POST or DELETE through HttpURLConnection and keeps the outcome in fields
 * for the caller to read afterwards. Callers first add parameters, headers, files, timeouts and an
 * optional output stream, then call Execute. Each perform method opens a configured connection and
 * passes it to performRequest, which adds headers, writes a form or multipart body when parameters
 * or files exist, and reads the code, message, body and response headers. Failures inside
 * performRequest are caught rather than thrown, so results are checked through the getters.
 */
package ru.pelraro.mrgservice.internal;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSRestClient {

    /**
     * Pieces of the multipart framing; each part opens with two hyphens, the boundary and a CRLF.
     */
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final String url;

    /**
     * These lists keep insertion order and allow duplicate names, and that order is the order
     * written to the request.
     */
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    private final List<MRGSPair<String, String>> files = new ArrayList<>();
    /**
     * When present, a 200 body is copied here instead of being stored in response.
     */
    private Optional<OutputStream> outputStream = Optional.empty();

    private String response;
    private int responseCode;
    private String message;
    /**
     * One pair per response header, holding only its first value; set to null after a non-IO
     * failure.
     */
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<>();
    /**
     * Set true on any IOException during the request, not only on socket timeouts, and this class
     * never sets it back to false.
     */
    private boolean timeout;

    /**
     * Milliseconds, applied in openConnection: 30 s to connect and 35 s to wait on each read.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;

    private Optional<SSLSocketFactory> sslFactory = Optional.empty();

    /**
     * Built from the creation time in milliseconds, so the Content-Type and every part of this
     * client's multipart body share one boundary.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(String url) {
        this.url = url;
    }

    /**
     * The factory is only applied to https URLs and has no effect on http.
     */
    public MRGSRestClient(String url, SSLSocketFactory sslFactory) {
        this.url = url;
        this.sslFactory = Optional.of(sslFactory);
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Also true when the response code could not be read or the body could not be written, since
     * every IOException in performRequest sets it.
     */
    public boolean isTimeout() {
        return timeout;
    }

    public void AddParam(String name, String value) {
        params.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(String name, String value) {
        headers.add(new MRGSPair<>(name, value));
    }

    public void AddFile(String name, String filePath) {
        files.add(new MRGSPair<>(name, filePath));
    }

    public void setConnectionTimeout(int timeout) { this.timeoutConnection = timeout; }

    public void setSocketTimeout(int timeout) { this.timeoutSocket = timeout; }

    public void setOutputStream(OutputStream outputStream) { this.outputStream = Optional.of(outputStream); }

    /**
     * The one-argument form always sends POST as multipart; GET and DELETE pass PLAIN down.
     */
    public void Execute(RequestMethod method) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;

            case POST:
                performPOST(method, POSTType.MULTIPART);
                break;

            case DELETE:
                performDELETE(method);
                break;

            default:
                break;
        }
    }

    /**
     * type only matters for POST; GET and DELETE always use PLAIN.
     */
    public void Execute(RequestMethod method, POSTType type) throws IOException {
        switch (method) {
            case GET:
                performGET(method);
                break;

            case POST:
                performPOST(method, type);
                break;

            case DELETE:
                performDELETE(method);
                break;

            default:
                break;
        }
    }

    private void performGET(RequestMethod method) throws IOException {
        URL connectUrl = new URL(url);

        HttpURLConnection conn = openConnection(connectUrl);
        conn.setRequestMethod(method.toString());

        performRequest(conn, POSTType.PLAIN);
    }

    private void performDELETE(RequestMethod method) throws IOException {
        URL connectUrl = new URL(url);

        HttpURLConnection conn = openConnection(connectUrl);
        conn.setRequestMethod(method.toString());

        performRequest(conn, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod method, POSTType type) throws UnsupportedEncodingException, MalformedURLException, IOException {
        URL connectUrl = new URL(url);

        HttpURLConnection conn = openConnection(connectUrl);
        conn.setRequestMethod(method.toString());

        performRequest(conn, type);
    }

    /**
     * Request headers are added before the body because opening the output stream connects, after
     * which request properties can no longer be set.
     */
    private void performRequest(HttpURLConnection conn, POSTType type) {
        MRGSLog.vp("MRGSRestClient performRequest: " + conn.getURL());

        for (MRGSPair<String, String> header : headers) {
            conn.addRequestProperty(header.first, header.second);
        }

        InputStream responseIn = null;
        try {
            addBodyIfExists(conn, type);

            responseCode = conn.getResponseCode();
            // -1 means the reply was not valid HTTP; the IOException thrown here is caught below
            // and reported through timeout.
            if (responseCode == -1)
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");

            message = conn.getResponseMessage();
            // Only a 200 reply body is read; any other code leaves response as it was, with just
            // responseCode and message set.
            if (responseCode == 200) {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                responseIn = conn.getInputStream();
            }

            if (responseIn != null) {
                if (outputStream.isPresent()) {
                    MRGSStreamUtils.copy(responseIn, outputStream.get());
                } else {
                    response = convertStreamToString(responseIn);
                }
            }
            Map<String, List<String>> map = conn.getHeaderFields();

            for (Map.Entry<String, List<String>> headerField : map.entrySet()) {
                // The status line is listed under a null key and is skipped; a header with two
                // values, such as Set-Cookie, keeps only its first.
                if (headerField.getKey() != null) {
                    MRGSPair<String, String> entry = new MRGSPair<>(headerField.getKey(), headerField.getValue().get(0));
                    responseHeaders.add(entry);
                }
            }


        } catch (SocketTimeoutException stex) {
            timeout = true;

        } catch (IOException e) {
            timeout = true;

        } catch (Throwable e) {
            // Any non-IO failure is logged and clears response and responseHeaders, while
            // responseCode keeps its last value.
            MRGSLog.error(e.getMessage(), e);
            response = null;
            responseHeaders = null;
        } finally {
            //Close the connection
            try {
                if (responseIn != null) {
                    responseIn.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {

        HttpURLConnection conn = createConnection(url);
        conn.setConnectTimeout(timeoutConnection);
        conn.setReadTimeout(timeoutSocket);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // The cast happens only for https URLs, where the connection is an HttpsURLConnection.
        if ("https".equals(url.getProtocol())) {
            if (sslFactory.isPresent()) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                httpsConnection.setSSLSocketFactory(sslFactory.get());
            }
        }

        return conn;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Copies the process-wide redirect default onto this connection.
        conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return conn;
    }

    /**
     * MULTIPART yields multipart/form-data; charset=utf-8;boundary= followed by this client's
     * boundary; other types return their MIME string alone.
     */
    private String getBodyContentType(POSTType type) {
        if (type == POSTType.MULTIPART) {
            return type.toString() + ";boundary=" + boundary;
        }

        return type.toString();
    }

    private void addBodyIfExists(HttpURLConnection conn, POSTType type) throws IOException {
        // Without params or files no body is sent and no Content-Type is set. Only FORM and
        // MULTIPART write content; any other type stops after opening the stream.
        if (params.size() > 0 || files.size() > 0) {
            conn.setDoOutput(true);
            conn.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(type));

            DataOutputStream out = null;
            try {
                out = new DataOutputStream(conn.getOutputStream());

                switch (type) {
                    case FORM:
                        addFormBody(out);
                        break;
                    case MULTIPART:
                        addMultipartBody(out);
                        break;
                    default:
                        break;
                }

            } catch (IOException ioe) {
                // Logged and rethrown so performRequest marks timeout; the finally block still
                // flushes and closes the stream.
                MRGSLog.error("Error adding POST body", ioe);
                throw ioe;
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Pairs are joined as name=value separated by &, so a=1 and b=2 give a=1&b=2. No escaping is
     * done, files are ignored, and writeBytes keeps only the low byte of each char.
     */
    private void addFormBody(DataOutputStream out) throws IOException {
        Iterator<MRGSPair<String, String>> it = params.iterator();
        if (!it.hasNext()) return;

        MRGSPair<String, String> param = it.next();
        out.writeBytes(param.first);
        out.writeBytes("=");
        out.writeBytes(param.second);

        while (it.hasNext()) {
            param = it.next();
            out.writeBytes("&");
            out.writeBytes(param.first);
            out.writeBytes("=");
            out.writeBytes(param.second);
        }
    }

    private void addMultipartBody(DataOutputStream out) throws IOException {
        writeMultipartText(out);
        writeMultipartFiles(out);

        // The closing delimiter, two hyphens, the boundary and two more hyphens, ends the body
        // after all text parts and then all file parts.
        out.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    }

    /**
     * Each part is a boundary line, a Content-Disposition header, a blank line and then the value;
     * the name goes through writeBytes but the value is written as UTF-8 bytes.
     */
    private void writeMultipartText(DataOutputStream out) throws IOException {

        for (MRGSPair<String, String> param : params) {

            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + lineEnd);
            out.writeBytes(lineEnd);
            out.write((param.second + lineEnd).getBytes("UTF-8"));
        }
    }

    private void writeMultipartFiles(DataOutputStream out) throws IOException {

        for (@SuppressWarnings("rawtypes")
             Iterator iterator = files.iterator(); iterator.hasNext();) {

            @SuppressWarnings("unchecked")
            MRGSPair<String, String> param = (MRGSPair<String, String>) iterator.next();
            String variableName = param.first;
            String filePath = param.second;

            // Only the last path segment is sent as filename, and the content is streamed as
            // application/octet-stream.
            File fileToUpload = new File(filePath);

            // The file is opened before the try, so a missing file throws FileNotFoundException
            // before this part's header is written, and performRequest then marks timeout.
            BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(fileToUpload));

            try {
                out.writeBytes(twoHyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + variableName + "\"; filename=\"" + fileToUpload.getName() + "\"" + lineEnd);
                out.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                out.writeBytes(lineEnd);

                MRGSStreamUtils.copy(fileInputStream, out);

                out.writeBytes(lineEnd);
            } finally {
                fileInputStream.close();
            }
        }
    }

    /**
     * readLine drops line breaks, so lines are joined directly: a\nb becomes ab. The result is
     * trimmed, and the stream is closed here in every case.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        return sb.toString().trim();
    }

    /**
     * toString returns the MIME type that is sent as Content-Type.
     */
    public enum POSTType {
        PLAIN{public String toString(){return "text/plain";}},
        FORM{public String toString(){return "application/x-www-form-urlencoded";}},
        MULTIPART{public String toString(){return "multipart/form-data; charset=utf-8";}}
    }

    /**
     * toString returns the name passed to setRequestMethod.
     */
    public enum RequestMethod {
        GET{public String toString(){return "GET";}},
        POST{public String toString(){return "POST";}},
        DELETE{public String toString(){return "DELETE";}}
    }
}
