/*
 * Callback through which the proxy activity delivers a purchase response code and parsed result.
 */
package ru.pelraro.mrgservice.billing.internal.huawei;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, PurchaseResultInfo purchaseResultInfo);
}
