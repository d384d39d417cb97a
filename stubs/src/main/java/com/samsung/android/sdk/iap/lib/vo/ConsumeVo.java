// Stand-in for Samsung IAP 6: a consumed purchase.
package com.samsung.android.sdk.iap.lib.vo;

public final class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;

    public ConsumeVo(String purchaseId, int statusCode) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
    }

    public String dump() {
        return "purchaseId: " + purchaseId + ", statusCode: " + statusCode;
    }
}
