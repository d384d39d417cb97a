// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk): keeps the "do not sell" flag it is given.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    /** The flag last set, or null if it was never set. */
    public static Boolean isDoNotSell() {
        return doNotSell;
    }
}
