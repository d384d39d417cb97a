/*
 * Persists COPPA state in a private SharedPreferences file: two boolean flags that only clear
 * resets, and an email list. The list is serialized as JSON, passed through MRGS.encode with key
 * bytes from encryptString, then Base64-encoded. readEmails reverses those steps. writeEmails with
 * nothing to store removes the string, which turns hasSavedPendingEmails false.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class CoppaStorage {

    private static final String TAG = "MRGSCOPPA.Storage";
    private static final String PREFS_NAME = "mrgs.coppa";
    private static final String KEY_PROCEED_EMAIL_BEFORE = "has_proceed_email";
    private static final String KEY_EMAILS = "emails";
    private static final String KEY_ACCEPTED_ADULT_USER = "was_accepted_adult_user";

    private final Context context;
    // Placeholder key material
    private static final int[] ENCRYPT_BUFFER = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };
    
    public CoppaStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        // Looked up on every call. Android caches SharedPreferences per file name, so repeated
        // lookups return the same object.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list when nothing is stored or the JSON fails to parse. Entries that fail
     * Email.from are skipped one at a time, so one bad element does not drop the rest.
     */
    public List<Email> readEmails() {
        List<Email> result = new ArrayList<>();
        SharedPreferences sharedPreferences = getPrefs();
        String source = sharedPreferences.getString(KEY_EMAILS, null);
        if (MRGSStringUtils.isEmpty(source)) {
            return result;
        }
        JSONArray jsonArray = null;
        try {
            // Reverses writeEmails: Base64 decode, then MRGS.decode with the same key bytes, then
            // UTF-8 text parsed into a JSON array.
            byte[] base64Decode = Base64.decode(source, Base64.DEFAULT);
            byte[] encryptKeyBytes = encryptString(ENCRYPT_BUFFER).getBytes();
            byte[] wrapDecode = MRGS.decode(base64Decode, encryptKeyBytes);
            String json = new String(wrapDecode, Charset.forName("utf-8"));
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.d(TAG, "parse a json of email failed", e);
        }
        if (jsonArray == null) {
            return result;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Email email = Email.from(jsonArray.optJSONObject(i));
                result.add(email);
            } catch (Throwable exception) {
                Log.d(TAG, "parse a token failed", exception);
            }
        }
        return result;
    }

    /**
     * True whenever the key holds any string, even one that readEmails would turn into an empty
     * list.
     */
    public boolean hasSavedPendingEmails() {
        SharedPreferences sharedPreferences = getPrefs();
        String source = sharedPreferences.getString(KEY_EMAILS, null);
        return source != null;
    }

    /**
     * Entries whose toJson throws are left out. If none remain, null is written, which
     * SharedPreferences treats as removing the key.
     */
    public void writeEmails(List<Email> emailList) {
        JSONArray jsonArray = new JSONArray();
        for (Email email : emailList) {
            try {
                jsonArray.put(email.toJson());
            } catch (JSONException e) {
                Log.d(TAG, "write a email to storage failed", e);
            }
        }
        String base64Encoded = null;
        String jsonString;
        if (jsonArray.length() > 0) {
            jsonString = jsonArray.toString();
            byte[] json = jsonString.getBytes(Charset.forName("utf-8"));
            byte[] encryptKeyBytes = encryptString(ENCRYPT_BUFFER).getBytes();
            byte[] wrapEncode = MRGS.encode(json, encryptKeyBytes);
            base64Encoded = Base64.encodeToString(wrapEncode, Base64.DEFAULT);
        }
        SharedPreferences prefs = getPrefs();
        prefs.edit().putString(KEY_EMAILS, base64Encoded).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return getPrefs().getBoolean(KEY_PROCEED_EMAIL_BEFORE, false);
    }

    public void trackAcceptedEmail() {
        // Sets the flag only; within this class, only clear resets it.
        getPrefs().edit().putBoolean(KEY_PROCEED_EMAIL_BEFORE, true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean(KEY_ACCEPTED_ADULT_USER, false);
    }

    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean(KEY_ACCEPTED_ADULT_USER, true).apply();
    }

    public void clearEmails() {
        getPrefs().edit().remove(KEY_EMAILS).apply();
    }

    /**
     * Each output char is the input value XORed with its index plus the apostrophe's code, 39; for
     * example, value 1 at index 0 gives 39 XOR 1 = 38.
     */
    public String encryptString(int[] input) {
        String result = "";
        for (int i = 0; i < input.length; i++) {
            result += (char) ((i + (int) '\'') ^ input[i]);
        }
        return result;
    }

    /**
     * Removes every key in the file, including both flags, whereas clearEmails drops only the
     * list.
     */
    void clear() {
        getPrefs().edit().clear().apply();
    }
}
