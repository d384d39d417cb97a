/*
 * Builds an MRGServiceParams from an Android Bundle. The platform comes from the bundle's billing
 * string and falls back to ANDROID. The debug, test device, crash report and billing-only flags
 * are copied in, along with the push icon and UTM strings, and each absent key gets a default.
 */
package ru.pelraro.mrgservice.internal.settings;

import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@Deprecated
public class OptionsUtils {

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

    private OptionsUtils() {}

    /**
     * Any key missing from the bundle gives null to the string setters and false to the flag
     * setters.
     */
    public static MRGServiceParams from(String appId, String appSecret, Bundle bundle) {
        MRGServiceParams options = MRGServiceParams.init(
                appId,
                appSecret,
                readBilling(bundle.getString(J_BILLING), MRGSPlatform.ANDROID));
        options.setDebuggable(readBoolean(bundle.get(J_DEBUG), false));
        options.setTestDevice(readBoolean(bundle.get(J_TEST_DEVICE), false));
        options.setCrashReportEnabled(readBoolean(bundle.get(J_CRASH_REPORTS), false));
        options.setPushIcon(bundle.getString(J_PUSH_ICON));
        options.setPushIconLarge(bundle.getString(J_PUSH_LARGE_ICON));
        options.setUseMyGamesBillingOnly(readBoolean(bundle.get(J_USE_MYGAMES_BILLING_ONLY), false));
        options.setUtmSource(bundle.getString(J_UTM_SOURCE));

        return options;
    }

    /**
     * Accepts a real Boolean or a String; parseBoolean turns "TRUE" or "true" into true and any
     * other text, such as "yes", into false. Other types, for example an Integer 1, fall back to
     * the default.
     */
    private static boolean readBoolean(Object object, boolean defaultValue) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else if (object instanceof String) {
            return Boolean.parseBoolean((String) object);
        } else {
            return defaultValue;
        }
    }

    /**
     * Matches the billing name exactly, case included, against each platform's billingName, unlike
     * the case-insensitive match in OptionsXmlDeserializer; a null or empty name, or no match,
     * returns the default.
     */
    private static MRGSPlatform readBilling(String billingName, MRGSPlatform defaultBilling) {
        if (MRGSStringUtils.isNotEmpty(billingName)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.billingName.equals(billingName)) {
                    return platform;
                }
            }
        }
        return defaultBilling;
    }
}
