/*
 * Applies the CCPA opt-out to AppsFlyer by setting a sharing filter for all partners on the
 * library's singleton. allowShareData makes no call and writes no log, so a filter set earlier is
 * not changed here.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";

    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        //No actions for disabling filter
    }

    @Override public void preventShareData() {
        try {
            // Runs only on opt-out. The failure is logged with the "Disabled" wording.
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
