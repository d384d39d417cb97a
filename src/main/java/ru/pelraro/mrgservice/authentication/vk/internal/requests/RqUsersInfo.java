/*
 * Fetches profiles for one or more user IDs with users.get, asking for photo_400, screen_name, sex
 * and bdate, and maps each returned object through Utility.parseUser.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.vk.internal.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class RqUsersInfo extends VKRequest<List<MRGSUser>> {
    private static final String METHOD = "users.get";

    public RqUsersInfo(String uid) {
        // A single ID is wrapped in a one-element list, so both constructors build the same
        // request.
        this(Collections.singletonList(uid));
    }

    public RqUsersInfo(List<String> uidList) {
        super(METHOD, null);
        addParam("user_ids", MRGSStringUtils.join(uidList, ","));
        addParam("fields", "photo_400,screen_name,sex,bdate");
    }

    @Override
    public List<MRGSUser> parse(JSONObject r) throws Exception {
        // A missing or malformed response array, or a JSONException thrown while parsing any user,
        // yields an empty list rather than an exception.
        try {
            JSONArray users = r.getJSONArray("response");
            List<MRGSUser> result = new ArrayList<>(users.length());
            for (int i = 0; i < users.length(); ++i) {
                result.add(Utility.parseUser(users.getJSONObject(i)));
            }
            return result;
        } catch (JSONException ignore) {}
        return Collections.emptyList();
    }
}
