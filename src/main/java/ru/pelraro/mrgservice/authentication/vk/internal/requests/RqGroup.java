/*
 * Builds a groups.isMember, groups.join or groups.leave call for one group and reduces the reply
 * to a Boolean.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

public class RqGroup extends VKRequest<Boolean> {

    public static RqGroup isGroupMember(String groupId) {
        return new RqGroup("groups.isMember", groupId);
    }

    public static RqGroup joinGroup(String groupId) {
        return new RqGroup("groups.join", groupId);
    }

    public static RqGroup leaveGroup(String groupId) {
        return new RqGroup("groups.leave", groupId);
    }

    private RqGroup(String method, String groupId) {
        super(method, null);
        // groupId must be a decimal integer string; anything else throws NumberFormatException
        // while the request is being built.
        addParam("group_id", Integer.parseInt(groupId));
    }

    @Override
    public Boolean parse(JSONObject r) throws Exception {
        // Only a response of 1 gives true; a missing field or any other number gives false.
        int result = r.optInt("response", 0);
        return (result == 1);
    }

}
