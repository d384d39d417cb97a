/*
 * Reads the ExternalSDK element of the service XML config into an MRGSExternalSDKParams. Each
 * child element stands for one SDK, and its attributes become a name-to-value map stored under the
 * element name. Known SDK names are then taken out of that map one by one and turned into typed
 * params with the same keys and defaults as ExtSdkUtils. Whatever is left is reported as unknown
 * to the integration check and to the log, without failing the parse. The parser must be
 * positioned on the ExternalSDK start tag and ends on its end tag.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class ExternalSDKDeserializer extends XmlDeserializer<MRGSExternalSDKParams> {
    // root
    private static final String CONFIG_TAG_EXTERNAL_SDK = "ExternalSDK";
    // services
    private static final String J_VK = "VKontakte";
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
     * Package-private constructor; outside code goes through newInstance.
     */
    ExternalSDKDeserializer() {
    }

    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    @Override
    public MRGSExternalSDKParams deserialize(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Element name to its attribute map; a repeated SDK element replaces the earlier one
        // because put overwrites.
        Map<String, Map<String, String>> map = new HashMap<>();
        // Throws XmlPullParserException unless the parser sits on the ExternalSDK start tag.
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        // The loop ends at the first END_TAG that next() reaches. readSDK leaves the parser on
        // each child's own END_TAG, so the following next() steps past it and a child's end never
        // stops the loop; only the closing ExternalSDK tag does.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (CONFIG_TAG_EXTERNAL_SDK.equals(parser.getName())) {
                break;
            }
            // Stops on a truncated document; the require after the loop then throws because the
            // parser is not on the closing tag.
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            // Text between child elements, such as indentation whitespace, is skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            map.put(parser.getName(), readSDK(parser, parser.getName()));
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        MRGSExternalSDKParams params = MRGSExternalSDKParams.newInstance();
        // remove is used instead of get, so after these nine calls the map holds only element
        // names that no parser consumed.
        params.amazonAuthParams = parseAmazonAuth(map.remove(J_AMAZON));
        params.appsFlyerParams = parseAppsFlyer(map.remove(J_APPSFLYER));
        params.facebookParams = parseFacebook(map.remove(J_FACEBOOK));
        params.gameCenterParams = parseGameCenter(map.remove(J_GAME_CENTER));
        params.googlePlayGamesParams = parseGoogleGames(map.remove(J_GOOGLE_GAMES));
        params.myGamesAuthParams = parseMyGamesAuth(map.remove(J_MY_GAMES));
        params.myTrackerParams = parseMyTracker(map.remove(J_MY_TRACKER));
        params.samsungBillingParams = parseSamsungBilling(map.remove(J_SAMSUNG_BILLING));
        params.vkontakteParams = parseVkAuth(map.remove(J_VK));
        // Leftovers are reported, not fatal. For example, an extra <Foo enable="true"/> child
        // produces the message unknown "ExternalSDK" params: {Foo={enable=true}}, which goes to
        // the integration check and to the warning log, while the known SDKs are still returned.
        if (!map.isEmpty()) {
            String errorMessage = "unknown \"" + CONFIG_TAG_EXTERNAL_SDK + "\" params: " + map.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", errorMessage);
            MRGSLog.warning("MRGService.xml" + " " + errorMessage);
        }
        return params;
    }

    /**
     * Copies the current element's attributes into a fresh map with names and values trimmed, e.g.
     * <MyTracker enable=" true " appId="42"/> gives {enable=true, appId=42}. The element must have
     * no child elements or non-whitespace text: nextTag has to land on this same element's
     * END_TAG, otherwise XmlPullParserException is thrown. On return the parser rests on that
     * END_TAG.
     */
    private Map<String, String> readSDK(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        if (null == parser) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, tag);
        for (int i = 0, l = parser.getAttributeCount(); i < l; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            params.put(name.trim(), value.trim());
        }
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, tag);
        return params;
    }

    /**
     * Returns null when the element is absent or enable does not read as true; no other attribute
     * is used.
     */
    MRGSExternalSDKParams.AmazonAuthParams parseAmazonAuth(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        // enable defaults to false, so an element without it counts as disabled.
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        return MRGSExternalSDKParams.AmazonAuthParams.init();
    }

    MRGSExternalSDKParams.AppsFlyerParams parseAppsFlyer(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // Absent attributes reach init and the setters as null.
        MRGSExternalSDKParams.AppsFlyerParams resultParams = MRGSExternalSDKParams.AppsFlyerParams.init(params.get(J_APPSFLYER_APP_KEY));
        resultParams.setAppInviteOneLink(params.get(J_APPSFLYER_INVITE_ONE_LINK));
        resultParams.setDebuggable(readBoolean(params.get(J_DEBUG), false));
        resultParams.setForwardMetricsEnabled(readBoolean(params.get(J_APPSFLYER_FORWARD_METRICS), false));
        // Inverted flag: payment forwarding stays on unless dontForwardReportedPayments reads as
        // true.
        resultParams.setForwardPaymentsEnabled(!readBoolean(params.get(J_APPSFLYER_DONOT_FORWARD_PAYMENTS), false));
        return resultParams;
    }

    MRGSExternalSDKParams.FacebookParams parseFacebook(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // The app id is passed through as null when the attribute is absent.
        return MRGSExternalSDKParams.FacebookParams.init(params.get(J_FACEBOOK_APP_ID));
    }

    /**
     * No enable check: any MRGSGameCenter element yields params, with testMode false unless set.
     */
    MRGSExternalSDKParams.GameCenterParams parseGameCenter(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        MRGSExternalSDKParams.GameCenterParams resultParams = MRGSExternalSDKParams.GameCenterParams.init();
        resultParams.setTestMode(readBoolean(params.get(J_GAME_CENTER_TEST_MODE), false));
        return resultParams;
    }

    MRGSExternalSDKParams.GooglePlayGamesParams parseGoogleGames(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        MRGSExternalSDKParams.GooglePlayGamesParams resultParams = MRGSExternalSDKParams.GooglePlayGamesParams.init(
                params.get(J_GOOGLE_GAMES_CLIENT_ID)
        );
        resultParams.setLoginType(readBoolean(params.get(J_GOOGLE_GAMES_CLIENT_ID), true)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN
                : MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE);
        // onlySignIn true picks SIGN_IN; otherwise GAMES_SIGN_IN.
        resultParams.setSignInOptions(readBoolean(params.get(J_GOOGLE_GAMES_ONLY_SING_IN), false)
                ? MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN
                : MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN);
        return resultParams;
    }

    MRGSExternalSDKParams.MyGamesAuthParams parseMyGamesAuth(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // vkPlayModeEnabled defaults to off.
        MRGSExternalSDKParams.MyGamesAuthParams resultParams = MRGSExternalSDKParams.MyGamesAuthParams.init(params.get(J_MY_GAMES_CLIENT_ID));
        resultParams.setVkPlayModeEnabled(readBoolean(params.get(J_MY_GAMES_VK_PLAY_MODE_ENABLED), false));
        return resultParams;
    }

    MRGSExternalSDKParams.MyTrackerParams parseMyTracker(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        MRGSExternalSDKParams.MyTrackerParams resultParams = MRGSExternalSDKParams.MyTrackerParams.init(params.get(J_MY_TRACKER_APP_ID));
        resultParams.setDebuggable(readBoolean(params.get(J_DEBUG), false));
        resultParams.setTrackingLocationEnabled(readBoolean(params.get(J_MY_TRACKER_TRACKING_LOCATION_ENABLED), false));
        // forwardMetrics defaults to true for MyTracker, unlike the AppsFlyer default of false.
        resultParams.setForwardMetricsEnabled(readBoolean(params.get(J_MY_TRACKER_FORWARD_METRICS), true));
        return resultParams;
    }

    MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        // A missing or unknown mode still enables billing, in PRODUCTION mode.
        return MRGSExternalSDKParams.SamsungBillingParams.init(readOperationMode(params.get(J_SAMSUNG_BILLING_MODE)));
    }

    /**
     * Exact, case-sensitive comparison with each modeName; null, empty or unmatched text yields
     * PRODUCTION.
     */
    private MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(String string) {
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
     * The element's presence plus a true enable attribute is all VK needs.
     */
    MRGSExternalSDKParams.VKontakteParams parseVkAuth(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        if (!readBoolean(params.get(J_ENABLE), false)) {
            return null;
        }
        return MRGSExternalSDKParams.VKontakteParams.init();
    }

}
