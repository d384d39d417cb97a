/*
 * Fetches the Google advertising id and limit-ad-tracking flag through Play services and caches
 * them in an immutable GoogleInfo for the life of the process. getClient hands out one shared
 * instance. getInfo does the blocking fetch on its first successful call and returns the cached
 * object after that, while getId and hasId only read the cache and never start a fetch. A worker
 * thread must therefore call getInfo before getId can return anything but null.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

/**
 * Responsible for Google advertisingId retrieval.
 */

public final class GoogleAdvertisingIdClient implements IdClient {

    /**
     * Read and set with double-checked locking in getClient; volatile makes the published instance
     * visible to other threads.
     */
    private static volatile IdClient instance;
    /**
     * Stays null until a fetch succeeds; a failed fetch leaves it null, so the next getInfo tries
     * again.
     */
    private volatile Info info = null;

    GoogleAdvertisingIdClient() {}

    /**
     * Use this method for lazy init only.
     */
    public static IdClient getClient() {
        IdClient in = instance;
        if (in == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                in = instance;
                if (in == null) {
                    instance = in = new GoogleAdvertisingIdClient();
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
        // A cached info whose id is null still counts as having no id.
        return info != null && info.getId() != null;
    }


    /**
     * @throws GooglePlayServicesNotAvailableException Result of
     * GoogleApiAvailability.isGooglePlayServicesAvailable() - when services
     * aren't available for some reason.
     * @throws NoClassDefFoundError when this version of the library is
     * compiled without support for AdvertisingIdClient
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
            // Locking on this instance lets only one of several concurrent first callers fetch;
            // the second read inside the lock picks up a value stored by the thread that got there
            // first.
            synchronized (this) {
                in = info;
                if (in == null) {
                    // If getAdvertisingIdInfo throws, info is never assigned and the exception
                    // reaches the caller unchanged.
                    info = in = new GoogleInfo(
                        AdvertisingIdClient.getAdvertisingIdInfo(context));
                }
            }
        }
        return in;
    }


    /**
     * Copies the id and flag once in its constructor, so later reads don't go back to the Play
     * services object.
     */
    private static final class GoogleInfo implements Info {
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(AdvertisingIdClient.Info googleInfo) {
            advertisingId = googleInfo.getId();
            isLimitAdTrackingEnabled = googleInfo.isLimitAdTrackingEnabled();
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
            return "GoogleAdvertising.Info{" +
                "advertisingId='" + advertisingId + '\'' +
                ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                '}';
        }
    }
}
