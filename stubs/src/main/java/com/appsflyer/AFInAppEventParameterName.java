// Stand-in for AppsFlyer's event parameter names (com.appsflyer.AFInAppEventParameterName).
package com.appsflyer;

public final class AFInAppEventParameterName {
    public static final String CONTENT_ID = "content_id";
    public static final String ORDER_ID = "order_id";
    public static final String CURRENCY = "currency";
    public static final String QUANTITY = "quantity";
    public static final String REVENUE = "revenue";

    private AFInAppEventParameterName() {
    }
}
