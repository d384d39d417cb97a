/*
 * Immutable email and token pair read from the create-email reply through from(). Missing fields
 * fall back to optString's default, and a null object throws NullPointerException in the
 * constructor.
 */
package ru.pelraro.mrgservice.coppa.internal.data;

import org.json.JSONObject;

/**
 * Result of sending an email, parsed from JSON.
 *
 */
public final class MRGSSendEmailResult {
    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";

    private final String email;
    private final String token;

    private MRGSSendEmailResult(JSONObject jsonObject) {
        email = jsonObject.optString(J_EMAIL);
        token = jsonObject.optString(J_TOKEN);
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public static MRGSSendEmailResult from(JSONObject object) {
        return new MRGSSendEmailResult(object);
    }
}
