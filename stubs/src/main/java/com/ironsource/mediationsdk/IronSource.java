// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk): only its meta data, which it keeps.
package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();

    private IronSource() {
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static String getMetaData(String key) {
        return metaData.get(key);
    }
}
