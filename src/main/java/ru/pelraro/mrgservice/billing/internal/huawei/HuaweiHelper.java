/*
 * Maps Huawei product type strings to integer codes: "cons" to 0, "noncons" to 1, "subs" to 2. Any
 * other string is logged and gives -1.
 */
package ru.pelraro.mrgservice.billing.internal.huawei;

import ru.pelraro.mrgservice.MRGSLog;

public class HuaweiHelper {
    private static final String TAG = HuaweiHelper.class.getSimpleName();

    public static int productTypeFrom(String typeString) {
        // Switching on a null string throws NullPointerException.
        switch (typeString) {
            case "cons":
                return 0;
            case "noncons":
                return 1;
            case "subs":
                return 2;
        }
        MRGSLog.vp(TAG + " unknown product type: " + typeString);
        return -1;
    }
}
