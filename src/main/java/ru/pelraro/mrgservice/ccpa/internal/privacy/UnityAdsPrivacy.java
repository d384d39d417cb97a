/*
 * Pushes the user's data-sharing choice into Unity Ads by writing a boolean under the
 * "privacy.consent" metadata key and committing it, then logs the outcome through BasePrivacy's
 * helpers. Each call builds a fresh MetaData from the inherited activity. Any Throwable, including
 * a missing SDK class, is caught and logged as a failed call instead of propagating.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";
    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set(UNITY_PRIVACY_CONSENT, true);
            metaData.commit();
            logSuccessCall(true);
        } catch (Throwable exception) {
            logFailedCall(true, exception);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set(UNITY_PRIVACY_CONSENT, false);
            metaData.commit();
            logSuccessCall(false);
        } catch (Throwable exception) {
            logFailedCall(false, exception);
        }
    }
}
