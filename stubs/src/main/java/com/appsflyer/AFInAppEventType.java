// Stand-in for AppsFlyer's event names (com.appsflyer.AFInAppEventType).
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "purchase";

    private AFInAppEventType() {
    }
}
