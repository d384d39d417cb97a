// Stand-in for the Unity Ads SDK's meta data (com.unity3d.ads.metadata): values set become the SDK's on commit().
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    private static final Map<String, Object> committed = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        committed.putAll(values);
    }

    /** A value the SDK holds after a commit, or null. */
    public static Object getCommitted(String key) {
        return committed.get(key);
    }
}
