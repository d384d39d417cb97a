package ru.pelraro.mrgservice.analytics.internal;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.analytics.MRGSAnalytics;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;

/**
 * Initialises AppsFlyer from the external SDK settings, starts it on the first activity start
 * and forwards the purchases validated by the server (BankCheckReceipt answers) to it.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule {
    private boolean isStarted = false;

    @Override
    public boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalSDKParams) {
        MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams = externalSDKParams.appsFlyerParams;
        if (appsFlyerParams != null) {
            MRGSIntegrationCheck.getInstance().analyticsEnabled();
            if (appsFlyerParams.isForwardPaymentsEnabled()) {
                MRGSIntegrationCheck.getInstance().analyticsForwardPaymentsEnabled();
            }
            if (appsFlyerParams.isForwardMetricsEnabled()) {
                MRGSIntegrationCheck.getInstance().analyticsForwardMetricsEnabled();
            }
        }
        if (!((AnalyticsImpl) MRGSAnalytics.getInstance()).init(params, externalSDKParams)) {
            return false;
        }
        if (((AppsFlyerImpl) MRGSAnalytics.getInstance().getAppsFlyer()).isForwardPaymentsEnabled()) {
            ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
        }
        return true;
    }

    @Override
    public void onStart(Activity activity) {
        if (!isStarted) {
            isStarted = true;
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).start(activity);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        return "5.1.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11352);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
}
