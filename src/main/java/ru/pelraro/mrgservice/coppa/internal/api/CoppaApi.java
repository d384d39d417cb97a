package ru.pelraro.mrgservice.coppa.internal.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides COPPA api for restrict functionality,
 * including email creation and email token checks.
 */
public interface CoppaApi {

    /**
     * Creates new child email id.
     * @param email Email as String for create email id on server.
     * @param callback Callback will be used for success and fail response.
     */
    void createEmail(String email, Callback<JSONObject> callback);

    /**
     * Checks email tokens.
     * @param token List as String of current email tokens to check.
     * @param callback Callback will be used for success and fail response.
     */
    void checkEmail(List<String> token, Callback<JSONArray> callback);
}
