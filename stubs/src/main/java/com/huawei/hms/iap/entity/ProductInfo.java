// Stand-in for Huawei IAP: a product of the catalogue.
package com.huawei.hms.iap.entity;

public final class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String productName;
    private final String productDesc;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String productName, String productDesc, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.productDesc = productDesc;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getPrice() {
        return String.format("%.2f %s", microsPrice / 1e6, currency);
    }

    public String getOriginalLocalPrice() {
        return getPrice();
    }

    public long getOriginalMicroPrice() {
        return microsPrice;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
