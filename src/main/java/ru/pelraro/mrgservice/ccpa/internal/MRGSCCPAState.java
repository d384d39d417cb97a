/*
 * Stores the CCPA module's state in a SharedPreferences file named "mrgsccpa". It keeps three
 * values: whether the user is under CCPA, the opt-out preference, and whether external SDK sharing
 * was disabled. Every accessor fetches the preferences again through MRGSSharedPreferences. Writes
 * use apply(), which updates the in-memory values at once and saves to disk in the background.
 */
package ru.pelraro.mrgservice.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

/**
 * State of MRGSCCPA module
 */
final class MRGSCCPAState {

    private static final String PREF_NAME = "mrgsccpa";

    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final boolean UNDER_CCPA_DEFAULT = false;

    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    /**
     * 0 is also the value correctPreference stores for any input outside the accepted range.
     */
    private static final int CCPA_USER_PREFERENCE_DEFAULT = 0;

    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";
    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;

    private final Context context;

    MRGSCCPAState(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, PREF_NAME);
    }

    boolean isUnderCCPA() {
        return getPrefs().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    void setUnderCCPA(boolean value) {
        getPrefs().edit().putBoolean(UNDER_CCPA_KEY, value).apply();
    }

    int getCCPAPreference() {
        return getPrefs().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    void setCCPAPreference(int newPreference) {
        // The value is clamped before saving, so a read never returns anything but 0 or 1.
        getPrefs().edit().putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(newPreference)).apply();
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    void setDisabledExternalSDKs(boolean isDisabled) {
        getPrefs().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, isDisabled).apply();
    }

    void clear() {
        // Removes every key in this file, so afterwards the getters return their defaults: false,
        // 0 and false.
        getPrefs().edit().clear().apply();
    }

    private int correctPreference(int value) {
        // Only 0 and 1 are kept as given. For example, 5 or -1 is stored as 0, which counts as
        // sharing allowed.
        if (value < 0 || value > 1) {
            return CCPA_USER_PREFERENCE_DEFAULT;
        }
        return value;
    }

}
