package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Entry point of MRGService: initialisation and the state of the service.
 */
public abstract class MRGService {

    static volatile MRGService instance;

    protected MRGService() {
    }

    public static MRGService getInstance() {
        MRGService result = instance;
        if (result == null) {
            synchronized (MRGService.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGServiceImpl();
                }
            }
        }
        return result;
    }

    public static Context getAppContext() {
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    /**
     * Initialize MRGService, taking the options from the assets/MRGService.xml file.
     */
    public static void service(Context context, String appId, String secret, MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, appId, secret, delegate);
    }

    /**
     * Initialize MRGService from params.
     */
    public static void service(Context context, MRGServiceParams serviceParams, MRGSExternalSDKParams extParams, MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, serviceParams, extParams, delegate);
    }

    /**
     * Initialize MRGService from the assets/MRGService.xml file, overridden by non-empty bundles.
     */
    @Deprecated
    public static void service(Context context, MRGSServerData.MRGSServerDataDelegate delegate, String appId, String secret, Bundle options, Bundle extOptions) {
        MRGServiceImpl.service(context, delegate, appId, secret, options, extOptions);
    }

    /**
     * Forward your Activity's onActivityResult to MRGService.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ((MRGServiceImpl) getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    public abstract int getServerTime();

    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();

    public abstract void checkIntegration();

    public abstract void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback);
}
