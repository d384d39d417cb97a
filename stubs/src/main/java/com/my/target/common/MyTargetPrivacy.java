// Stand-in for the myTarget SDK's privacy settings (com.my.target.common): keeps the CCPA consent it is given.
package com.my.target.common;

public final class MyTargetPrivacy {
    private static volatile Boolean ccpaUserConsent;

    private MyTargetPrivacy() {
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    /** The consent last set, or null if it was never set. */
    public static Boolean getCcpaUserConsent() {
        return ccpaUserConsent;
    }
}
