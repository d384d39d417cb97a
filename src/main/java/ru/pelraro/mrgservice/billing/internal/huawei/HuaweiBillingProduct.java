/*
 * Wraps a Huawei ProductInfo as a BillingProduct, copying its id, name, description, prices and
 * currency into the inherited fields, and keeps the original object for later use.
 */
package ru.pelraro.mrgservice.billing.internal.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import ru.pelraro.mrgservice.billing.BillingProduct;

public class HuaweiBillingProduct extends BillingProduct {
    private final ProductInfo productInfo;

    private HuaweiBillingProduct(ProductInfo productInfo) {
        this.productInfo = productInfo;

        sku = productInfo.getProductId();
        title = productInfo.getProductName();
        description = productInfo.getProductDesc();
        price = productInfo.getPrice();
        originalPrice = productInfo.getOriginalLocalPrice();
        // The micro price is stored as a decimal string, for example 990000 becomes "990000".
        originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        currency = productInfo.getCurrency();
    }

    public static HuaweiBillingProduct fromProductInfo(ProductInfo productInfo) {
        return new HuaweiBillingProduct(productInfo);
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
