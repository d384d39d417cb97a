// Stand-in for the Facebook Graph API (graph.facebook.com and graph.fb.gg), which can't be had here: a small HTTP
// server on 127.0.0.1 answering the endpoints the SDK calls (me, {id}, me/permissions, me/friends, me/apprequests,
// POST and DELETE of game requests, oauth/access_token, {id}/picture) from the users, friends, tokens and game
// requests it keeps.
// It also does the work of the m.facebook.com dialogs a browser would show: login (a user a test names grants the
// requested scopes and gets a token) and apprequests (requests sent to the named recipients).
package com.facebook.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import games.my.mrgs.backend.MRGSBackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class GraphApiServer {

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, List<String>> friends = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private int lastRequestId;
    private long tokenLifetime = 60L * 24 * 3600;
    private HttpServer server;

    private static final class Session {
        final String userId;
        final Set<String> scopes;
        final long expiresAt;

        Session(String userId, Set<String> scopes, long expiresAt) {
            this.userId = userId;
            this.scopes = scopes;
            this.expiresAt = expiresAt;
        }
    }

    public synchronized GraphApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    /** Base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // -------------------------------- Data --------------------------------

    /** A Facebook user, a JSON object with at least "id". */
    public synchronized void addUser(JSONObject user) throws JSONException {
        users.put(user.getString("id"), user);
    }

    public synchronized void setFriends(String userId, String... friendIds) {
        friends.put(userId, Arrays.asList(friendIds));
    }

    /** How long the tokens given from now on work, in seconds. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** A session of the user with the scopes (as a cloud device has). @return its access token */
    public synchronized String issueToken(String userId, String... scopes) {
        return newSession(userId, new LinkedHashSet<>(Arrays.asList(scopes)));
    }

    /** Ends every session of the user (as a password change does). */
    public synchronized void revokeSessions(String userId) {
        sessions.values().removeIf(session -> session.userId.equals(userId));
    }

    // -------------------------------- Dialogs --------------------------------

    /** The login dialog at the URL: the user grants the requested scopes. @return the redirect the dialog ends with */
    public synchronized String login(String dialogUrl, String userId) throws IOException {
        Map<String, String> query = query(dialogUrl);
        if (!users.containsKey(userId)) {
            return query.get("redirect_uri") + "#error=access_denied&error_description=Unknown+user&state=" + query.get("state");
        }
        Set<String> scopes = new LinkedHashSet<>();
        scopes.add("public_profile");
        if (query.containsKey("scope")) {
            scopes.addAll(Arrays.asList(query.get("scope").split(",")));
        }
        String token = newSession(userId, scopes);
        return query.get("redirect_uri") + "#access_token=" + token + "&expires_in=" + tokenLifetime
                + "&granted_scope=" + encode(String.join(",", scopes)) + "&state=" + query.get("state");
    }

    /** The user cancels the login dialog at the URL. @return the redirect the dialog ends with */
    public String cancelLogin(String dialogUrl) throws IOException {
        Map<String, String> query = query(dialogUrl);
        return query.get("redirect_uri") + "?error=access_denied&error_code=200&error_description=Permissions+error"
                + "&error_reason=user_denied&state=" + query.get("state");
    }

    /** The apprequests dialog at the URL: the user sends it to its "to" users. @return the redirect the dialog ends with */
    public synchronized String sendRequests(String dialogUrl, String fromUserId) throws JSONException, IOException {
        Map<String, String> query = query(dialogUrl);
        StringBuilder redirect = new StringBuilder(query.get("redirect_uri")).append("?request=").append(lastRequestId + 1);
        String[] to = addRequests(fromUserId, query);
        for (int i = 0; i < to.length; i++) {
            redirect.append("&").append(encode("to[" + i + "]")).append("=").append(to[i]);
        }
        return redirect.toString();
    }

    /** A request with the query's "message" from the user to each of the query's "to" users. @return the recipients */
    private String[] addRequests(String fromUserId, Map<String, String> query) throws JSONException {
        String[] to = query.containsKey("to") ? query.get("to").split(",") : new String[0];
        for (String recipient : to) {
            JSONObject user = users.get(fromUserId);
            requests.put(String.valueOf(++lastRequestId), new JSONObject().put("id", String.valueOf(lastRequestId))
                    .put("from", new JSONObject().put("id", fromUserId).put("name", user != null ? user.optString("name") : ""))
                    .put("to", new JSONObject().put("id", recipient))
                    .put("message", query.get("message")));
        }
        return to;
    }

    // -------------------------------- Graph API --------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/v[0-9.]+/", "");
            Map<String, String> query = MRGSBackend.parseForm(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/picture")) {
                sendPicture(exchange, path, query);
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, query);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String method, String path, Map<String, String> query) throws JSONException {
        Session session = sessions.get(query.get("access_token"));
        if (session == null || session.expiresAt < System.currentTimeMillis() / 1000) {
            return error("Invalid OAuth access token.");
        }
        String me = session.userId;
        if ("DELETE".equals(method)) {
            JSONObject request = requests.get(path);
            if (request == null || !request.getJSONObject("to").getString("id").equals(me)) {
                return error("Unknown request " + path);
            }
            requests.remove(path);
            return new JSONObject().put("success", true);
        }
        if ("POST".equals(method) && "me/apprequests".equals(path)) {
            int first = lastRequestId + 1;
            return new JSONObject().put("request", String.valueOf(first)).put("to", new JSONArray(addRequests(me, query)));
        }
        switch (path) {
            case "me":
                return users.get(me);
            case "me/permissions": {
                JSONArray data = new JSONArray();
                for (String scope : session.scopes) {
                    data.put(new JSONObject().put("permission", scope).put("status", "granted"));
                }
                return new JSONObject().put("data", data);
            }
            case "me/friends": {
                if (!session.scopes.contains("user_friends")) {
                    return error("Requires user_friends permission");
                }
                JSONArray data = new JSONArray();
                List<String> ids = friends.containsKey(me) ? friends.get(me) : new ArrayList<String>();
                for (String id : ids) {
                    if (users.containsKey(id)) {
                        data.put(users.get(id));
                    }
                }
                return new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", data.length()));
            }
            case "me/apprequests": {
                JSONArray data = new JSONArray();
                for (JSONObject request : requests.values()) {
                    if (request.getJSONObject("to").getString("id").equals(me)) {
                        data.put(request);
                    }
                }
                return new JSONObject().put("data", data);
            }
            case "oauth/access_token": {
                if (!"fb_extend_sso_token".equals(query.get("grant_type")) || !query.containsKey("client_id")) {
                    return error("Unsupported grant type");
                }
                String token = newSession(me, session.scopes);
                return new JSONObject().put("access_token", token).put("expires_at", (int) sessions.get(token).expiresAt);
            }
            default:
                return users.containsKey(path) ? users.get(path) : error("Unknown path " + path);
        }
    }

    private String newSession(String userId, Set<String> scopes) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(userId, new LinkedHashSet<>(scopes), System.currentTimeMillis() / 1000 + tokenLifetime));
        return token;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    /** A picture of the user in a colour of its own, 50x50 or the size asked. */
    private void sendPicture(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String id = path.replace("/picture", "");
        int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 50;
        int height = query.containsKey("height") ? Integer.parseInt(query.get("height")) : 50;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int color = new Color(id.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String url) throws IOException {
        return MRGSBackend.parseForm(URI.create(url).getRawQuery());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
