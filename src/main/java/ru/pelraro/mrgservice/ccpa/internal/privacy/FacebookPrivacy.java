/*
 * Sets the Facebook SDK's data processing options. An empty array is passed when sharing is
 * allowed, and the "LDU" option with two numeric arguments is passed when it is prevented.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk";

    FacebookPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // Uses the one-argument form with an empty array; only the opt-out path passes the
            // extra arguments.
            FacebookSdk.setDataProcessingOptions(new String[]{});
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            String[] options = {"LDU"};
            FacebookSdk.setDataProcessingOptions(options, 1, 1000);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
