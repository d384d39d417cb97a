package ru.pelraro.mrgservice.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

/**
 * Keeps the current agreement version and date given by the remote config.
 */
public final class VersionHandler {
    private static final String PREFS_NAME = "mrgsgdpr.version";
    private static final String KEY_VERSION = "agreement_version";
    private static final String KEY_TIME = "agreement_time";
    // Minimal agreement version and date
    static final int DEFAULT_VERSION = 1591736400;

    private final Context context;

    public VersionHandler(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        // made before MRGService knew the app's context
        return MRGSSharedPreferences.newInstance(context != null ? context : MRGService.getAppContext(), PREFS_NAME);
    }

    public int getAgreementVersion() {
        return getPrefs().getInt(KEY_VERSION, DEFAULT_VERSION);
    }

    public int getGDPRTime() {
        return getPrefs().getInt(KEY_TIME, DEFAULT_VERSION);
    }

    public void onConfigUpdated(MRGSConfig config) {
        MRGSLog.vp("GDPRVersionHandler version: " + config.getGdprVersion() + " time: " + config.getGdprDate());
        getPrefs().edit()
                .putInt(KEY_VERSION, config.getGdprVersion())
                .putInt(KEY_TIME, config.getGdprDate())
                .apply();
    }
}
