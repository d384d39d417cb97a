// Stand-in for the VK SDK's API manager. In place of api.vk.com it answers the API methods from an in-memory VK
// that a test fills: users, friends, who uses the app, groups, walls, app requests and uploaded photos.
// Calls run as the user signed in through VK.login; without a valid token they fail with "User authorization failed"
// and the SDK's token-expired handlers are told.
package com.vk.api.sdk;

import android.net.Uri;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VKApiManager {
    private static final int ALBUM_WALL = -14;

    private final VKApiConfig config = new VKApiConfig("5.131");
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<Integer, List<Integer>> friends = new HashMap<>();
    private final Set<Integer> appUsers = new HashSet<>();
    private final Map<Integer, Set<Integer>> groupMembers = new HashMap<>();
    private final Map<Integer, List<JSONObject>> walls = new HashMap<>();
    private final List<JSONObject> appRequests = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private int account;
    private String token;
    private int grantedMask;
    private int lastId;

    public VKApiConfig getConfig() {
        return config;
    }

    // -------------------------------- Set up by a test --------------------------------

    /** The user signed in to the VK app on this device (a JSON user with at least "id"). */
    public synchronized void setAccount(JSONObject user) throws JSONException {
        addUser(user);
        account = user.getInt("id");
    }

    public synchronized void addUser(JSONObject user) throws JSONException {
        users.put(user.getInt("id"), user);
    }

    public synchronized void setFriends(int userId, Integer... friendIds) {
        friends.put(userId, new ArrayList<>(Arrays.asList(friendIds)));
    }

    /** The users who play the app. */
    public synchronized void setAppUsers(Integer... userIds) {
        appUsers.clear();
        appUsers.addAll(Arrays.asList(userIds));
    }

    /** The user ends the app's session on vk.com: its token stops working. */
    public synchronized void revokeToken() {
        token = null;
    }

    // -------------------------------- Read by a test --------------------------------

    public synchronized List<JSONObject> wall(int ownerId) {
        return new ArrayList<>(walls.containsKey(ownerId) ? walls.get(ownerId) : new ArrayList<JSONObject>());
    }

    public synchronized List<JSONObject> appRequests() {
        return new ArrayList<>(appRequests);
    }

    /** @param attachment as "photo{owner}_{id}" */
    public synchronized byte[] photo(String attachment) {
        return photos.get(Integer.parseInt(attachment.substring(attachment.indexOf('_') + 1)));
    }

    // -------------------------------- The SDK --------------------------------

    synchronized VKAccessToken signIn(List<VKScope> scopes) {
        if (account == 0) {
            return null;
        }
        token = UUID.randomUUID().toString();
        grantedMask = VKScope.mask(scopes);
        return new VKAccessToken(account, token, "", System.currentTimeMillis(), 0);
    }

    synchronized void signOut() {
        token = null;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws InterruptedException, IOException, VKApiException {
        return parser.parse(answer(call.method, call.args, null));
    }

    public <T> T execute(VKHttpPostCall call, VKApiProgressListener listener, VKApiResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        Map<String, String> args = new HashMap<>();
        args.put("url", call.url);
        return parser.parse(answer("upload", args, call.files));
    }

    private String answer(String method, Map<String, String> args, Map<String, Uri> files) throws IOException, VKApiException {
        String answer;
        synchronized (this) {
            try {
                answer = token == null
                        ? error(5, "User authorization failed")
                        : new JSONObject().put("response", respond(method, args, files)).toString();
            } catch (JSONException e) {
                throw new VKApiException(e);
            } catch (IllegalArgumentException e) {
                answer = error(100, "One of the parameters specified was missing or invalid: " + e.getMessage());
            }
        }
        try {
            JSONObject error = new JSONObject(answer).optJSONObject("error");
            if (error != null) {
                if (error.getInt("error_code") == 5) {
                    VK.tokenExpired();
                }
                throw new VKApiException(error.getString("error_msg"));
            }
            return method.equals("upload") ? new JSONObject(answer).getJSONObject("response").toString() : answer;
        } catch (JSONException e) {
            throw new VKApiException(e);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object respond(String method, Map<String, String> args, Map<String, Uri> files) throws JSONException, IOException {
        switch (method) {
            case "users.get":
                return usersGet(args.containsKey("user_ids") ? args.get("user_ids") : String.valueOf(account), args.get("fields"));
            case "friends.get":
                return items(friendsOf(account));
            case "account.getAppPermissions":
                return grantedMask;
            case "apps.sendRequest": {
                int to = Integer.parseInt(args.get("user_id"));
                require(users.containsKey(to), "user_id");
                appRequests.add(new JSONObject().put("id", ++lastId).put("from_id", account).put("user_id", to)
                        .put("type", args.get("type")).put("text", args.get("text")));
                return lastId;
            }
            case "apps.deleteAppRequests":
                appRequests.removeIf(request -> request.optInt("user_id") == account);
                return 1;
            case "apps.getFriendsList": {
                boolean invite = "invite".equals(args.get("type"));
                List<Integer> result = new ArrayList<>();
                for (Integer friend : friendsOf(account)) {
                    if (appUsers.contains(friend) != invite) {
                        result.add(friend);
                    }
                }
                return items(result);
            }
            case "groups.isMember":
                return members(args).contains(account) ? 1 : 0;
            case "groups.join":
                members(args).add(account);
                return 1;
            case "groups.leave":
                members(args).remove(account);
                return 1;
            case "photos.getWallUploadServer":
                return new JSONObject().put("upload_url", "https://pu.vk.com/upload.php?user=" + account)
                        .put("album_id", ALBUM_WALL).put("user_id", account);
            case "upload": {
                require(args.get("url").equals("https://pu.vk.com/upload.php?user=" + account), "url");
                byte[] photo = Files.readAllBytes(new File(files.get("photo").getPath()).toPath());
                String key = "upload" + (++lastId);
                uploads.put(key, photo);
                return new JSONObject().put("server", "1").put("photo", key).put("hash", String.valueOf(Arrays.hashCode(photo)));
            }
            case "photos.saveWallPhoto": {
                byte[] photo = uploads.remove(args.get("photo"));
                require(photo != null && String.valueOf(Arrays.hashCode(photo)).equals(args.get("hash")), "hash");
                photos.put(++lastId, photo);
                return new JSONArray().put(new JSONObject().put("id", lastId).put("album_id", ALBUM_WALL).put("owner_id", account));
            }
            case "wall.post": {
                int owner = args.containsKey("owner_id") ? Integer.parseInt(args.get("owner_id")) : account;
                if (!walls.containsKey(owner)) {
                    walls.put(owner, new ArrayList<JSONObject>());
                }
                JSONObject post = new JSONObject().put("id", ++lastId).put("owner_id", owner).put("from_id", account)
                        .put("text", args.get("message")).put("attachments", args.get("attachments"))
                        .put("friends_only", "1".equals(args.get("friends_only")));
                walls.get(owner).add(post);
                return new JSONObject().put("post_id", lastId);
            }
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private JSONArray usersGet(String ids, String fields) throws JSONException {
        List<String> wanted = fields == null ? new ArrayList<String>() : Arrays.asList(fields.split(","));
        JSONArray result = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject user = users.get(Integer.parseInt(id));
            if (user == null) {
                continue;
            }
            JSONObject answer = new JSONObject().put("id", user.getInt("id"))
                    .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"));
            for (String field : wanted) {
                if (user.has(field)) {
                    answer.put(field, user.get(field));
                }
            }
            result.put(answer);
        }
        return result;
    }

    private List<Integer> friendsOf(int userId) {
        return friends.containsKey(userId) ? friends.get(userId) : new ArrayList<Integer>();
    }

    private Set<Integer> members(Map<String, String> args) {
        int group = Integer.parseInt(args.get("group_id"));
        if (!groupMembers.containsKey(group)) {
            groupMembers.put(group, new HashSet<Integer>());
        }
        return groupMembers.get(group);
    }

    private static JSONObject items(List<Integer> ids) throws JSONException {
        return new JSONObject().put("count", ids.size()).put("items", new JSONArray(ids));
    }

    private static void require(boolean condition, String parameter) {
        if (!condition) {
            throw new IllegalArgumentException(parameter);
        }
    }
}
