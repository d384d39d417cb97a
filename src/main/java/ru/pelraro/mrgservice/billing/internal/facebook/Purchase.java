/*
 * Parses one purchase object returned by Facebook's InAppPurchaseLibrary into read-only fields and
 * keeps the source JSON alongside them. Every field except type is fixed in the constructor. Type
 * starts as null and is set later through the package-private setType, which
 * OwnedPurchasesCollector calls with the type of the matching known product. The nested
 * purchasePrice object supplies the price amount and currency.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Покупка.
 */
public final class Purchase {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_PAYMENT_ID = "paymentID";
    private static final String J_PURCHASE_TIME = "purchaseTime";
    private static final String J_PURCHASE_TOKEN = "purchaseToken";
    private static final String J_SIGNED_REQUEST = "signedRequest";
    private static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String J_IS_CONSUMED = "isConsumed";
    private static final String J_PRICE = "purchasePrice";
    private static final String J_PRICE_AMOUNT = "amount";
    private static final String J_PRICE_CURRENCY = "currency";

    /**
     * The unmodified source object, returned by getOriginalPurchase and printed in full by
     * toString.
     */
    private final JSONObject originalPurchase;

    // "productID"
    private final String sku;
    // "paymentID"
    private final String paymentId;
    // "purchaseTime"
    private final long purchaseTime;
    // "purchaseToken"
    private final String purchaseToken;
    // "signedRequest"
    private final String signedRequest;
    // "developerPayload"
    private final String developerPayload;
    // "isConsumed"
    private final boolean isConsumed;
    // "purchasePrice" -> "amount"
    private final String price;
    // "purchasePrice" -> "currency"
    private final String currency;

    /**
     * The only mutable field; it stays null until setType is called.
     */
    private String type;

    private Purchase(@NonNull JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;

        // An empty or absent productID throws IllegalArgumentException, so no Purchase exists
        // without a SKU. OwnedPurchasesCollector catches this and skips the entry.
        this.sku = originalPurchase.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        this.paymentId = MRGSJson.optString(originalPurchase, J_PAYMENT_ID);
        // optLong and optBoolean fall back to 0 and false when the key is absent or cannot be
        // converted. So a missing purchaseTime reads as 0, and a missing isConsumed reads as not
        // consumed.
        this.purchaseTime = originalPurchase.optLong(J_PURCHASE_TIME);
        this.purchaseToken = MRGSJson.optString(originalPurchase, J_PURCHASE_TOKEN);
        this.signedRequest = MRGSJson.optString(originalPurchase, J_SIGNED_REQUEST);
        this.developerPayload = MRGSJson.optString(originalPurchase, J_DEVELOPER_PAYLOAD);
        this.isConsumed = originalPurchase.optBoolean(J_IS_CONSUMED);

        // Price and currency come from the nested purchasePrice object. When it is absent or not
        // an object, both are empty strings; when present, each is read with MRGSJson.optString.
        final JSONObject price = originalPurchase.optJSONObject(J_PRICE);
        this.price = price != null ? MRGSJson.optString(price, J_PRICE_AMOUNT) : "";
        this.currency = price != null ? MRGSJson.optString(price, J_PRICE_CURRENCY) : "";
    }

    /**
     * Создать покупку.
     *
     * @param originalPurchase объект покупки от Facebook.
     * @return созданную покупку.
     */
    public static Purchase from(@NonNull JSONObject originalPurchase) {
        return new Purchase(originalPurchase);
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    /**
     * Id продукта.
     */
    @NonNull
    public String getSku() {
        return sku;
    }

    /**
     * Id транзакции.
     */
    @NonNull
    public String getPaymentId() {
        return paymentId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getSignedRequest() {
        return signedRequest;
    }

    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Израсходована покупка или нет.
     *
     * @return {@code true} покупка израсходована, {@code false} иначе.
     */
    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * Тип продукта, взятый из доступных продуктов.
     *
     * @return тип продукта.
     */
    public String getType() {
        return type;
    }

    /**
     * Package-private, so only code in this package, here OwnedPurchasesCollector, can attach the
     * product type after parsing.
     */
    void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Includes the full source JSON along with the token and signed request, so the output
        // holds every value received for the purchase.
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
