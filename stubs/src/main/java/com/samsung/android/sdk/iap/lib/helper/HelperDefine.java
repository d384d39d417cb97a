// Stand-in for Samsung IAP 6: operation modes.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }

    private HelperDefine() {
    }
}
