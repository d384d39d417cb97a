// Stand-in for Samsung IAP 6: a done payment.
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String verifyUrl;

    public PurchaseVo(String itemId, String purchaseId, String paymentId, String verifyUrl) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.verifyUrl = verifyUrl;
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

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
