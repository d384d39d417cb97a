/*
 * Translates the configured Samsung billing operation mode into the matching HelperDefine
 * operation mode of the Samsung IAP library, using one static method.
 */
package ru.pelraro.mrgservice.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;

public final class SamsungUtils {

    SamsungUtils() {
        super();
    }

    /**
     * Each of the three known modes maps one to one. Any other constant throws
     * IllegalArgumentException, and a null mode throws NullPointerException from the switch
     * itself.
     */
    public static HelperDefine.OperationMode toSamsungOperationMode(MRGSExternalSDKParams.SamsungBillingParams.OperationMode operationMode) {
        switch (operationMode) {
            case PRODUCTION:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            default:
                throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
    }
}
