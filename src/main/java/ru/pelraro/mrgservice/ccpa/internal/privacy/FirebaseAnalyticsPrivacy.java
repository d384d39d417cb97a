/*
 * Reports the CCPA choice to Firebase Analytics by setting the ALLOW_AD_PERSONALIZATION_SIGNALS
 * user property to "true" or "false". Allowing also turns analytics collection on. Preventing
 * changes only the property and leaves the collection setting as it was.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // FirebaseAnalytics.getInstance is called on each line with the activity rather than
            // kept in a field.
            FirebaseAnalytics.getInstance(activity).setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, "true");
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            // Only the user property is set here; setAnalyticsCollectionEnabled is not called.
            FirebaseAnalytics.getInstance(activity).setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, "false");
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
