/*
 * Wraps one catalog entry from Facebook as a BillingProduct. It copies the product id, title,
 * description, price and currency code into the inherited fields and keeps the source JSON for
 * later use.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import ru.pelraro.mrgservice.billing.BillingProduct;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class Product extends BillingProduct {
    private static final String J_PRODUCT_ID = "productID";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRICE_CURRENCY_CODE = "priceCurrencyCode";
    private static final String J_PRICE = "price";

    /**
     * The unmodified catalog entry, returned as is by getOriginalProduct.
     */
    private final JSONObject originalProduct;

    private Product(@NonNull JSONObject originalProduct) {
        this.originalProduct = originalProduct;

        // An entry without a productID is rejected with IllegalArgumentException, which
        // ProductCollector catches before dropping the entry. The other fields use optString
        // without a default, so absent keys give empty strings.
        this.sku = originalProduct.optString(J_PRODUCT_ID, "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        title = originalProduct.optString(J_TITLE);
        description = originalProduct.optString(J_DESCRIPTION);
        price = originalProduct.optString(J_PRICE);
        currency = originalProduct.optString(J_PRICE_CURRENCY_CODE);
    }

    public static Product from(@NonNull JSONObject jsonObject) {
        return new Product(jsonObject);
    }

    @NonNull
    public JSONObject getOriginalProduct() {
        return originalProduct;
    }
}
