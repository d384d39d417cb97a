/*
 * Fetches the Huawei advertising id and limit-ad-tracking flag through HMS and caches them in an
 * immutable HuaweiInfo for the life of the process. getClient returns one shared instance. The
 * first successful getInfo performs the blocking fetch and later calls return the cached object.
 * getId and hasId only read the cache, so they give null or false until getInfo has run on a
 * worker thread.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * Responsible for Huawei advertisingId retrieval.
 */

public final class HuaweiAdvertisingIdClient implements IdClient {

    /**
     * Double-checked locking in getClient depends on this being volatile, so the fully built
     * instance is visible.
     */
    private static volatile IdClient instance;
    /**
     * Null until a fetch succeeds; a thrown exception leaves it null, so the next getInfo retries
     * the fetch.
     */
    private volatile Info info = null;

    HuaweiAdvertisingIdClient() {}

    /**
     * Use this method for lazy init only.
     */
    public static IdClient getClient() {
        IdClient in = instance;
        if (in == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                in = instance;
                if (in == null) {
                    instance = in = new HuaweiAdvertisingIdClient();
                }
            }
        }
        return in;
    }

    @Override
    public String getId() {
        return info != null
            ? info.getId()
            : null;
    }

    @WorkerThread
    @Override
    public boolean hasId() {
        // An info holding a null id is treated the same as no info.
        return info != null && info.getId() != null;
    }


    /**
     * @throws Exception other exception caught while ID fetch
     */
    @WorkerThread
    @NonNull
    @Override
    public Info getInfo(Context context)
        throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        Info in = info;
        if (in == null) {
            // The lock and the second read make sure concurrent first callers trigger only one
            // fetch.
            synchronized (this) {
                in = info;
                if (in == null) {
                    // Assigned only after getAdvertisingIdInfo returns; any exception from it
                    // propagates without caching anything.
                    info = in = new HuaweiInfo(
                        AdvertisingIdClient.getAdvertisingIdInfo(context));
                }
            }
        }
        return in;
    }


    /**
     * Holds copies of the id and flag taken once when it is constructed.
     */
    private static final class HuaweiInfo implements Info {
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(AdvertisingIdClient.Info huaweiInfo) {
            advertisingId = huaweiInfo.getId();
            isLimitAdTrackingEnabled = huaweiInfo.isLimitAdTrackingEnabled();
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                "advertisingId='" + advertisingId + '\'' +
                ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                '}';
        }
    }
}
