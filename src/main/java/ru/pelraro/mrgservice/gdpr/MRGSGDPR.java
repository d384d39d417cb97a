package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import ru.pelraro.mrgservice.gdpr.internal.MRGSGDPRImpl;

/**
 * GDPR agreement: shows the agreement dialog and keeps the user's answer.
 */
public abstract class MRGSGDPR {
    private static volatile MRGSGDPR instance;

    public static MRGSGDPR getInstance() {
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSGDPRImpl();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public abstract void setBackgroundColor(int red, int green, int blue);

    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    public abstract void onlyEU(boolean value);

    public abstract void setUseWebViewForExternalLinks(boolean useWebView);

    public abstract void withAdvertising(boolean askForAdvertising);

    public abstract void enableAutomaticCOPPAFlow(String partnerId, String key);

    public abstract int getAgreementTime(Context context);

    public abstract int getAgreedVersion(Context context);

    public abstract void showDefaultAgreementAtActivity(Activity atActivity, String appId);

    public abstract void showAgreementAtActivity(Activity atActivity, String appId, String filename);

    public abstract void checkIfUserGetsUnderGDPR(Activity atActivity, String appId, MRGSGDPRAsyncStatus completion);

    public abstract void shouldShowGDPR(Activity atActivity, String appId, boolean checkAccepted, MRGSGDPRAsyncStatus completion);

    public abstract void setUserHasAcceptedAgreement(Context atContext, boolean advertising, boolean accepted, String appId);

    public abstract List<String> getSupportedLocalizations(Context atContext);

    public abstract void setLocalizationLanguage(String language);

    public abstract boolean shouldShowCCPAButton(Activity atActivity);

    public abstract int getCurrentCCPAUserPreference(Activity atActivity);

    public abstract void setUserChangedCCPAPreferences(Activity atActivity, int ccpaPreference);

    public abstract void openLinkInWebView(Context context, String url, String title);

    public abstract void resetModule(Context context);

    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }
}
