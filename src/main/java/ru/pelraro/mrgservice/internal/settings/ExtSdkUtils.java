/*
 * Builds an MRGSExternalSDKParams from an Android Bundle that holds one nested Bundle per SDK,
 * keyed by SDK name. Each nested Bundle is parsed on its own into that SDK's params field, so a
 * missing or disabled SDK leaves only its own field null. Every parser except Game Center needs an
 * enable flag that reads as true. readBoolean lets flags arrive either as Boolean or as String
 * values. The keys and defaults match the XML path in ExternalSDKDeserializer.
 */
package ru.pelraro.mrgservice.internal.settings;

import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@Deprecated
public class ExtSdkUtils {
    // services
    private static final String J_VK = "VKontakte";
    /**
     * Top-level keys; each names the nested Bundle that holds one SDK's settings.
     */
    private static final String J_FACEBOOK = "Facebook";
    private static final String J_MY_GAMES = "MyGames";
    private static final String J_GOOGLE_GAMES = "GoogleGames";
    private static final String J_GAME_CENTER = "MRGSGameCenter";
    // features
    private static final String J_MY_TRACKER = "MyTracker";
    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_SAMSUNG_BILLING = "SamsungBilling";
    private static final String J_AMAZON = "Amazon";

    // general
    private static final String J_ENABLE = "enable";
    /**
     * Keys read inside more than one SDK's nested Bundle.
     */
    private static final String J_DEBUG = "debug";

    // MyTracker
    private static final String J_MY_TRACKER_APP_ID = "appId";
    private static final String J_MY_TRACKER_TRACKING_LOCATION_ENABLED = "trackingLocationEnabled";
    private static final String J_MY_TRACKER_FORWARD_METRICS = "forwardMetrics";

    // GoogleGames
    private static final String J_GOOGLE_GAMES_CLIENT_ID = "clientId";
    private static final String J_GOOGLE_GAMES_ONLY_SING_IN = "onlySignIn";
    private static final String J_GOOGLE_GAMES_REQUEST_TOKEN = "clientId";

    // MyGames
    private static final String J_MY_GAMES_VK_PLAY_MODE_ENABLED = "vkPlayModeEnabled";
    private static final String J_MY_GAMES_CLIENT_ID = "clientId";

    // GameCenter
    private static final String J_GAME_CENTER_TEST_MODE = "testMode";

    // Facebook
    private static final String J_FACEBOOK_APP_ID = "appId";

    // AppsFlyer
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";

    // SamsungIAP
    private static final String J_SAMSUNG_BILLING_MODE = "mode";

    /**
     * Static methods only; the private constructor blocks instances.
     */
    private ExtSdkUtils() {
    }

    /**
     * The bundle itself must be non-null, since getBundle is called on it directly. getBundle
     * yields null for an absent key, and that null makes the matching parser return null. For
     * example, a bundle with only an enabled MyTracker entry gives a params object whose other
     * eight SDK fields are null.
     */
    public static MRGSExternalSDKParams from(Bundle bundle) {
        MRGSExternalSDKParams params = MRGSExternalSDKParams.newInstance();
        params.amazonAuthParams = parseAmazonAuth(bundle.getBundle(J_AMAZON));
        params.appsFlyerParams = parseAppsFlyer(bundle.getBundle(J_APPSFLYER));
        params.facebookParams = parseFacebook(bundle.getBundle(J_FACEBOOK));
        params.gameCenterParams = parseGameCenter(bundle.getBundle(J_GAME_CENTER));
        params.googlePlayGamesParams = parseGoogleGames(bundle.getBundle(J_GOOGLE_GAMES));
        params.myGamesAuthParams = parseMyGamesAuth(bundle.getBundle(J_MY_GAMES));
        params.myTrackerParams = parseMyTracker(bundle.getBundle(J_MY_TRACKER));
        params.samsungBillingParams = parseSamsungBilling(bundle.getBundle(J_SAMSUNG_BILLING));
        params.vkontakteParams = parseVkAuth(bundle.getBundle(J_VK));
        return params;
    }

