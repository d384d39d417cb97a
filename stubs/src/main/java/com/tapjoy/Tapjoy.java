// Stand-in for the Tapjoy SDK (com.tapjoy): hands out its one privacy policy.
package com.tapjoy;

public final class Tapjoy {
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    private Tapjoy() {
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
