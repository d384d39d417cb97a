/*
 * Adapts a store Product into BillingProduct fields and keeps the Product for building purchase
 * parameters.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.billing.internal.mygames.Product;
import ru.pelraro.mrgservice.utils.MRGSJson;

final class MyGamesPurchaseItem extends BillingProduct {

    private final Product product;

    private MyGamesPurchaseItem(Product product) {
        this.product = product;

        this.rawPurchaseInfo = product.getOriginalJson();
        // The dictionary is parsed from the product's original JSON, and micros are stored as a
        // decimal string.
        this.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        this.sku = product.getSku();
        this.price = product.getPrice();
        this.priceMicros = String.valueOf(product.getPriceAmountMicros());
        this.currency = product.getPriceCurrencyCode();
        this.title = product.getTitle();
        this.description = product.getDescription();
    }

    public Product getProduct() {
        return product;
    }

    public static MyGamesPurchaseItem from(Product details) {
        return new MyGamesPurchaseItem(details);
    }
}
