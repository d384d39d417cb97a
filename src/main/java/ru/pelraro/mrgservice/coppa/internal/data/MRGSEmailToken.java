/*
 * Immutable view of one token entry from the check-email reply, built through from(). optString
 * and optInt supply fallbacks for missing fields. Each flag is true only when the number read is
 * exactly 1, so "isValid":2 and an absent key both give false.
 */
package ru.pelraro.mrgservice.coppa.internal.data;

import org.json.JSONObject;

/**
 * Email token state parsed from JSON.
 *
 */
public final class MRGSEmailToken {
    private static final String J_TOKEN = "token";
    private static final String J_VALID = "isValid";
    private static final String J_PROCEEDED = "proceeded";

    private final String token;
    private final boolean isValid;
    private final boolean isProceeded;

    private MRGSEmailToken(JSONObject jsonObject) {
        token = jsonObject.optString(J_TOKEN);
        isValid = jsonObject.optInt(J_VALID) == 1;
        isProceeded = jsonObject.optInt(J_PROCEEDED) == 1;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isProceeded() {
        return isProceeded;
    }

    public static MRGSEmailToken from(JSONObject object) {
        return new MRGSEmailToken(object);
    }
}
