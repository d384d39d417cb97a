// Stand-in for Huawei IAP: the entry point that gives the IAP client.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Context;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient(context);
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
