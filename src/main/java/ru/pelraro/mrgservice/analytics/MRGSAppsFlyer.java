package ru.pelraro.mrgservice.analytics;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public abstract class MRGSAppsFlyer {
    protected static final String TAG = MRGSAppsFlyer.class.getSimpleName();

    /**
     * Stays true until forceCustomerUserId is called. While it is true, AppsFlyerImpl.init asks
     * MRGSDevice for the OpenUDID and sets it as the customer user id.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * Call before init. init skips the OpenUDID lookup only if this has already cleared the flag,
     * and the flag is never set back to true.
     */
    public static void forceCustomerUserId(String customerUserId) {
        isMRGSUserIdEnabled = false;
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        Log.v("MRGSAppsFlyer", "forceCustomerUserId: " + customerUserId);
    }

    /**
     * Returns an empty string while the AppsFlyer part is not initialised or the SDK has no id.
     */
    public abstract String getAppsFlyerId();

    /**
     * Returns an empty string when not initialised or when no customer user id is set.
     */
    public abstract String getCustomerUserId();

    /**
     * By registering the conversion listener you can get install conversion data or deep link information into your application.
     * Data that was already received is delivered to the listener right away.
     *
     * {@link MRGSAppsFlyerConversionListener#onConversionDataSuccess}
     * {@link MRGSAppsFlyerConversionListener#onConversionDataFail}
     * {@link MRGSAppsFlyerConversionListener#onAppOpenAttribution}
     * {@link MRGSAppsFlyerConversionListener#onAttributionFailure}
     *
     * @param listener - your listener instance
     */
    public abstract void setConversionListener(MRGSAppsFlyerConversionListener listener);

    /**
     * The string is parsed into a map and passed to the Map overload. Calls before init are
     * ignored.
     */
    public abstract void sendEvent(String eventName, String json);

    public abstract void sendEvent(String eventName, Map params);

    public interface MRGSAppsFlyerConversionListener {

        /** Receives the conversion data as a JSON string.
         *
         * @param conversionData conversion data in JSON
         */
        void onConversionDataSuccess(String conversionData);

        /** Receives the error of getting the conversion data.
         *
         * @param errorMessage error description
         */
        void onConversionDataFail(String errorMessage);

        /** Receives the deep link attribution data as a JSON string.
         *
         * @param attributionData attribution data in JSON
         */
        void onAppOpenAttribution(String attributionData);

        /** Receives the error of getting the deep link attribution data.
         *
         * @param errorMessage error description
         */
        void onAttributionFailure(String errorMessage);
    }
}
