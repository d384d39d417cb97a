/*
 * Loads friends as MRGSUser objects with two API calls run inside one command. onExecute first
 * calls friends.get, whose FriendsParser turns the numeric IDs in response.items into strings. It
 * then passes those IDs, comma-joined, to users.get, whose UsersParser maps each returned object
 * through Utility.parseUser. Both calls use the API version from the manager's config, and both
 * parsers turn malformed JSON into VKApiIllegalResponseException, so a bad reply to either call
 * fails the whole command.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.vk.internal.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class RqFriends extends ApiCommand<List<MRGSUser>> {

    private static final String FRIENDS = "friends.get";
    private static final String USERS = "users.get";

    @Override
    protected List<MRGSUser> onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {

        VKMethodCall friendsCall = new VKMethodCall.Builder()
                .method(FRIENDS)
                .version(manager.getConfig().getVersion())
                .build();

        List<String> friendIDs = manager.execute(friendsCall, new FriendsParser());

        // With no friends the second call is skipped, because users.get would otherwise receive an
        // empty user_ids value.
        if (friendIDs.isEmpty()) {
            return Collections.emptyList();
        }

        // Requests the same field list as RqUsersInfo.
        VKMethodCall getFriendsInfoCall = new VKMethodCall.Builder()
                .method(USERS)
                .args("fields", "photo_400,screen_name,sex,bdate")
                .args("user_ids", MRGSStringUtils.join(friendIDs, ","))
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(getFriendsInfoCall, new UsersParser());
    }

    private static class UsersParser implements VKApiResponseParser<List<MRGSUser>> {

        @Override
        public List<MRGSUser> parse(String response) throws VKApiException {

            try {
                JSONObject root = new JSONObject(response);
                // users.get answers with a top-level array under response, unlike friends.get
                // below, which nests its list in an items array.
                JSONArray users = root.getJSONArray("response");

                List<MRGSUser> result = new ArrayList<>(users.length());
                for (int i = 0; i < users.length(); ++i) {
                    result.add(Utility.parseUser(users.getJSONObject(i)));
                }
                return result;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private static class FriendsParser implements VKApiResponseParser<List<String>> {

        @Override
        public List<String> parse(String response) throws VKApiException {

            try {
                final JSONObject root = new JSONObject(response);
                // A reply without response or items, or with a non-integer item, throws
                // JSONException and is reported as an illegal response.
                JSONArray friends = root.getJSONObject("response").getJSONArray("items");

                List<String> result = new ArrayList<>(friends.length());
                for (int i = 0; i < friends.length(); ++i) {
                    result.add(String.valueOf(friends.getInt(i)));
                }
                return result;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }


}
