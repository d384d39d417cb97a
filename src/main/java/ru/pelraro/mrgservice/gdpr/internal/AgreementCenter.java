/*
 * Lazily created singleton that reads the agreed agreement version from shared preferences named
 * "mrgsgdpr". It compares that version with the current one from VersionHandler, to tell whether
 * the user must accept again.
 */
package ru.pelraro.mrgservice.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

public final class AgreementCenter {

    private static final String PREFS_NAME = "mrgsgdpr";

    private static final String KEY_VERSION = "version";
    /**
     * Used when no version was ever stored, so a fresh install counts as having agreed to nothing.
     */
    private static final int DEFAULT_AGREED_VERSION = -1;

    private static volatile AgreementCenter instance;

    private final Context context;
    private final VersionHandler versionHandler;

    private AgreementCenter(Context context) {
        this.context = context;
        this.versionHandler = new VersionHandler(context);
    }

    /**
     * Double-checked locking: the volatile field plus the second check inside the lock stop two
     * threads from building separate instances. The local copy avoids a second volatile read on
     * the fast path.
     */
    public static AgreementCenter getInstance() {
        AgreementCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (AgreementCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AgreementCenter(MRGService.getAppContext());
                }
            }
        }
        return localInstance;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, PREFS_NAME);
    }

    /**
     * Returns -1 when nothing has been stored under "version".
     */
    public int getAgreedVersion() {
        return getPrefs().getInt(KEY_VERSION, DEFAULT_AGREED_VERSION);
    }

    /**
     * True when the current version is above the stored one. For example, stored -1 with a current
     * version of 1 gives true.
     */
    public boolean hasNewAgreementVersion() {
        int agreedVersion = getAgreedVersion();
        return versionHandler.getAgreementVersion() > agreedVersion;
    }

    public boolean isAgreementAcceptedAtLeastOnce() {
        // Minimal agreement version
        return getAgreedVersion() >= VersionHandler.DEFAULT_VERSION;
    }
}
