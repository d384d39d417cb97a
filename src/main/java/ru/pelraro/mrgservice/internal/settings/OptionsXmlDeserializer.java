/*
 * Collects every child element of Options into a name-to-text map, builds MRGServiceParams from
 * the known keys, and reports the keys that remain as unknown. parseData removes each key it
 * reads, so by the time deserialize checks the map it holds only unrecognised entries. The
 * platform comes from the platform key, or else from billing, or else ANDROID.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/*
 * Parses the MRGService parameters from the "Options" section of the MRGService.xml config.
 * Each parameter is a child element; missing ones get default values,
 * unknown ones are reported as integration problems.
 */
public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    private static final String CONFIG_TAG_OPTIONS = "Options";

    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUG = "debug";
    private static final String J_BILLING = "billing";
    private static final String J_CRASH_REPORTS = "crashReports";
    private static final String J_PUSH_ICON = "pushIcon";
    private static final String J_PUSH_LARGE_ICON = "pushLargeIcon";
    private static final String J_TEST_DEVICE = "testDevice";
    private static final String J_UTM_SOURCE = "utmSource";
    private static final String J_USE_MYGAMES_BILLING_ONLY = "useMyGamesBillingOnly";

    private static final String J_PUSH_NOTIFICATIONS = "pushNotifications";
    private static final String J_LOCAL_PUSH_NOTIFICATIONS = "localPushNotifications";
    private static final String J_LOCATIONS = "locations";

    /**
     * Passed straight to MRGServiceParams.init; isPlatformRequired decides whether a missing or
     * unmatched platform aborts parsing.
     */
    private final String appId;
    private final String appSecret;
    private final boolean isPlatformRequired;

    OptionsXmlDeserializer(String appId, String appSecret, boolean isPlatformRequired) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.isPlatformRequired = isPlatformRequired;
    }

    public static OptionsXmlDeserializer newInstance(String appId, String appSecret, boolean isPlatformRequired) {
        return new OptionsXmlDeserializer(appId, appSecret, isPlatformRequired);
    }

    @Override
    public MRGServiceParams deserialize(XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> params = new HashMap<>();
        // The parser must already sit on the Options start tag; MRGSSettings.parse advances to it
        // before calling in.
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_OPTIONS);
        // readString consumes each child up to its own end tag, so the next END_TAG seen here is
        // the one closing Options; the continue skips whitespace text between children.
        while (parser.next() != XmlPullParser.END_TAG && !CONFIG_TAG_OPTIONS.equals(parser.getName())
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A repeated element overwrites the earlier value; an element with nested children
            // makes readString throw.
            params.put(name, readString(parser, name));
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_OPTIONS);
        // Must run before the emptiness check, because it removes every known key from params.
        MRGServiceParams options = parseData(params);

        if (!params.isEmpty()) {
            String message = "unknown \"" + CONFIG_TAG_OPTIONS + "\" params: " + params.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", message);
            MRGSLog.warning("MRGService.xml" + " " + message);
        }
        return options;
    }

    private MRGServiceParams parseData(Map<String, String> data) {
        String platform = data.remove(J_PLATFORM);
        MRGSPlatform mrgsPlatform = readPlatform(platform);
        // A null, empty or unmatched platform throws here; MRGSSettings.parse catches the
        // exception and reports the read as failed.
        if (mrgsPlatform == null && isPlatformRequired) {
            throw new IllegalArgumentException("Couldn't read \"" +
                    J_PLATFORM + "\": " + platform + " from \"" + CONFIG_TAG_OPTIONS + "\" section of MRGService.xml config");
        }

        // billing is only consulted when no platform is given
        String billing = data.remove(J_BILLING);
        // For example, with no platform element and isPlatformRequired false, an empty or unknown
        // billing value leaves ANDROID.
        if (mrgsPlatform == null) {
            mrgsPlatform = readBilling(billing, MRGSPlatform.ANDROID);
        }

        MRGServiceParams options = MRGServiceParams.init(
                appId,
                appSecret,
                mrgsPlatform);
        // Absent or non-"true" flags default to false; absent string options are passed as null
        // and empty elements as an empty string.
        options.setDebuggable(readBoolean(data.remove(J_DEBUG), false));
        options.setTestDevice(readBoolean(data.remove(J_TEST_DEVICE), false));
        options.setCrashReportEnabled(readBoolean(data.remove(J_CRASH_REPORTS), false));
        options.setPushIcon(data.remove(J_PUSH_ICON));
        options.setPushIconLarge(data.remove(J_PUSH_LARGE_ICON));
        options.setUseMyGamesBillingOnly(readBoolean(data.remove(J_USE_MYGAMES_BILLING_ONLY), false));
        options.setUtmSource(data.remove(J_UTM_SOURCE));
        return options;
    }

    /**
     * Case-insensitive match on platformName; returns null rather than a default so parseData can
     * tell that no platform was given.
     */
    private MRGSPlatform readPlatform(String key) {
        if (MRGSStringUtils.isNotEmpty(key)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.platformName.equalsIgnoreCase(key)) {
                    return platform;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive match on billingName, returning defaultValue for an empty or unmatched key.
     */
    private MRGSPlatform readBilling(String key, MRGSPlatform defaultValue) {
        if (MRGSStringUtils.isNotEmpty(key)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.billingName.equalsIgnoreCase(key)) {
                    return platform;
                }
            }
        }
        return defaultValue;
    }
}
