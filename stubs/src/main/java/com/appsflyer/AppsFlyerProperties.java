// Stand-in for AppsFlyer's settings store (com.appsflyer.AppsFlyerProperties): it keeps the values set by key.
package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppsFlyerProperties {
    private static AppsFlyerProperties instance;

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static synchronized AppsFlyerProperties getInstance() {
        if (instance == null) {
            instance = new AppsFlyerProperties();
        }
        return instance;
    }

    public void set(String key, boolean value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        values.put(key, value);
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
