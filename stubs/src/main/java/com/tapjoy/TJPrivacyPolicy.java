// Stand-in for the Tapjoy SDK's privacy policy (com.tapjoy): keeps the US privacy string it is given.
package com.tapjoy;

public final class TJPrivacyPolicy {
    private volatile String usPrivacy;

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }

    public String getUSPrivacy() {
        return usPrivacy;
    }
}
