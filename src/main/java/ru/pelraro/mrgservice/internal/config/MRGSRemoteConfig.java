/*
 * Public entry point for the remote configuration: a lazily created, process-wide RemoteConfigImpl
 * singleton that exposes the current config, a fallback read from storage, update listeners and a
 * server refresh request.
 */
package ru.pelraro.mrgservice.internal.config;

import androidx.annotation.NonNull;

public abstract class MRGSRemoteConfig {
    public static final String TAG = MRGSRemoteConfig.class.getSimpleName();
    public static final String ACTION = "config";

    private static volatile MRGSRemoteConfig instance;

    public static MRGSRemoteConfig getInstance() {
        // Double-checked locking on the volatile field: the fast path does one volatile read, and
        // the second check inside the lock stops two threads from each creating an instance.
        MRGSRemoteConfig result = instance;
        if (result == null) {
            synchronized (MRGSRemoteConfig.class) {
                result = instance;
                if (result == null) {
                    instance = result = new RemoteConfigImpl();
                }
            }
        }
        return result;
    }

    /**
     * @return true if a configuration is currently loaded. Otherwise returns false.
     */
    public abstract boolean hasConfig();

    public abstract MRGSConfig getConfig();

    public abstract MRGSConfig getLatestConfig();

    public abstract void addOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    public abstract void updateConfig();

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }
}
