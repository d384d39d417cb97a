/*
 * Reacts to finished uploads from the transfer manager and forwards verified purchases to
 * analytics. objectKey is parsed as JSON describing the request. Uploads with no action, with an
 * errorText, or judged already reported are skipped. The SENDING_PARAMS map in the uploaded data
 * is then tried against the GOOGLE_*, SAMSUNG_ITEM and HUAWEI_ITEM shapes in that order, and the
 * first match goes to the matching AnalyticsImpl method. Failed uploads are ignored.
 */
package ru.pelraro.mrgservice.analytics.internal;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * When this key is present in the request map with a non-negative status, it alone decides
     * whether the purchase is reported.
     */
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    @Override
    public void uploadFinished(String objectKey, MRGSMap uploadedData) {
        if (uploadedData == null) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(objectKey);

        if(map == null || map.valueForKey("action") == null) {
            return;
        }

        if(map.valueForKey("errorText") != null) {
            return;
        }
        if (isAlreadySent(map)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + map);
            return;
        } else {
            MRGSLog.vp("MRGSAnalytics trackPurchase: " + map);
        }

        MRGSMap sendingParams = (MRGSMap) uploadedData.get("SENDING_PARAMS");
        if (null == sendingParams) {
            return;
        }

        // Order matters: params that pass the GOOGLE_* check are reported only through that path,
        // even if they also carry a SAMSUNG_ITEM or HUAWEI_ITEM.
        if(trackGooglePurchase(sendingParams)) {
            return;
        } else if (trackSamsungPurchase(sendingParams)) {
            return;
        } else if (trackHuaweiPurchase(sendingParams)) {
            return;
        } else {
            MRGSLog.error("MRGSAnalytics unknown params: "+sendingParams);
        }
    }

    /**
     * Examples: a missing status (defaulting to -1) gives true; status 3 with
     * isFirstClientValidation true gives false; status 0 without the flag gives false; status 2
     * without the flag gives true.
     */
    private boolean isAlreadySent(MRGSMap skuParamsMap) {
        int status = (Integer) skuParamsMap.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status < 0) {
            return true;
        } else if (skuParamsMap.containsKey(J_FIRST_CLIENT_VALIDATION)) {
            boolean isFirstClientValidation = (Boolean) skuParamsMap.get(J_FIRST_CLIENT_VALIDATION, false);
            MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
            return !isFirstClientValidation;
        } else if (status != 0) {
            return true;
        }

        return false;
    }

    @Override
    public void uploadFailed(MRGSMap inputParams, String objectKey, MRGSMap outputParams) {

    }

    private boolean trackGooglePurchase(MRGSMap params) {
        String skuDetails = (String) params.get("GOOGLE_ITEM");
        String purchaseData = (String) params.get("GOOGLE_DATA");
        String dataSignature = (String) params.get("GOOGLE_SIGNATURE");
        int quantity = (Integer) params.get("quantity", 1);

        // All three GOOGLE_* strings must be non-empty. The cast to AnalyticsImpl holds because
        // getInstance always creates that type.
        if(checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            ((AnalyticsImpl) MRGSAnalytics.getInstance())
                    .trackPurchase(skuDetails, purchaseData, dataSignature, quantity);
            return true;
        }
        return false;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    private boolean trackSamsungPurchase(MRGSMap params) {
        MRGSMap skuParamsMap = (MRGSMap) params.get("SAMSUNG_ITEM");
        if (skuParamsMap == null) {
            return false;
        }
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(skuParamsMap);
        return true;
    }

    /**
     * Follows the same handled-on-presence rule as the SAMSUNG_ITEM case; it is the last branch
     * before the unknown-params error is logged.
     */
    private boolean trackHuaweiPurchase(MRGSMap params) {
        MRGSMap skuParamsMap = (MRGSMap) params.get("HUAWEI_ITEM");
        if (skuParamsMap == null) {
            return false;
        }
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(skuParamsMap);
        return true;
    }
}
