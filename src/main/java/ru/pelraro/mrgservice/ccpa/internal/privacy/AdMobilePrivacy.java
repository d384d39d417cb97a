/*
 * Reports the CCPA choice for the Google Mobile Ads library by writing OPT_IN or OPT_OUT under the
 * "IABUSPrivacy_String" key in the app's default SharedPreferences. The adapter is kept only if
 * AdRequest can be found.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.preference.PreferenceManager;

@SuppressLint("CommitPrefEdits")
class AdMobilePrivacy extends BasePrivacy {
    /**
     * The presence of this class, looked up through BasePrivacy.isLibraryExists, decides whether
     * PrivacyMediator keeps the adapter.
     */
    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(Activity activity) {
        super(activity);
    }

    @Override public void allowShareData() {
        try {
            // Any failure is caught and logged instead of thrown, so the mediator's loop moves on
            // to the next SDK.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", OPT_IN).apply();
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override public void preventShareData() {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", OPT_OUT).apply();
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @Override String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
