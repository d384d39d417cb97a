// Stand-in for Samsung IAP 6: checks that Galaxy Store is installed (0 means it is).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {
    private static final String GALAXY_STORE = "com.sec.android.app.samsungapps";

    private HelperUtil() {
    }

    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GALAXY_STORE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 2;
        }
    }
}
