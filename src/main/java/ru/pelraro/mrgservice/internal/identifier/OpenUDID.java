/*
 * Resolves one device identifier per process and hands it to a Consumer. Once resolved, the id is
 * returned directly. Otherwise a single-thread executor tries four sources in order: the stored
 * id, the advertising id client, the vendor id client, and a generated device id. It skips empty
 * and placeholder values and caches the first usable id in memory. Ids from the clients are also
 * saved to OpenUDIDStorage, while a generated id persists through user defaults. The result goes
 * to the UI thread if the request came from the main thread, and otherwise to the executor thread.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSPlatform;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class OpenUDID {
    private static final String TAG = OpenUDID.class.getSimpleName();

    private static final String FACEBOOK_ID_KEY = "fbid";
    /**
     * Retries after the first attempt, so one client is asked at most four times.
     */
    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    private static OpenUDID instance = null;

    /**
     * One thread runs the lookups one at a time, so queued requests find openUDID already set by
     * an earlier task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OpenUDIDStorage storage;
    private MRGSPlatform platform;
    /**
     * Volatile so the fast path in retrieveOpenUDID sees an id set on the executor thread.
     */
    private volatile String openUDID;

    private OpenUDID() {
        storage = new OpenUDIDStorage();
    }

    @VisibleForTesting
    OpenUDID(OpenUDIDStorage storage) {
        this.storage = storage;
    }

    public static OpenUDID getInstance() {
        OpenUDID existingInstance = instance;
        if (existingInstance == null) {
            synchronized (OpenUDID.class) {
                existingInstance = instance;
                if (existingInstance == null) {
                    instance = existingInstance = new OpenUDID();
                }
            }
        }
        return existingInstance;
    }

    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    @VisibleForTesting
    void setUDID(String udid) {
        this.openUDID = udid;
    }

    public void retrieveOpenUDID(
            @NonNull final Context context,
            @NonNull final Consumer<String> consumer
    ) {
        // Fast path: a cached id is delivered at once on the caller's thread and is not posted to
        // the UI thread.
        if (openUDID != null) {
            consumer.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, consumer);
        }
    }


    private void retrieveOpenUDIDInternal(
            @NonNull final Context context,
            @NonNull final Consumer<String> consumer
    ) {
        // Captured before submitting, because inside the task the current thread is the
        // executor's.
        final boolean isCallFromMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // An earlier task may have set the id while this one waited in the queue.
            if (openUDID != null) {
                delegateResult(consumer, openUDID, isCallFromMainThread);
                return;
            }

            // check storage
            String openUDIDFromStorage = storage.getOpenUDID();
            // A valid stored id is used without contacting any client.
            if (openUDIDFromStorage != null && !IdClient.INVALID_IDS.contains(openUDIDFromStorage)) {
                openUDID = openUDIDFromStorage;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, isCallFromMainThread);
                return;
            }

            // If either wrapper is not initialized, the consumer gets null and nothing is cached,
            // so a later call starts the lookup again.
            if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                delegateResult(consumer, null, isCallFromMainThread);
                return;
            }

            // try retrieve from advertising id client
            IdClient advertisingIdClient = AdvertisingIdClientWrapper.getClient();
            // Null, empty and placeholder results all fall through to the next source.
            String advertisingIdClientInfoId = tryRetrieveInfo(context, advertisingIdClient, 0);
            if (MRGSStringUtils.isNotEmpty(advertisingIdClientInfoId) && !IdClient.INVALID_IDS.contains(advertisingIdClientInfoId)) {
                // update storage
                openUDID = advertisingIdClientInfoId;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(consumer, openUDID, isCallFromMainThread);
                return;
            }

            // try retrieve from vendor id client
            IdClient vendorIdClient = VendorIdClientWrapper.getClient();
            String vendorIdClientInfoId = tryRetrieveInfo(context, vendorIdClient, 0);
            if (MRGSStringUtils.isNotEmpty(vendorIdClientInfoId) && !IdClient.INVALID_IDS.contains(vendorIdClientInfoId)) {
                // update storage
                openUDID = vendorIdClientInfoId;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(consumer, openUDID, isCallFromMainThread);
                return;
            }

            // fall back to a generated device id
            openUDID = generateDeviceId(context);
            // The generated id is not written to OpenUDIDStorage, so a new process queries the
            // clients again before reaching this step; generateDeviceId still returns the same
            // value through user defaults.
            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
            delegateResult(consumer, openUDID, isCallFromMainThread);
        });
    }

    @VisibleForTesting
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient idClient, int invocationCount) {
        String logTag = idClient.getClass().getSimpleName();
        // Only a TimeoutException is retried; other exceptions and missing classes are logged once
        // and give null.
        try {
            return idClient.getInfo(context).getId();
        } catch (TimeoutException timeoutException) {
            if (invocationCount < MAX_TRIES) {
                invocationCount++;
                // RETRY_DELAY is already in milliseconds
                long delay = RETRY_DELAY * invocationCount;

                // Waits grow with the retry count: 3000 ms before retry 1, 6000 ms before retry 2
                // and 9000 ms before retry 3, which is 18 s in all before the final attempt.
                MRGSThreadUtil.sleepSilently(delay);
                return tryRetrieveInfo(context, idClient, invocationCount);
            }
            MRGSLog.error(logTag + " Couldn't retrieve id, because of timeout", timeoutException);
            return null;
        } catch (Exception exception) {
            MRGSLog.error(logTag + " Couldn't retrieve id", exception);
        } catch (NoClassDefFoundError error) {
            MRGSLog.error(logTag + " didn't have dependencies", error);
        }
        return null;
    }

    private void delegateResult(Consumer<String> consumer, String id, boolean shouldCallFromMainThread) {
        if (shouldCallFromMainThread) {
            // Posts the callback so a caller on the main thread gets its result on the main
            // thread.
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(id));
        } else {
            consumer.accept(id);
        }
    }

    public String generateDeviceId(Context context) {
        // FACEBOOK_CLOUD uses a random UUID; other platforms start from the Android ID.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }

        return generateDeviceIdDefault(context);
    }

    public String generateDeviceIdDefault(Context context) {
        String key = "OpenUdid";
        // The first value produced is saved in user defaults under this key and returned by every
        // later call.
        String result = MRGS.getUserDefaults(key, null);
        if (result == null) {
            String androidId = getAndroidId(context);
            // One specific hard-coded value, or an id shorter than 15 characters, is replaced by a
            // random UUID; this covers the empty string getAndroidId returns when the setting is
            // missing.
            if (androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
                androidId = UUID.randomUUID().toString();
            }
            result = androidId;

            MRGS.setUserDefaults(key, result);
        }

        return result;
    }

    private String generateDeviceIdFacebookCloud() {
        // Same persistence rule as the default path, under its own user defaults key.
        String result = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (result == null) {
            result = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, result);
        }
        return result;
    }

    private String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // in case if we couldn't retrieve android id
        if (androidId == null) {
            // Substituted so the caller can run equals and length checks without a null check.
            androidId = "";
        }
        return androidId;
    }
}
