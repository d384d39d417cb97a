// Stand-in for Huawei IAP: a done consume.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public final class ConsumeOwnedPurchaseResult extends Result {
}
