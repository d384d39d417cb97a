// Stand-in for Firebase Analytics (com.google.firebase.analytics): keeps its user properties.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public String getUserProperty(String name) {
        return userProperties.get(name);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public static class UserProperty {
        public static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_ad_personalization_signals";
    }
}
