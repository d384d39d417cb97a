/*
 * Passes the shared OPT_IN or OPT_OUT string to the US privacy setting of the policy object
 * returned by Tapjoy.getPrivacyPolicy().
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    TapJoyPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // Any error, including a null policy object, is caught and logged instead of reaching
            // the mediator.
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_IN);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
