package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.MRGSApplicationImpl;

/**
 * Information about the application.
 */
public abstract class MRGSApplication {
    private static volatile MRGSApplication instance;

    protected MRGSApplication() {
    }

    public static MRGSApplication getInstance() {
        MRGSApplication result = instance;
        if (result == null) {
            synchronized (MRGSApplication.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSApplicationImpl();
                }
            }
        }
        return result;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();

    public abstract String getApplicationBundleName();
}
