/*
 * Sends one apps.sendRequest to userId with the given text, typed "invite" or "request" by
 * isForInvite, with separate set to 1. parse returns the integer response, or -1 when it is
 * absent.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

public class RqGameRequest extends VKRequest<Integer> {
    public RqGameRequest(int userId, String text, boolean isForInvite) {
        super("apps.sendRequest", null);
        addParam("user_id", userId);
        addParam("type", isForInvite ? "invite" : "request");
        addParam("text", text);
        addParam("separate", 1);
    }

    @Override
    public Integer parse(JSONObject r) throws Exception {
        return r.optInt("response", -1);
    }
}
