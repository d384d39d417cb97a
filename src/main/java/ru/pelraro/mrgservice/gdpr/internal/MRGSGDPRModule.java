/*
 * Connects the consent component to the app lifecycle. init builds a VersionHandler and resends
 * pending consent events. The first app start resends them once more, and every start triggers the
 * CCPA country fetch. Each app stop clears the first-start flag, and remote config updates go to
 * the VersionHandler.
 */
package ru.pelraro.mrgservice.gdpr.internal;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.ccpa.internal.MRGSCCPAImpl;
import ru.pelraro.mrgservice.gdpr.MRGSGDPR;
import ru.pelraro.mrgservice.internal.MRGSLifecycleModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;

final class MRGSGDPRModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Limits the resend in onAppStart to the first start seen by this module instance.
     */
    private boolean isGDPREventSent = false;

    private VersionHandler versionHandler;

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceConfig, MRGSExternalSDKParams sdkConfig) {
        versionHandler = new VersionHandler(MRGService.getAppContext());

        ((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsentEvents();

        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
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

    @Override
    public void onAppStart(Activity newActivity) {
        if (!isGDPREventSent) {
            isGDPREventSent = true;

            ((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsentEvents();
        }
        ((MRGSCCPAImpl) MRGSCCPA.getInstance(newActivity)).fetchCountryIfNeeded();
    }

    @Override
    public void onAppStop(Activity newActivity) {
        // Clearing the flag makes isFirstStart true only in the session where the agreement was
        // first saved.
        MRGSLog.vp("GDPRVersionHandler reset first run");

        ((MRGSGDPRImpl) MRGSGDPR.getInstance()).setFirstStart(false);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        // Local copy so the null check and the call use the same reference; updates that arrive
        // before init are dropped.
        VersionHandler versionHandler = this.versionHandler;
        if (versionHandler != null) {
            versionHandler.onConfigUpdated(config);
        }
    }
}
