package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.app.Application;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;

/**
 * Starts MyTracker when it is enabled in the external SDK settings; otherwise MRGSMyTracker stays disabled.
 */
final class MyTrackerModule extends MRGSLifecycleModule {

    @Override
    public boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalSDKParams) {
        MRGSExternalSDKParams.MyTrackerParams trackerParams = externalSDKParams != null ? externalSDKParams.myTrackerParams : null;
        if (trackerParams == null) {
            return true;
        }
        MRGSIntegrationCheck.getInstance().myTrackerEnabled();
        if (trackerParams.isForwardMetricsEnabled()) {
            MRGSIntegrationCheck.getInstance().myTrackerMetricsForwardingEnabled();
        }
        MyTrackerImpl tracker = new MyTrackerImpl(trackerParams);
        tracker.start((Application) MRGService.getAppContext());
        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).setBase(tracker);
        return true;
    }

    @Override
    public void onStart(Activity activity) {
        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).onStart(activity);
    }

    @Override
    public String getName() {
        return MRGSModules.MYTRACKER.moduleName;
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
