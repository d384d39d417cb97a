// Stand-in for the AppsFlyer SDK (com.appsflyer): keeps whether sharing with all partners was filtered.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private volatile boolean sharingFilteredForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilteredForAllPartners = true;
    }

    public boolean isSharingFilteredForAllPartners() {
        return sharingFilteredForAllPartners;
    }
}
