/*
 * Routes all analytics to a single AppsFlyerImpl. init checks that AppsFlyer parameters were
 * supplied, sets OAID collection from the platform and initialises the SDK, recording any failure
 * with the integration check. start and sendEvent then forward directly. The package-private
 * track*Purchase methods reduce store purchase details to a product id, order id, currency and
 * revenue and pass them to AppsFlyerImpl.sendPurchase.
 */
package ru.pelraro.mrgservice.analytics.internal;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.analytics.MRGSAppsFlyer;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSJson;

public final class AnalyticsImpl extends MRGSAnalytics {
    private static final String TAG = MRGSAnalytics.class.getSimpleName();

    /**
     * Created with this object and never replaced, so getAppsFlyer returns the same instance
     * before and after init.
     */
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    /**
     * Returns false without touching the SDK when no AppsFlyer parameters were supplied, and also
     * when SDK initialisation throws a RuntimeException. Both cases are recorded as integration
     * problems.
     */
    boolean init(MRGServiceParams params, MRGSExternalSDKParams sdkParams) {
        if (sdkParams.appsFlyerParams == null) {
            String errorMsg = "AppsFlyerParams is null";
            MRGSIntegrationCheck.getInstance().addProblems(TAG, errorMsg);
            MRGSLog.error(TAG + " initialisation failed, cause: " + errorMsg);
            return false;
        }

        MRGSPlatform platform = params.getPlatform();
        boolean isHuaweiFlavor = (platform == MRGSPlatform.HUAWEI);
        // Must run before appsFlyer.init, which reads this flag when it configures the SDK.
        appsFlyer.setCollectOaid(isHuaweiFlavor);
        try {
            Context context = MRGService.getAppContext();
            appsFlyer.init(context, sdkParams.appsFlyerParams);
            return true;
        } catch (RuntimeException ex) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + ex);
            MRGSLog.error(TAG + " init error", ex);
            return false;
        }
    }

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    @Override
    public void sendEvent(String eventName, Map<String, Object> params) {
        appsFlyer.sendEvent(eventName, params);
    }

    void start(Activity activity) {
        appsFlyer.start(activity);
    }

    void trackPurchase(String skuDetails, String purchaseData, String dataSignature, int quantity) {
        // Returns silently when skuDetails cannot be parsed or lacks any of the four keys checked
        // below, so such a purchase is never reported.
        MRGSMap skuParamsMap = MRGSJson.mapWithString(skuDetails);
        if(skuParamsMap == null) {
            return;
        }

        Object skuId = skuParamsMap.get("productId");
        Object amount = skuParamsMap.get("price_amount_micros");
        Object currency = skuParamsMap.get("price_currency_code");
        Object type = skuParamsMap.get("type");

        if (skuId == null || amount == null || currency == null || type == null) {
            return;
        }

        String skuIdString = skuId.toString();
        String orderIdString = getGoogleOrderId(purchaseData);
        // price_amount_micros holds millionths of the price, so 990000 becomes 0.99. A non-numeric
        // value makes Double.valueOf throw NumberFormatException out of this method.
        double revenueAmount = Double.valueOf(amount.toString()) * 1e-06;
        String revenueCurrency = currency.toString();
        appsFlyer.sendPurchase(skuIdString, orderIdString, revenueCurrency, quantity, revenueAmount);
    }

    /**
     * Yields the orderId field of the purchase JSON, or an empty string when parsing throws or
     * returns null. The purchase is then still reported, without an order id.
     */
    private String getGoogleOrderId(String purchaseData) {
        try {
            MRGSMap purchaseDataMap = MRGSJson.mapWithString(purchaseData);
            if(purchaseDataMap != null) {
                return purchaseDataMap.get("orderId", "");
            }
        } catch (Exception e) {

        }
        return "";
    }

    void trackSamsungPurchase(MRGSMap skuParamsMap) {
        Object skuId = skuParamsMap.get("productId");
        Object amount = skuParamsMap.get("price_amount_micros");
        Object currency = skuParamsMap.get("price_currency_code");
        Object type = skuParamsMap.get("type");
        // Defaults to 1 when the map has no quantity entry.
        int quantity = skuParamsMap.get("quantity", 1);

        if (skuId == null || amount == null || currency == null || type == null) {
            return;
        }

        String skuIdString = skuId.toString();
        // The order id comes from this map's transaction_id entry rather than from a separate
        // purchase JSON.
        String orderIdString = getTransactionId(skuParamsMap);
        double revenueAmount = Double.valueOf(amount.toString()) * 1e-06;
        String revenueCurrency = currency.toString();

        appsFlyer.sendPurchase(skuIdString, orderIdString, revenueCurrency, quantity, revenueAmount);
    }

    /**
     * Same extraction as trackSamsungPurchase, used by BillingCheckHandler for the HUAWEI_ITEM
     * map.
     */
    void trackHuaweiPurchase(MRGSMap skuParamsMap) {
        Object skuId = skuParamsMap.get("productId");
        Object amount = skuParamsMap.get("price_amount_micros");
        Object currency = skuParamsMap.get("price_currency_code");
        Object type = skuParamsMap.get("type");
        int quantity = skuParamsMap.get("quantity", 1);

        if (skuId == null || amount == null || currency == null || type == null) {
            return;
        }

        String skuIdString = skuId.toString();
        String orderIdString = getTransactionId(skuParamsMap);
        double revenueAmount = Double.valueOf(amount.toString()) * 1e-06;
        String revenueCurrency = currency.toString();
        appsFlyer.sendPurchase(skuIdString, orderIdString, revenueCurrency, quantity, revenueAmount);
    }

    /**
     * Falls back to an empty string if the lookup throws.
     */
    private String getTransactionId(MRGSMap skuParamsMap) {
        try {
            return skuParamsMap.get("transaction_id", "");
        } catch (Exception e) {

        }
        return "";
    }
}
