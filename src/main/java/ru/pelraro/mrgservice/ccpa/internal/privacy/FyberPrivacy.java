/*
 * Passes the shared OPT_IN or OPT_OUT string to InneractiveAdManager.setUSPrivacyString. Presence
 * is checked against that same class.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

class FyberPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.fyber.inneractive.sdk.external.InneractiveAdManager";

    FyberPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // A static call that does not use the activity. Errors are caught and logged so the
            // other SDKs still receive the choice.
            InneractiveAdManager.setUSPrivacyString(OPT_IN);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            InneractiveAdManager.setUSPrivacyString(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
