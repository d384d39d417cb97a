package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import ru.pelraro.mrgservice.ccpa.internal.MRGSCCPAImpl;

/**
 * CCPA: the user's choice on sharing personal data with ad and analytics SDKs.
 */
public abstract class MRGSCCPA {
    private static volatile MRGSCCPA instance;

    public static MRGSCCPA getInstance(Activity activity) {
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSCCPAImpl(activity);
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public static MRGSCCPA getInstance() {
        return instance;
    }

    public abstract boolean isUnderCCPA();

    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(int preference);
}
