/*
 * Calls apps.deleteAppRequests with no extra parameters and returns the integer response field, or
 * -1 when that field is absent or cannot be read as an int.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

public class RqDeleteGameRequest extends VKRequest<Integer> {
    public RqDeleteGameRequest() {
        super("apps.deleteAppRequests", null);
    }

    @Override
    public Integer parse(JSONObject r) throws Exception {
        return r.optInt("response", -1);
    }
}
