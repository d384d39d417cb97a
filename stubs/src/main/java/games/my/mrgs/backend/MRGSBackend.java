// Stand-in for the MRGS backend server (mrgs.my.games), which can't be had here: a small HTTP server on 127.0.0.1.
// It checks each request's signature against the app's secret, answers from the data its caller sets,
// and keeps every request it receives so that a test can read what arrived. It refuses every receipt (BankCheckReceipt)
// unless a BillingBackend registered on it was told the receipt is valid.
package games.my.mrgs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class MRGSBackend {

    /** Answers one action of the action API: the value of "response", an {@link Answer}, or an {@link Error}. */
    public interface ActionHandler {
        Object answer(Request request) throws Exception;
    }

    /** Answers a REST request under /api/{appId}/: the whole JSON body of the answer. */
    public interface RestHandler {
        Object answer(Request request) throws Exception;
    }

    /** An answer with "errorText" instead of "response". */
    public static final class Error {
        final String text;

        public Error(String text) {
            this.text = text;
        }
    }

    /** An answer with more fields beside "response" at its top level (as "status" of BankCheckReceipt). */
    public static final class Answer {
        final Object response;
        final JSONObject fields;

        public Answer(Object response, JSONObject fields) {
            this.response = response;
            this.fields = fields;
        }
    }

    /** A request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String action;
        public final Map<String, String> get;
        public final Map<String, String> post;
        public final String body;

        Request(String method, String path, String action, Map<String, String> get, Map<String, String> post, String body) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.get = get;
            this.post = post;
            this.body = body;
        }

        public JSONArray jsonArray() throws JSONException {
            return new JSONArray(body);
        }

        public JSONObject jsonObject() throws JSONException {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " " + path + " action=" + action + " get=" + get + " post=" + post + " body=" + body;
        }
    }

    private final String appId;
    private final String appSecret;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, ActionHandler> actions = new ConcurrentHashMap<>();
    private final Map<String, RestHandler> rest = new ConcurrentHashMap<>();
    private final Map<String, RestHandler> pages = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, String> errors = new ConcurrentHashMap<>();
    private volatile Map<String, Object> serverData = new HashMap<>();
    private volatile Map<String, Object> integrationResult = new HashMap<>();
    private volatile JSONObject config = new JSONObject();
    private volatile String country = "";
    private volatile String region = "";
    private HttpServer server;

    public MRGSBackend(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        addAction("ServerData", request -> new JSONObject().put("client", new JSONObject(serverData)));
        addAction("PromoBanners", request -> new JSONObject().put("client", new JSONObject()));
        addAction("Tracking", request -> "OK");
        addAction("checkIntegration", request -> new JSONObject(integrationResult));
        addAction("BankCheckReceipt", request -> new Error("Receipt is not valid"));
        addRest("config/", request -> new JSONObject().put("action", "config").put("response", config));
    }

    public synchronized MRGSBackend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    /** Base URL of this server, with a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addAction(String action, ActionHandler handler) {
        actions.put(action, handler);
    }

    /** Adds a REST endpoint; the path is what follows /api/{appId}/. */
    public void addRest(String path, RestHandler handler) {
        rest.put(path, handler);
    }

    /** Adds an endpoint at an absolute path, as "/pub/page.php"; the handler's answer is the whole body. */
    public void addPage(String path, RestHandler handler) {
        pages.put(path, handler);
    }

    public void setServerData(Map<String, Object> client) {
        serverData = new HashMap<>(client);
    }

    public void setIntegrationResult(Map<String, Object> result) {
        integrationResult = new HashMap<>(result);
    }

    public void setConfig(JSONObject remoteConfig) {
        config = remoteConfig;
    }

    public void setCountry(String countryCode, String regionCode) {
        country = countryCode;
        region = regionCode;
    }

    /** The next requests of this action (or REST path) are answered with this HTTP status. */
    public void failWith(String actionOrPath, int status) {
        failures.put(actionOrPath, status);
    }

    /** The next requests of this action are answered with "errorText". */
    public void answerError(String action, String errorText) {
        errors.put(action, errorText);
    }

    /** Stops answering failures and errors. */
    public void recover() {
        failures.clear();
        errors.clear();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> requests(String action) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests()) {
            if (action.equals(request.action)) {
                result.add(request);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            if (path.equals("/api.php")) {
                handleAction(exchange, query, body);
            } else if (path.equals("/geo.php")) {
                keep(new Request(exchange.getRequestMethod(), path, "geo", parseForm(query), new HashMap<>(), body));
                send(exchange, 200, new JSONObject().put("country", country).put("region", region).toString());
            } else if (path.startsWith("/api/" + appId + "/")) {
                handleRest(exchange, path, query, body, headers);
            } else if (pages.containsKey(path)) {
                Request request = new Request(exchange.getRequestMethod(), path, path, parseForm(query), form(body), body);
                keep(request);
                send(exchange, 200, String.valueOf(pages.get(path).answer(request)));
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void handleAction(HttpExchange exchange, String query, String body) throws Exception {
        int hashAt = query == null ? -1 : query.lastIndexOf("&hash=");
        String getString = hashAt < 0 ? "" : query.substring(0, hashAt);
        String postString = multipartField(body, "POST");
        Map<String, String> get = parseForm(getString);
        String action = get.get("action");
        Request request = new Request(exchange.getRequestMethod(), "/api.php", action, get, parseForm(postString), postString);
        keep(request);
        String hash = hashAt < 0 ? "" : query.substring(hashAt + "&hash=".length());
        if (!md5(getString + "&" + postString + "&" + appSecret).equals(hash)) {
            send(exchange, 403, new JSONObject().put("action", action).put("errorText", "wrong hash").toString());
            return;
        }
        Integer status = failures.get(action);
        if (status != null) {
            send(exchange, status, "");
            return;
        }
        JSONObject answer = new JSONObject().put("action", action).put("currentTime", System.currentTimeMillis() / 1000).putOpt("sq", get.get("sq"));
        String error = errors.get(action);
        ActionHandler handler = actions.get(action);
        Object response = error != null ? new Error(error) : handler != null ? handler.answer(request) : new JSONObject();
        if (response instanceof Error) {
            answer.put("errorText", ((Error) response).text);
        } else if (response instanceof Answer) {
            for (Iterator<String> keys = ((Answer) response).fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, ((Answer) response).fields.get(key));
            }
            answer.put("response", ((Answer) response).response);
        } else {
            answer.put("response", response);
        }
        send(exchange, 200, answer.toString());
    }

    private void handleRest(HttpExchange exchange, String path, String query, String body, Map<String, String> headers) throws Exception {
        String endpoint = path.substring(("/api/" + appId + "/").length());
        Request request = new Request(exchange.getRequestMethod(), path, endpoint, parseForm(query), form(body), body);
        keep(request);
        if (!("MRGS " + appId + ":" + md5(appId + ":" + appSecret)).equals(headers.get("authorization"))) {
            send(exchange, 405, "");
            return;
        }
        Integer status = failures.get(endpoint);
        if (status != null) {
            send(exchange, status, "");
            return;
        }
        RestHandler handler = rest.get(endpoint);
        Object answer = handler != null ? handler.answer(request)
                : new JSONObject().put("action", endpoint.replaceAll("/$", "").replace('/', '_')).put("response", "OK");
        send(exchange, 200, answer.toString());
    }

    private void keep(Request request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    /** The fields of a form body; none for a JSON body. */
    private static Map<String, String> form(String body) throws IOException {
        return body.startsWith("[") || body.startsWith("{") ? new HashMap<String, String>() : parseForm(body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static String multipartField(String body, String name) {
        String marker = "name=\"" + name + "\"\r\n\r\n";
        int start = body.indexOf(marker);
        if (start < 0) {
            return "";
        }
        start += marker.length();
        int end = body.indexOf("\r\n--", start);
        return end < 0 ? body.substring(start) : body.substring(start, end);
    }

    /** Decodes a form string; nested keys stay flat, as "user[userId]". */
    public static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    public static String md5(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
