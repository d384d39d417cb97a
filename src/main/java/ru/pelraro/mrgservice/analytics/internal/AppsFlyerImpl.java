/*
 * Adapts the AppsFlyer SDK to the MRGSAppsFlyer API. init stores the context and parameters, then
 * configures the shared AppsFlyerLib instance. The stored parameters double as the enabled flag:
 * until init has run, start, purchases and events do nothing and the id getters return empty
 * strings. Conversion and attribution callbacks from the SDK are cached as JSON strings and
 * forwarded to the current listener. setConversionListener replays whatever is cached, so a
 * listener registered late still receives earlier results.
 */
package ru.pelraro.mrgservice.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.analytics.MRGSAppsFlyer;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class AppsFlyerImpl extends MRGSAppsFlyer {

    /**
     * Null until init; isEnable, debug and both forward-flag getters test it.
     */
    private MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams;
    private Context context = null;
    /**
     * Only applied inside init, so a value set after init does not reach the SDK.
     */
    private boolean needCollectOaid = false;

    /**
     * The latest result of each SDK callback, kept for replay in setConversionListener. Each new
     * callback overwrites the previous value of its own kind.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();
    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();

    /**
     * Registered with the SDK in init. Each handler stores its result before notifying, so a
     * listener set later still gets the value through the replay.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            MRGSMap mrgsMap = new MRGSMap();
            // putAll and then asJsonString turn the SDK map into the JSON string the public
            // listener receives. If the conversion yields null, the Optional is empty and nothing
            // is forwarded.
            mrgsMap.putAll(data);
            conversionData = Optional.ofNullable(mrgsMap.asJsonString());
            if (conversionListener.isPresent() && conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            conversionDataError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {
            MRGSMap mrgsMap = new MRGSMap();
            mrgsMap.putAll(data);
            appOpenAttribution = Optional.ofNullable(mrgsMap.asJsonString());
            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            appOpenAttributionError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }
    };

    void init(Context context, MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams) {
        this.context = context;
        this.appsFlyerParams = appsFlyerParams;

        debug("init");
        MRGSIntegrationCheck.getInstance().analyticsInitialized();

        String devKey = appsFlyerParams.getDevKey();
        // Hands the SDK the application context derived from the given context, along with the
        // proxy that feeds the caches above.
        AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());

        if (appsFlyerParams.isDebuggable()) {
            AppsFlyerProperties.getInstance().set("shouldLog", true);
            AppsFlyerProperties.getInstance().set("logLevel", 5);
        }

        // Applies the flag set earlier through setCollectOaid; AnalyticsImpl sets it to true only
        // for the HUAWEI platform.
        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);

        String appInviteOneLink = appsFlyerParams.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(appInviteOneLink)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInviteOneLink);
            AppsFlyerLib.getInstance().setAppInviteOneLink(appInviteOneLink);
        }

        // Skipped when forceCustomerUserId has already cleared the flag, so the device id does not
        // replace a forced customer id.
        if (isMRGSUserIdEnabled) {
            MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
                @Override
                public void result(final String uuid) {
                    AppsFlyerLib.getInstance().setCustomerUserId(uuid);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + uuid);
                }
            };
            MRGSDevice.getInstance().getOpenUDID(callback);
        }
    }

    boolean isEnable() {
        return (appsFlyerParams != null);
    }

    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    boolean isForwardMetricsEnabled() {
        return (appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled());
    }

    boolean isForwardPaymentsEnabled() {
        return (appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled());
    }

    /**
     * Does nothing before init. Otherwise it records the start call for the integration check and
     * starts SDK tracking on the activity.
     */
    void start(Activity activity) {
        if (isEnable()) {
            MRGSIntegrationCheck.getInstance().analyticsStartWasCalled();
            AppsFlyerLib.getInstance().start(activity);
        }
    }

    @Override
    public String getAppsFlyerId() {
        // Never returns null: the result is empty both when the SDK is disabled and when it
        // returns null.
        String appsFlyerUID = "";

        if (isEnable()) {
            appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            if (appsFlyerUID == null) {
                appsFlyerUID = "";
            }
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        }

        return appsFlyerUID;
    }

    @Override
    public String getCustomerUserId() {
        String customerUserId = null;

        if (isEnable()) {
            // Reads the value stored under the AppUserId property; a null value is mapped to an
            // empty string below.
            customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }

        return (customerUserId == null) ? "" : customerUserId;
    }

    @Override
    public void setConversionListener(MRGSAppsFlyerConversionListener listener) {
        // Passing null clears the listener, after which callbacks are only cached.
        this.conversionListener = Optional.ofNullable(listener);

        sendConvertionDataIfNeeded(listener);
    }

    /**
     * Replays every cached value. A listener may therefore receive both a success and a failure of
     * the same kind if the SDK reported both earlier.
     */
    private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        if (listener != null) {
            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }
            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }
            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }
            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    void sendPurchase(String skuId, String orderId, String currency, int quantity, double revenueAmount) {
        if (isEnable()) {
            debug("sendPurchase: " + revenueAmount + " " + currency);

            // TreeMap keeps the five keys in sorted order, giving the event map a stable iteration
            // order.
            Map<String, Object> eventValue = new TreeMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, skuId);
            eventValue.put(AFInAppEventParameterName.ORDER_ID, orderId);
            eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
            eventValue.put(AFInAppEventParameterName.QUANTITY, quantity);
            eventValue.put(AFInAppEventParameterName.REVENUE, revenueAmount);
            // The AppsFlyer SDK keeps one global currency code for all events,
            // so it is set to this purchase's currency before logging.
            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, eventValue);
        }
    }

    @Override
    public void sendEvent(String eventName, String jsonString) {
        if (isEnable()) {
            // mapWithString can return null for unparsable JSON; that null is passed on unchanged
            // as the event values.
            MRGSMap eventValue = MRGSJson.mapWithString(jsonString);
            sendEvent(eventName, eventValue);
        }
    }

    @Override
    public void sendEvent(String eventName, Map eventValues) {
        if (isEnable()) {
            debug("sendEvent " + eventName + " = " + eventValues);
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
        }
    }

    /**
     * Only stores the flag; init reads it, so this must be called before init to take effect.
     */
    void setCollectOaid(boolean needCollectOaid) {
        this.needCollectOaid = needCollectOaid;
    }
}
