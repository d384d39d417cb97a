// Stand-in for the MRGS backend's MyGames sign-in (pub/mygamesauth.php), registered on an MRGSBackend. It does the
// server's side of the OAuth login (the code exchange, then the redirect to the login-success page with tokens) and
// answers the SDK's requests for the user (access_token) and for new tokens (refresh_token) from the users it keeps.
package games.my.mrgs.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MyGamesAuth {
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int expiresIn = 3600;

    public MyGamesAuth(MRGSBackend backend) {
        backend.addPage("/pub/mygamesauth.php", this::answer);
    }

    /** A MyGames user, as the SDK gets it: "user_id", "profile_fields" {nickname, first_name, ...}, "birthday", "gender". */
    public synchronized void addUser(JSONObject user) throws JSONException {
        users.put(user.getString("user_id"), user);
    }

    /** How long the access tokens given from now on work, in seconds. */
    public synchronized void setExpiresIn(int seconds) {
        expiresIn = seconds;
    }

    /** Ends the user's sessions: its tokens stop working. */
    public synchronized void revokeTokens(String userId) {
        accessTokens.values().removeIf(userId::equals);
        refreshTokens.values().removeIf(userId::equals);
    }

    /**
     * The user signs in on the login page at the URL; the server exchanges the code and redirects to the
     * login-success page (the app's scheme when the page was opened in a Custom Tab).
     * @return the URL of the login-success page, with the tokens
     */
    public synchronized String login(String loginUrl, String userId, String packageName) throws Exception {
        Map<String, String> query = MRGSBackend.parseForm(URI.create(loginUrl).getRawQuery());
        URI redirect = URI.create(query.get("redirect_uri"));
        boolean customTab = "1".equals(MRGSBackend.parseForm(redirect.getRawQuery()).get("support_scheme"));
        String page = (customTab ? "mygms-" + packageName : "https") + "://" + redirect.getRawAuthority() + "/pub/mygamesloginsuccess.php";
        if (!users.containsKey(userId)) {
            return page + "?error=access_denied&state=" + query.get("state");
        }
        JSONObject tokens = issueTokens(userId);
        return page + "?access_token=" + tokens.getString("access_token") + "&refresh_token=" + tokens.getString("refresh_token")
                + "&expires_in=" + expiresIn + "&state=" + query.get("state");
    }

    private synchronized Object answer(MRGSBackend.Request request) throws JSONException {
        String accessToken = request.get.get("access_token");
        String refreshToken = request.get.get("refresh_token");
        if (request.get.get("mrgs_id") == null) {
            return new JSONObject().put("error", "mrgs_id is missing");
        }
        if (accessToken != null && accessTokens.containsKey(accessToken)) {
            return new JSONObject().put("user", users.get(accessTokens.get(accessToken)));
        }
        if (refreshToken != null && refreshTokens.containsKey(refreshToken)) {
            String userId = refreshTokens.remove(refreshToken);
            return issueTokens(userId).put("expires_in", expiresIn).put("user", users.get(userId));
        }
        return new JSONObject().put("error", "invalid token");
    }

    private JSONObject issueTokens(String userId) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }
}
