/*
 * Maps the CCPA choice onto Flurry's data-sale opt-out flag: false when sharing is allowed and
 * true when it is prevented.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

class FlurryPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.flurry.android.FlurryAgent";

    FlurryPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // A static call that does not need the activity. A failure is logged rather than
            // thrown.
            FlurryAgent.setDataSaleOptOut(false);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            FlurryAgent.setDataSaleOptOut(true);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
