// Stand-in for Huawei IAP: a purchase, read from its JSON (purchaseState 0 is paid).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String jsonData) throws JSONException {
        this.json = new JSONObject(jsonData);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public String getOrderID() {
        return json.optString("orderId");
    }
}
