package ru.pelraro.mrgservice.billing.internal.mygames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Покупка MyGames-биллинга: результат страницы оплаты (JSON) с purchaseState, productId и developerPayload.
 */
public class Purchase {

    private final String originalJson;
    private final JSONObject json;

    public Purchase(String jsonPurchase) throws JSONException {
        this.originalJson = jsonPurchase;
        this.json = new JSONObject(jsonPurchase);
    }

    /**
     * @return 0 - unspecified, 1 - purchased, 2 - pending
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
