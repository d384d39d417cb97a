/*
 * Sends the CCPA choice to IronSource as the "do_not_sell" metadata value: "false" when sharing is
 * allowed and "true" when it is prevented. PrivacyMediator builds this adapter first. While it is
 * present, the mediator skips each other adapter whose IronSource mediation adapter class is
 * found.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // The value is passed as the text "false" or "true", not as a boolean.
            IronSource.setMetaData(DO_NOT_SELL, "false");
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
