/*
 * Holds the current remote config and keeps memory, disk and listeners in step. updateConfig asks
 * the service API for a config, and uploadFinished handles the server reply. It validates the
 * reply, parses the response object into an MRGSConfig and passes it to setConfig, which stores
 * it, writes it through RemoteConfigStorage and notifies listeners under one lock. getLatestConfig
 * falls back to the stored copy while no config is in memory.
 */
package ru.pelraro.mrgservice.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.TransferManager;
import ru.pelraro.mrgservice.utils.MRGSJson;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Null until a reply is parsed or getLatestConfig loads one from storage; volatile so readers
     * outside the lock see the latest assignment.
     */
    @Nullable
    private volatile MRGSConfig config = null;
    @NonNull
    private final RemoteConfigStorage storage = new RemoteConfigStorage();

    /**
     * Copy-on-write, so listeners can be added or removed while another thread is notifying.
     */
    @NonNull
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();

    RemoteConfigImpl() {}

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    @Nullable
    public MRGSConfig getConfig() {
        return config;
    }

    @Override
    @Nullable
    public MRGSConfig getLatestConfig() {
        //double-checked locking
        MRGSConfig config = this.config;
        // On a miss, storage is read once under the lock and the result is cached; if nothing is
        // stored, null is returned and the next call reads storage again.
        if (config == null) {
            synchronized (this) {
                config = this.config;
                if (config == null) {
                    this.config = config = storage.read();
                }
            }
        }
        return config;
    }

    @Override
    public void addOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        // Null listeners are dropped despite the annotation, so notifyUpdate has no null entries
        // to skip.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void updateConfig() {
        TransferManager.serviceApi().config();
    }

    private void setConfig(@Nullable MRGSConfig config) {
        // Assignment, write and notification run under the same lock getLatestConfig uses, so a
        // storage read cannot slip in between them; listeners run on the calling thread while the
        // lock is held.
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig() {
        MRGSConfig config = this.config;
        if (config != null) {
            storage.write(config);
        }
    }

    private void notifyUpdate() {
        MRGSConfig config = this.config;
        if (config != null) {
            // Works on a snapshot, so a listener that adds or removes listeners during its
            // callback does not change the current round.
            List<OnUpdateConfigListener> listeners = new ArrayList<>(this.listeners);
            for (OnUpdateConfigListener listener : listeners) {
                listener.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String responseString, MRGSMap request) {
        MRGSMap dict = MRGSJson.mapWithString(responseString);
        // Unparseable text and replies without an action key return quietly, while a missing or
        // empty response goes through uploadFailed.
        if (dict == null) {
            return;
        }
        Object action = dict.valueForKey("action");
        if (action == null) {
            return;
        }
        if (!dict.containsKey("response")) {
            String message = "response is null";
            uploadFailed(null, message, request);
            return;
        }
        MRGSMap response = dict.get("response");
        if (response == null || response.isEmpty()) {
            String message = "response is null";
            uploadFailed(null, message, request);
            return;
        }
        try {
            // The response map is turned back into JSON text so that org.json can build the object
            // MRGSConfig reads.
            JSONObject json = new JSONObject(response.asJsonString());
            MRGSConfig config = MRGSConfig.from(json);
            setConfig(config);
            String message = TAG + " update config, successful: " + config.getOriginalJson();
            MRGSLog.vp(message);
        } catch (JSONException exception) {
            uploadFailed(null, exception.getMessage(), request);
        }
    }

    @Override
    public void uploadFailed(MRGSMap result, String errorInfo, MRGSMap request) {
        MRGSLog.vp(TAG + " update config, failed: " + errorInfo);
    }
}
