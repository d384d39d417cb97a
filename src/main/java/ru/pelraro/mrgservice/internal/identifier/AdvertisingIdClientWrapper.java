/*
 * Process-wide singleton that forwards IdClient calls to an advertising id client chosen from the
 * platform. init picks the delegate and starts a background getInfo call. Before init, getId
 * returns null, hasId returns false, and getInfo has no delegate to call. OpenUDID checks
 * isInitialized before it asks this wrapper for an id.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public final class AdvertisingIdClientWrapper implements IdClient {
    private static final String TAG = AdvertisingIdClientWrapper.class.getSimpleName();
    /**
     * The chosen delegate; null until init, and replaced on each init call.
     */
    private IdClient advertisingIdClient;
    private static AdvertisingIdClientWrapper instance;

    @VisibleForTesting
    AdvertisingIdClientWrapper() {}

    @VisibleForTesting
    AdvertisingIdClientWrapper( IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    public static IdClient getClient() {
        // Lazily creates the single wrapper; the casts in isInitialized and init rely on this
        // returning an AdvertisingIdClientWrapper.
        AdvertisingIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized(AdvertisingIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return localInstance;
    }

    public static boolean isInitialized() {
        // True once init has assigned any delegate, including the NoneIdClient used for
        // FACEBOOK_CLOUD.
        return ((AdvertisingIdClientWrapper) getClient()).advertisingIdClient != null;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        AdvertisingIdClientWrapper instance = (AdvertisingIdClientWrapper) getClient();
        // update calls getInfo on the delegate, so the delegate is assigned before update runs.
        instance.advertisingIdClient = createInstance(platform);
        instance.update();
    }

    private static IdClient createInstance(MRGSPlatform platform) {
        // HUAWEI and FACEBOOK_CLOUD get their own clients; every other platform, including null,
        // falls through to GoogleAdvertisingIdClient.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    @Override
    public String getId() {
        // Read once into a local, so a concurrent init cannot swap the delegate between the null
        // check and the call.
        IdClient advertisingIdClient = this.advertisingIdClient;
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        IdClient advertisingIdClient = this.advertisingIdClient;
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return this.advertisingIdClient.getInfo(context);
    }

    private void update() {
        // Runs getInfo off the calling thread and discards the result; any Throwable, including
        // missing classes, is only logged.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    AdvertisingIdClientWrapper.this.getInfo(context);
                } catch (Throwable tr) {
                    String message = AdvertisingIdClientWrapper.TAG +
                            "couldn't update, cause: " + tr.getMessage();
                    MRGSLog.vp(message);
                }
            }
        });
    }
}
