/*
 * Value type pairing an email address with its token and a creation time in milliseconds. It
 * converts to and from a JSON object with "email", "token" and "timestamp" keys. The string
 * constructor stamps the current time, while the JSON constructor restores the saved stamp.
 */
package ru.pelraro.mrgservice.coppa.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class Email {

    private static final String J_EMAIL = "email";
    private static final String J_TIMESTAMP = "timestamp";
    private static final String J_TOKEN = "token";

    private final String email;
    private final String token;
    private final long timestamp;

    public Email(String email, String token) {
        this.email = email;
        this.token = token;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * getString and getLong throw JSONException when a key is missing, so a partial entry cannot
     * be built; CoppaStorage.readEmails skips such entries.
     */
    public Email(JSONObject jsonObject) throws JSONException {
        this.email = jsonObject.getString(J_EMAIL);
        this.token = jsonObject.getString(J_TOKEN);
        this.timestamp = jsonObject.getLong(J_TIMESTAMP);
    }

    public static Email create(String email, String token){
        return new Email(email, token);
    }

    public static Email from(JSONObject jsonObject) throws JSONException {
        return new Email(jsonObject);
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Writes the same three keys the JSON constructor reads, so an Email with non-null fields
     * survives a round trip through storage.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(J_EMAIL, email);
        result.put(J_TOKEN, token);
        result.put(J_TIMESTAMP, timestamp);
        return result;
    }
}
