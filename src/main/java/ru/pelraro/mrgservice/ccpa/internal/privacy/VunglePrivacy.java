/*
 * Forwards the CCPA choice to Vungle through its static updateCCPAStatus with OPTED_IN or
 * OPTED_OUT, then logs success or failure through BasePrivacy with the matching boolean. Any
 * Throwable from the SDK call, such as the class being absent at runtime, is caught and logged
 * rather than thrown.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";

    VunglePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
            logSuccessCall(true);
        } catch (Throwable exception) {
            logFailedCall(true, exception);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
            logSuccessCall(false);
        } catch (Throwable exception) {
            logFailedCall(false, exception);
        }
    }

}
