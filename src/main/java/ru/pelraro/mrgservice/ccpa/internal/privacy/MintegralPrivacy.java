/*
 * Maps the CCPA choice onto the do-not-track status of the SDK object returned by
 * MIntegralSDKFactory: false to allow sharing and true to prevent it.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.mintegral.msdk.out.MIntegralSDKFactory;

class MintegralPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";

    MintegralPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // The factory is called again on each use. Any failure, including a null SDK object,
            // is caught and logged.
            MIntegralSDKFactory.getMIntegralSDK().setDoNotTrackStatus(false);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            MIntegralSDKFactory.getMIntegralSDK().setDoNotTrackStatus(true);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
