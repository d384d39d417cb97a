package ru.pelraro.mrgservice.internal;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;

/**
 * Creates the modules present in the build and hands the lifecycle and config updates on to them.
 */
final class MRGSModulesManager {
    private final List<MRGSModule> modules = new ArrayList<>();

    void initModules(MRGServiceImpl service, MRGServiceParams params, MRGSExternalSDKParams externalSDKParams) {
        for (MRGSModules description : MRGSModules.values()) {
            if (!MRGSReflection.isClassExists(description.className)) {
                MRGSLog.vp("MRGSModulesManager module is absent: " + description.moduleName);
                continue;
            }
            try {
                MRGSModule module = (MRGSModule) MRGSReflection.createDeclaredInstance(description.className).getOriginalInstance();
                if (module != null && module.init(service, params, externalSDKParams)) {
                    modules.add(module);
                    MRGSLog.d("MRGSModulesManager module initialized: " + module.getName() + " " + module.getVersionString());
                } else {
                    reportProblem(description.moduleName, "initialization failed");
                }
            } catch (Throwable throwable) {
                MRGSLog.error("MRGSModulesManager couldn't init " + description.moduleName, throwable);
                reportProblem(description.moduleName, String.valueOf(throwable));
            }
        }
    }

    private void reportProblem(String moduleName, String problem) {
        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
        MRGSIntegrationCheck.getInstance().addProblems(moduleName, problem);
    }

    void onStart(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onStart(activity);
        }
    }

    void onStop(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onStop(activity);
        }
    }

    void onAppStart(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAppStart(activity);
        }
    }

    void onAppStop(Activity activity) {
        for (MRGSLifecycleModule module : lifecycleModules()) {
            module.onAppStop(activity);
        }
    }

    void onConfigUpdated(MRGSConfig config) {
        for (MRGSModule module : modules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
        }
    }

    private List<MRGSLifecycleModule> lifecycleModules() {
        List<MRGSLifecycleModule> result = new ArrayList<>();
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                result.add((MRGSLifecycleModule) module);
            }
        }
        return result;
    }
}
