package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

/**
 * A module of MRGService, created and started by {@link MRGSModulesManager}.
 */
public interface MRGSModule {
    boolean init(MRGService service, MRGServiceParams params, MRGSExternalSDKParams externalSDKParams);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();
}
