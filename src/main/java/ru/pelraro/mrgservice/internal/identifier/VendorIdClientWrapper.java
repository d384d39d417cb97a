/*
 * Keeps one process-wide wrapper that forwards IdClient calls to a delegate chosen by platform.
 * init picks the delegate through createInstance and then starts a background fetch, so that getId
 * and hasId can later answer from the delegate's cached info. ANDROID gets the Google client,
 * HUAWEI the Huawei client, and any other platform a NoneIdClient. Until init runs, getId returns
 * null and hasId returns false, but getInfo would dereference a null delegate, so init has to come
 * first.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.vendor.GoogleVendorIdClient;
import ru.pelraro.mrgservice.internal.identifier.vendor.HuaweiVendorIdClient;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

/**
 * Wrapper for IdClient.
 * Picks the vendor IdClient for the platform on init() and delegates to it.
 */


public class VendorIdClientWrapper implements IdClient {
    private static final String TAG = VendorIdClientWrapper.class.getSimpleName();

    /**
     * Created lazily by getClient with double-checked locking; volatile so other threads see the
     * fully built object.
     */
    private static volatile VendorIdClientWrapper instance;

    /**
     * Null until init runs; volatile so the background update and callers on other threads see the
     * assigned delegate.
     */
    private volatile IdClient vendorIdClient;

    VendorIdClientWrapper() {}

    /**
     * Package-private, so a delegate can be set directly without going through init or the
     * platform choice.
     */
    VendorIdClientWrapper(IdClient vendorIdClient) {
        this.vendorIdClient = vendorIdClient;
    }

    public static IdClient getClient() {
        VendorIdClientWrapper in = instance;
        if (in == null) {
            synchronized (VendorIdClientWrapper.class) {
                in = instance;
                if (in == null) {
                    instance = in = new VendorIdClientWrapper();
                }
            }
        }
        return in;
    }

    public static boolean isInitialized() {
        // The cast holds because getClient only ever creates this class; this returns true after
        // init even when the delegate is a NoneIdClient.
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        final VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        // A repeated init replaces the delegate. It must be assigned before update so the
        // background getInfo reaches the new delegate.
        wrapper.vendorIdClient = createInstance(platform);
        wrapper.update();
    }

    @NonNull
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        } else {
            return new NoneIdClient();
        }
    }

    @Override
    public String getId() {
        return vendorIdClient != null
            ? vendorIdClient.getId()
            : null;
    }

    @WorkerThread
    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Override
    public Info getInfo(Context context)
        throws Exception, NoClassDefFoundError {
        // No null check, so a call before init fails with NullPointerException; exceptions from
        // the delegate pass straight to the caller.
        return vendorIdClient.getInfo(context);
    }

    // Fetches the id in the background so later calls can answer from the cached info
    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    // The returned Info is discarded; the call only matters because the delegate
                    // caches it. Every failure, including NoClassDefFoundError, is caught as
                    // Throwable and only logged.
                    VendorIdClientWrapper.this.getInfo(context);
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
