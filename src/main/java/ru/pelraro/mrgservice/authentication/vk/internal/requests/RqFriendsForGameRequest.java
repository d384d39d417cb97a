/*
 * Asks apps.getFriendsList for friends as plain numeric IDs (extended=0), filtered by type:
 * forInvite sends "invite" and forRequest sends "request". parse reads the integers under
 * response.items in their reply order.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    private RqFriendsForGameRequest(String type) {
        super("apps.getFriendsList", null);
        addParam("extended", 0);
        addParam("type", type);
    }

    @Override
    public List<Integer> parse(JSONObject r) throws Exception {
        // A missing response or items key throws here, and parse does not catch it.
        JSONArray result = r.getJSONObject("response").getJSONArray("items");

        List<Integer> ret = new ArrayList<>(result.length());
        for (int i = 0; i < result.length(); ++i) {
            ret.add(result.getInt(i));
        }
        return ret;
    }
}
