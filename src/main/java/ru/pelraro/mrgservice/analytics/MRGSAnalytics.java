/*
 * Gives callers one shared analytics object whose getInstance always creates an AnalyticsImpl,
 * through which they reach AppsFlyer operations and generic event sending.
 */
package ru.pelraro.mrgservice.analytics;

import java.util.Map;

import ru.pelraro.mrgservice.analytics.internal.AnalyticsImpl;

public abstract class MRGSAnalytics {
    protected static final String TAG = MRGSAnalytics.class.getSimpleName();

    private static volatile MRGSAnalytics instance;

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from each creating an
     * AnalyticsImpl.
     */
    public static MRGSAnalytics getInstance() {
        MRGSAnalytics localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSAnalytics.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new AnalyticsImpl();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public abstract MRGSAppsFlyer getAppsFlyer();

    public abstract void sendEvent(String eventName, Map<String, Object> params);
}
