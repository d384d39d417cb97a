package ru.pelraro.mrgservice.billing.internal.mygames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Продукт MyGames-биллинга, как его отдаёт сервер (JSON); market_url - адрес страницы оплаты.
 */
public class Product {

    private final String originalJson;
    private final JSONObject json;

    public Product(String jsonProduct) throws JSONException {
        this.originalJson = jsonProduct;
        this.json = new JSONObject(jsonProduct);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    String getMarketUrl() {
        return json.optString("market_url");
    }
}