    /**
     * A Boolean is unboxed; a String goes through Boolean.parseBoolean, which gives true only for
     * "true" ignoring case, so "yes" or "1" become false rather than the default. Null and any
     * other type, such as Integer 1, fall back to _default.
     */
    private static boolean readBoolean(Object value, boolean _default) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return _default;
    }

    /**
     * Only the enable flag is read; the result carries no settings from the Bundle.
     */
    private static MRGSExternalSDKParams.AmazonAuthParams parseAmazonAuth(Bundle params) {
        if (params == null) {
            return null;
        }
        // enable defaults to false, so a nested Bundle without it still yields null.
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        return MRGSExternalSDKParams.AmazonAuthParams.init();
    }

    private static MRGSExternalSDKParams.AppsFlyerParams parseAppsFlyer(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // getString gives null for absent keys, and those nulls are passed on unchecked.
        MRGSExternalSDKParams.AppsFlyerParams resultParams = MRGSExternalSDKParams.AppsFlyerParams.init(params.getString(J_APPSFLYER_APP_KEY));
        resultParams.setAppInviteOneLink(params.getString(J_APPSFLYER_INVITE_ONE_LINK));
        resultParams.setDebuggable(readBoolean(params.get(J_DEBUG), false));
        resultParams.setForwardMetricsEnabled(readBoolean(params.get(J_APPSFLYER_FORWARD_METRICS), false));
        // Stored inverted: an absent or false dontForwardReportedPayments turns payment forwarding
        // on, while "true" turns it off.
        resultParams.setForwardPaymentsEnabled(!readBoolean(params.get(J_APPSFLYER_DONOT_FORWARD_PAYMENTS), false));
        return resultParams;
    }

    private static MRGSExternalSDKParams.FacebookParams parseFacebook(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // The app id is passed through as null when the key is absent.
        return MRGSExternalSDKParams.FacebookParams.init(params.getString(J_FACEBOOK_APP_ID));
    }

    /**
     * Unlike the other parsers there is no enable check: the mere presence of the nested Bundle
     * produces params, with testMode false unless set.
     */
    private static MRGSExternalSDKParams.GameCenterParams parseGameCenter(Bundle params) {
        if (params == null) {
            return null;
        }
        MRGSExternalSDKParams.GameCenterParams resultParams = MRGSExternalSDKParams.GameCenterParams.init();
        resultParams.setTestMode(readBoolean(params.get(J_GAME_CENTER_TEST_MODE), false));
        return resultParams;
    }

    private static MRGSExternalSDKParams.GooglePlayGamesParams parseGoogleGames(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        MRGSExternalSDKParams.GooglePlayGamesParams resultParams = MRGSExternalSDKParams.GooglePlayGamesParams.init(
                params.getString(J_GOOGLE_GAMES_CLIENT_ID)
        );
        resultParams.setLoginType(readBoolean(params.get(J_GOOGLE_GAMES_CLIENT_ID), true)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN
                : MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE);
        // onlySignIn true picks SIGN_IN; false, absent or unparsable values pick GAMES_SIGN_IN.
        resultParams.setSignInOptions(readBoolean(params.get(J_GOOGLE_GAMES_ONLY_SING_IN), false)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN
                : MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN);
        return resultParams;
    }

    private static MRGSExternalSDKParams.MyGamesAuthParams parseMyGamesAuth(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // vkPlayModeEnabled is off unless it is explicitly true.
        MRGSExternalSDKParams.MyGamesAuthParams resultParams = MRGSExternalSDKParams.MyGamesAuthParams.init(params.getString(J_MY_GAMES_CLIENT_ID));
        resultParams.setVkPlayModeEnabled(readBoolean(params.get(J_MY_GAMES_VK_PLAY_MODE_ENABLED), false));
        return resultParams;
    }

    private static MRGSExternalSDKParams.MyTrackerParams parseMyTracker(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        MRGSExternalSDKParams.MyTrackerParams resultParams = MRGSExternalSDKParams.MyTrackerParams.init(params.getString(J_MY_TRACKER_APP_ID));
        resultParams.setDebuggable(readBoolean(params.get(J_DEBUG), false));
        resultParams.setTrackingLocationEnabled(readBoolean(params.get(J_MY_TRACKER_TRACKING_LOCATION_ENABLED), false));
        // forwardMetrics defaults to true here, whereas the AppsFlyer parser defaults it to false.
        resultParams.setForwardMetricsEnabled(readBoolean(params.get(J_MY_TRACKER_FORWARD_METRICS), true));
        return resultParams;
    }

    private static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // A missing mode key still enables billing, in PRODUCTION mode.
        return MRGSExternalSDKParams.SamsungBillingParams.init(readOperationMode(params.getString(J_SAMSUNG_BILLING_MODE)));
    }

    /**
     * Matches the string exactly and case-sensitively against each mode's modeName. Null, empty or
     * unmatched input falls back to PRODUCTION, so a misspelled mode name silently selects
     * PRODUCTION.
     */
    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(String string) {
        if (MRGSStringUtils.isNotEmpty(string)) {
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode operationMode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                if (operationMode.modeName.equals(string)) {
                    return operationMode;
                }
            }
        }
        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }

    /**
     * Only the enable flag matters; VK takes no other settings from the Bundle.
     */
    private static MRGSExternalSDKParams.VKontakteParams parseVkAuth(Bundle params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        return MRGSExternalSDKParams.VKontakteParams.init();
    }

}
