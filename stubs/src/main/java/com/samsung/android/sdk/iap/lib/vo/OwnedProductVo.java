// Stand-in for Samsung IAP 6: a product the user owns.
package com.samsung.android.sdk.iap.lib.vo;

public final class OwnedProductVo {
    private final String type;
    private final Boolean isConsumable;
    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String passThroughParam;

    public OwnedProductVo(String type, Boolean isConsumable, String itemId, String purchaseId, String paymentId, String passThroughParam) {
        this.type = type;
        this.isConsumable = isConsumable;
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.passThroughParam = passThroughParam;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsConsumable() {
        return isConsumable;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
