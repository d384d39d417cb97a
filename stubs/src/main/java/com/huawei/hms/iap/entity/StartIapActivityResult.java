// Stand-in for Huawei IAP: an IAP screen ready to open.
package com.huawei.hms.iap.entity;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.support.api.client.Result;

public final class StartIapActivityResult extends Result {
    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Context context) {
        context.startActivity(intent);
    }
}
