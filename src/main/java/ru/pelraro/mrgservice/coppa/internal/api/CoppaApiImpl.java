/*
 * Sends the COPPA email requests through a lazily built RestClient and turns each JSON reply into
 * a Callback outcome. createEmail posts the address form-encoded, and checkEmail posts the tokens
 * as a JSON body shaped {"token":[...]}. Both URLs come from MRGSHost with the current app id. The
 * callback is invoked from inside the method: onFailure for any throwable, including a non-success
 * HTTP status, an empty body or a missing "response" field, otherwise onSuccess with that field. A
 * missing app id or secret makes client creation throw, which also ends in onFailure.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Provider;

/**
 * Implement and initialize CoppaRestClient with {@link RestClient}
 * and provide methods for {@link CoppaApi}
 *
 */
public class CoppaApiImpl implements CoppaApi {
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_TOKEN = "token";
    private static final String J_RESPONSE = "response";

    private final Provider<String> appIdProvider;
    private final Provider<String> appSecretProvider;
    private final MRGSHost host;

    /**
     * Volatile plus the double-checked lock in getRestClient lets concurrent callers see a fully
     * built client, and only one is created.
     */
    private volatile RestClient restClient;

    public CoppaApiImpl(Provider<String> appIdProvider,
                        Provider<String> appSecretProvider,
                        MRGSHost host) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    @Override
    public void createEmail(String email, Callback<JSONObject> callback) {
        JSONObject result;
        try {
            HttpRequest request = new HttpRequest.Builder()
                    .url(host.createEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM,
                            PARAM_EMAIL + "=" + URLEncoder.encode(String.valueOf(email), "UTF-8")))
                    .build();

            HttpResponse response = getRestClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
            }

            String body = response.body();
            if (MRGSStringUtils.isEmpty(body)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            JSONObject jsonObject = new JSONObject(body);
            if (!jsonObject.has(J_RESPONSE)) {
                throw new IllegalArgumentException("Response is null");
            }

            result = jsonObject.getJSONObject(J_RESPONSE);
        } catch (Throwable e) {
            callback.onFailure(new Exception(e.getMessage(), e));
            return;
        }
        // onSuccess sits outside the try, so an exception thrown by the callback itself propagates
        // to the caller instead of triggering onFailure.
        callback.onSuccess(result);
    }

    @Override
    public void checkEmail(List<String> token, Callback<JSONArray> callback) {
        JSONArray result;
        try {
            JSONObject bodyParams = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            // A null list throws here and is reported through onFailure, while an empty list sends
            // {"token":[]}.
            for (String t : token) {
                jsonArray.put(t);
            }

            bodyParams.putOpt(PARAM_TOKEN, jsonArray);

            HttpRequest request = new HttpRequest.Builder()
                    .url(host.checkEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, bodyParams.toString()))
                    .build();

            HttpResponse response = getRestClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
            }

            String body = response.body();
            if (MRGSStringUtils.isEmpty(body)) {
                throw new IllegalArgumentException("Http body is empty");
            }

            JSONObject jsonObject = new JSONObject(body);
            if (!jsonObject.has(J_RESPONSE)) {
                throw new IllegalArgumentException("Response is null");
            }

            // getJSONArray throws if "response" is present but is not an array, which also ends in
            // onFailure.
            result = jsonObject.getJSONArray(J_RESPONSE);
        } catch (Throwable e) {
            callback.onFailure(new Exception(e.getMessage(), e));
            return;
        }
        callback.onSuccess(result);
    }

    private RestClient getRestClient() throws IllegalArgumentException {
        // If createRestClient throws, the field stays null, so the next request tries to build the
        // client again.
        if (restClient == null) {
            synchronized (this) {
                if (restClient == null) {
                    restClient = createRestClient();
                }
            }
        }

        return restClient;
    }

    private RestClient createRestClient() throws IllegalArgumentException {
        String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null or empty");
        }

        String appSecret = appSecretProvider.get();
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("App secret cannot be null or empty");
        }

        // The id and secret are read once here, and the cached client keeps them even if the
        // providers later return other values.
        AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);

        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
    }
}
