// Stand-in for Google Play services' advertising-id client (play-services-ads-identifier).
// The device's advertising id is a random UUID kept in the app's preferences; setAdvertisingId replaces it.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String PREFS = "gms_advertising_id";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, prefs.getBoolean("limit", false));
    }

    /** Sets the device's advertising id and its limit-ad-tracking flag. */
    public static void setAdvertisingId(Context context, String id, boolean limitAdTracking) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("id", id).putBoolean("limit", limitAdTracking).commit();
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
