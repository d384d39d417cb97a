/*
 * Reports the CCPA choice to myTarget by passing true (sharing allowed) or false to
 * setCcpaUserConsent. The library class has the same simple name as this adapter, so it is called
 * by its full name.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

class MyTargetPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // Consent is passed as a positive flag: true here, and false in preventShareData.
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
