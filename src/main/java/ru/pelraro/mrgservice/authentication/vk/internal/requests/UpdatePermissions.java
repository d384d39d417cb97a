/*
 * Reads which app permissions a user has granted by calling account.getAppPermissions for userId
 * and converting the integer bitmask in the reply into scope names. PermissionsParser extracts the
 * mask and checks it against every MRGSVkScope constant.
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.vk.internal.data.MRGSVkScope;

public class UpdatePermissions extends ApiCommand<List<String>> {

    private static final String J_RESPONSE = "response";
    private final String userId;

    public UpdatePermissions(String userId) {
        this.userId = userId;
    }

    @Override
    protected List<String> onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        VKMethodCall vkMethodCall = new VKMethodCall.Builder()
                .method("account.getAppPermissions")
                .args("user_id", userId)
                .version(manager.getConfig().getVersion())
                .build();

        return manager.execute(vkMethodCall, new PermissionsParser());
    }

    private static class PermissionsParser implements VKApiResponseParser<List<String>> {

        @Override
        public List<String> parse(String response) throws VKApiException {
            try {
                // A reply whose response is missing or not an int is reported as
                // VKApiIllegalResponseException.
                int permitted = new JSONObject(response).getInt(J_RESPONSE);

                return convertMaskToPermissions(permitted);
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }

        /**
         * A scope counts as granted only when all bits of its scopeMask are set in mask; with
         * scopes masked 2 and 4, a mask of 6 yields both names and a mask of 2 yields only the
         * first. Names come out in the enum's declaration order.
         */
        private List<String> convertMaskToPermissions(int mask) {
            List<String> permissions = new ArrayList<>();
            for (MRGSVkScope permission : MRGSVkScope.values()) {
                if ((permission.scopeMask & mask) == permission.scopeMask) {
                    permissions.add(permission.scopeName);
                }
            }
            return permissions;
        }
    }
}
