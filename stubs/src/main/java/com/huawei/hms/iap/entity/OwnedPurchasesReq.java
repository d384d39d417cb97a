// Stand-in for Huawei IAP: which owned purchases to list (0 consumable, 1 non-consumable, 2 subscription).
package com.huawei.hms.iap.entity;

public final class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
