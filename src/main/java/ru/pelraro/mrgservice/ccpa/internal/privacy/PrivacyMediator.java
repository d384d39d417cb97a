/*
 * Builds the list of privacy adapters for the SDKs found on the classpath and forwards
 * allowShareData and preventShareData to each adapter in list order. IronSource goes in first.
 * When IronSource is present, each other adapter whose IronSource mediation adapter class exists
 * is left out, except MyTarget, which is added whenever its library exists. Adapters are built by
 * reflection from the Adapters enum, so a new SDK needs an enum entry and a BasePrivacy subclass
 * with an (Activity) constructor.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.MRGSReflection;

@SuppressWarnings({"SameParameterValue", "StringConcatenationMissingWhitespace"})
public class PrivacyMediator {

    // Filled only in the constructor. Its order is the order in which the SDKs are called.
    private List<PrivacyLibrary> privacies = new ArrayList<>();
    private static final String TAG = PrivacyMediator.class.getSimpleName();

    public PrivacyMediator(Activity activity) {
        PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(activity);
        if (ironSourcePrivacy.isLibraryExists()) {
            privacies.add(ironSourcePrivacy);
        }
        // The IronSource result decides which entries are skipped. If IronSource is absent, every
        // enum entry is tried.
        prepareOtherPrivacyLibs(activity, ironSourcePrivacy.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(Activity activity, boolean isIronSourcePrivacyExist) {
        // Walks the enum in declaration order. The loop has no braces; its body is the single
        // if/else chain below.
        for (Adapters adapter : Adapters.values())
            if (adapter == Adapters.MY_TARGET) {
                // MyTarget is always handled directly, even when an IronSource adapter exists
                PrivacyLibrary privacyLibrary = createPrivacyLib(adapter.privacyClass, activity);
                // Unlike the other branch, a missing MyTarget library is dropped without a log
                // line.
                if (privacyLibrary != null && privacyLibrary.isLibraryExists()) {
                    privacies.add(privacyLibrary);
                }
            }
            else if (!isIronSourcePrivacyExist || !isIronSourceAdapterExists(adapter.name)) {
                // Example: with IronSource present and
                // com.ironsource.adapters.applovin.AppLovinAdapter on the classpath, APP_LOVIN is
                // skipped. Without that class, AppLovinPrivacy is built and kept only if its own
                // library is found.
                PrivacyLibrary privacyLibrary = createPrivacyLib(adapter.privacyClass, activity);
                if (privacyLibrary != null) {
                    if (privacyLibrary.isLibraryExists()) {
                        privacies.add(privacyLibrary);
                    }
                    else {
                        MRGSLog.vp(TAG + " " + adapter.name + " not found");
                    }
                }
            } else {
                MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
            }
    }


    // Calls the package-private (Activity) constructor by reflection, which works because the
    // mediator is in the same package. On any Exception it logs and returns null, and the caller
    // then skips the entry. An Error is not caught here.
    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> privacyClass, Activity activity) {
        PrivacyLibrary privacyLibrary = null;
        try {
            privacyLibrary = privacyClass.getDeclaredConstructor(Activity.class).newInstance(activity);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacyLibrary;
    }


    /**
     * Checks whether the IronSource mediation adapter exists, to avoid a duplicate Privacy API call
     */
    private boolean isIronSourceAdapterExists(String name) {
        // Builds the adapter class name from the enum name: "AppLovin" gives
        // com.ironsource.adapters.applovin.AppLovinAdapter. Locale.ENGLISH keeps the lowercase
        // result the same on devices with other default locales.
        String libraryClass = "com.ironsource.adapters." + name.toLowerCase(Locale.ENGLISH)
                + "." + name + "Adapter";
        boolean isExists = MRGSReflection.isClassExists(libraryClass);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (isExists ? " FOUND: " : " NOT FOUND: ") + libraryClass);

        return isExists;
    }

    public void allowShareData() {
        MRGSLog.function();
        // Each adapter catches its own failures, so an SDK that throws does not stop the rest of
        // the list.
        for (PrivacyLibrary privacy : privacies) privacy.allowShareData();
    }

    public void preventShareData() {
        MRGSLog.function();
        for (PrivacyLibrary privacy : privacies) privacy.preventShareData();
    }

    // Each entry pairs a name, used in logs and to build the IronSource adapter class name, with
    // its adapter class. Declaration order sets the order of calls after IronSource.
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST("Chartboost", ChartboostPrivacy.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE("Vungle", VunglePrivacy.class);

        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }

}
