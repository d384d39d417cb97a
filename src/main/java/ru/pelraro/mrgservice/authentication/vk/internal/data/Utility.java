/*
 * Converts VK data into the service's own auth types. parseUser builds an MRGSUser from a VK user
 * JSON object, using parseFullName and parseGender for derived fields. toVkScopes maps permission
 * names to SDK scopes through MRGSVkScope, and toAuthInfo wraps a VK access token.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.data;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Вспомогательные методы парсинга.
 */
public class Utility {

    public static MRGSUser parseUser(JSONObject vkObject) {
        // Missing text fields become empty strings, and a missing id becomes the string "-1".
        return AuthUser.builder(String.valueOf(vkObject.optInt("id", -1)), MRGSAuthenticationNetwork.VKONTAKTE)
                .withNickName(vkObject.optString("screen_name", ""))
                .withFirstName(vkObject.optString("first_name", ""))
                .withLastName(vkObject.optString("last_name", ""))
                .withFullName(parseFullName(vkObject))
                .withGender(parseGender(vkObject))
                .withBirthDate(vkObject.optString("bdate", ""))
                .withAvatarUrl(vkObject.optString("photo_400", "")).build();
    }

    private static String parseFullName(JSONObject vkObject) {
        String firstName = vkObject.optString("first_name", "");
        String lastName = vkObject.optString("last_name", "");

        // Both names are required: first_name "Anna" with no last_name gives "", not "Anna".
        if (MRGSStringUtils.isEmpty(firstName) || MRGSStringUtils.isEmpty(lastName)) {
            return "";
        } else {
            return firstName + " " + lastName;
        }
    }

    public static String parseGender(JSONObject vkObject) {
        final String gender;
        int vkGender = vkObject.optInt("sex", 0);

        // Codes come from the VK sex field. 0 or absent gives unknown and 1 gives female, while
        // every other value, such as 2 or an unexpected 5, falls through to male.
        if (vkGender == 0) {
            gender = "unknown";
        } else if (vkGender == 1) {
            gender = "female";
        } else {
            gender = "male";
        }

        return gender;
    }

    public static List<VKScope> toVkScopes(List<String> permissions) {
        // Null and empty input both give a new mutable empty list.
        if (permissions == null || permissions.isEmpty()) {
            return new ArrayList<>();
        }
        // The lookup map is rebuilt on each call. Names not in MRGSVkScope are dropped without
        // notice, while order and duplicates of known names are kept: ["wall", "foo", "wall"]
        // gives [WALL, WALL].
        Map<String, VKScope> scopeMap = new HashMap<>(MRGSVkScope.values().length);
        final MRGSVkScope[] vkScopes = MRGSVkScope.values();
        for (MRGSVkScope vkScope : vkScopes) {
            scopeMap.put(vkScope.scopeName, vkScope.vkScope);
        }
        ArrayList<VKScope> vkScopesList = new ArrayList<>(permissions.size());
        for (String scope : permissions) {
            VKScope vkScope = scopeMap.get(scope);
            if (vkScope != null) {
                vkScopesList.add(vkScope);
            }
        }

        return vkScopesList;
    }

    public static MRGSAuthInfo toAuthInfo(VKAccessToken token) {
        String vkToken = token.getAccessToken();
        String vkSecret = token.getSecret();
        // Expiry is always reported as 0 here, whatever the token holds; the token's own expiry is
        // not read.
        Long expireTime = 0L;

        return new MRGSAuthInfo(MRGSAuthenticationNetwork.VKONTAKTE, vkToken, vkSecret, expireTime);
    }
}
