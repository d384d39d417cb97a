// Stand-in for Huawei IAP: the owned purchases, as parallel lists of product ids, purchase data and signatures.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

public final class OwnedPurchasesResult extends Result {
    private final List<String> itemList;
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> itemList, List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.itemList = itemList;
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
