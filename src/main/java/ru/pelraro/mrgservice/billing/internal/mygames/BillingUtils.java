/*
 * Reads an auth token from an optional credentials provider located by reflection, and builds a
 * signed store URL from a bundle of purchase parameters. makeMarketLink merges the URL's own query
 * parameters with the bundle values, adds a timestamp, formats everything with MRGS.formatForHTTP
 * and appends an md5 hash of that string joined with an MRGSDefine value and the app secret.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSDefine;
import ru.pelraro.mrgservice.internal.MRGSReflection;
import ru.pelraro.mrgservice.internal.functions.Provider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class BillingUtils {
    private static final String J_TOKEN = "token";
    private static final String J_NETWORK = "network";
    private static final String NETWORK_MY_GAMES = "mygames";
    private static final String SOCIALS_PROVIDER = "ru.pelraro.mrgservice.authentication.internal.CredentialsProvider";

    public static String retrieveMyGamesAuthToken() {
        try {
            // The provider class is optional; when it is absent there is no token.
            if (!MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
                return null;
            }

            // The cast is unchecked; any reflection or cast failure here or below ends in the
            // catch and returns null.
            Provider<List<Map>> provider = (Provider<List<Map>>) MRGSReflection.createDeclaredInstance(SOCIALS_PROVIDER)
                    .getOriginalInstance();
            if (provider == null) {
                return null;
            }

            List<Map> credentials = provider.get();
            // The first credential whose network is "mygames" wins, and its token is returned,
            // which may itself be null. A null list or non-String values throw and are caught,
            // giving null.
            for (Map credential : credentials) {
                String network = (String) credential.get(J_NETWORK);
                if (NETWORK_MY_GAMES.equals(network)) {
                    return (String) credential.get(J_TOKEN);
                }
            }
        } catch (Throwable e) {
            // ignore
        }

        return null;
    }

    static String makeMarketLink(Bundle bundle) {
        String market_url = bundle.getString("market_url");
        String app_id = bundle.getString("app_id");
        String user_id = bundle.getString("user_id");
        String payload = bundle.getString("developer_payload");
        String mygames_auth_token = bundle.getString("mygames_auth_token");
        String device_id = bundle.getString("device_id");
        String country = bundle.getString("country");
        String language = bundle.getString("language");
        String appversion = bundle.getString("app_version_name");
        String appbuild = bundle.getString("app_version_code");

        // market_url must be present, because it is parsed and split below with no null check.
        Uri marketUri = Uri.parse(market_url);
        MRGSMap hashData = new MRGSMap();

        // The market URL's existing query parameters are copied into the map first, so they are
        // signed and sent again together with the other fields.
        for (String key : marketUri.getQueryParameterNames()) {
            hashData.put(key, marketUri.getQueryParameter(key));
        }

        // These three are added unconditionally; each optional field below is added only when
        // non-empty.
        hashData.put("appId", app_id);
        hashData.put("userId", user_id);
        hashData.put("platform", "Android");

        if (MRGSStringUtils.isNotEmpty(payload)) {
            hashData.put("developerPayload", payload);
        }

        if (MRGSStringUtils.isNotEmpty(mygames_auth_token)) {
            hashData.put("mygamesAccessToken", mygames_auth_token);
        }

        if (MRGSStringUtils.isNotEmpty(device_id)) {
            hashData.put("deviceId", device_id);
        }

        if (MRGSStringUtils.isNotEmpty(country)) {
            hashData.put("country", country);
        }

        if (MRGSStringUtils.isNotEmpty(language)) {
            hashData.put("language", language);
        }

        if (MRGSStringUtils.isNotEmpty(appversion)) {
            hashData.put("appVersion", appversion);
        }

        if (MRGSStringUtils.isNotEmpty(appbuild)) {
            hashData.put("appBuild", appbuild);
        }

        // The Unix timestamp is part of the signed string.
        hashData.put("t", MRGS.timeUnix());

        String result = MRGS.formatForHTTP(hashData, null);
        String hash = getHash(result);
        String url = market_url.split("\\?")[0] + "?" + result + "&hash=" + hash;

        return url;
    }

    private static String getHash(String params) {
        // The hash input is "params&<MRGSDefine value>&<app secret>", passed to MRGS.md5.
        String builder = String.format("%s&%s&%s", params, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT), MRGSApplication.getInstance().getAppSecret());
        return MRGS.md5(builder);
    }

}
