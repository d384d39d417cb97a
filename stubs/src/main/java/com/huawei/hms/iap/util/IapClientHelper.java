// Stand-in for Huawei IAP: reads the return code from the payment screen's result.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public final class IapClientHelper {
    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent data) {
        return data == null ? OrderStatusCode.ORDER_STATE_CANCEL : data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL);
    }
}
