// Stand-in for Firebase Analytics (com.google.firebase.analytics): keeps its user properties and the collection flag.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private volatile boolean analyticsCollectionEnabled = true;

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
        analyticsCollectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return analyticsCollectionEnabled;
    }

    public static class UserProperty {
        public static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_ad_personalization_signals";
    }
}
