// Stand-in for Huawei IAP: the outcome of a payment screen.
package com.huawei.hms.iap.entity;

public final class PurchaseResultInfo {
    private String inAppPurchaseData;
    private String inAppDataSignature;
    private String errMsg;

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public void setInAppPurchaseData(String inAppPurchaseData) {
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public void setInAppDataSignature(String inAppDataSignature) {
        this.inAppDataSignature = inAppDataSignature;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
