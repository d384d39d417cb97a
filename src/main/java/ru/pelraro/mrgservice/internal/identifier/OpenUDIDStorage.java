/*
 * Keeps the resolved id in a named SharedPreferences file. A read falls back to a legacy key and,
 * if that key holds a value, copies it under the current key so later reads find it directly.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

final class OpenUDIDStorage {
    private static final String PREF_NAME = "open_udid_cache";

    private static final String KEY_OPEN_UDID = "openUdid";
    private static final String KEY_PRIMARY_GOOGLE_ACCOUNT = "";

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(PREF_NAME);
    }

    @Nullable
    String getOpenUDID() {
        SharedPreferences prefs = getPrefs();
        String udid = prefs.getString(KEY_OPEN_UDID, null);

        if (udid == null) { // udid not under the current key, try migrate from the legacy key
            udid = migrateOpenUDID(prefs);
        }
        return udid;
    }

    private String migrateOpenUDID(SharedPreferences prefs) {
        String udid = prefs.getString(KEY_PRIMARY_GOOGLE_ACCOUNT, null);
        if (udid != null) {
            // The legacy entry is left in place; only a copy is added under the current key.
            setOpenUDID(udid); // migrate udid
        }
        return udid;
    }

    /**
     * Overwrites any earlier id; apply saves in the background and reports no failure to the
     * caller.
     */
    void setOpenUDID(@NonNull String udid) {
        getPrefs().edit()
                .putString(KEY_OPEN_UDID, udid)
                .apply();
    }
}
