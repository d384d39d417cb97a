package ru.pelraro.mrgservice.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

/**
 * Follows the application's activities and hands their start and stop on to the listener.
 */
public final class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleWatcher INSTANCE = new LifecycleWatcher();

    private final Set<Activity> started = new HashSet<>();
    private OnLifecycleListener listener;
    private Application application;

    public static LifecycleWatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void setOnLifecycleListener(OnLifecycleListener listener) {
        this.listener = listener;
        Context context = MRGService.getAppContext();
        if (context != application) {
            if (context instanceof Application) {
                application = (Application) context;
                application.registerActivityLifecycleCallbacks(this);
            } else {
                MRGSLog.error("LifecycleWatcher couldn't register: no application context");
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
        if (listener != null) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // an activity started before the watcher was registered is not counted
        if (started.remove(activity) && listener != null) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public interface OnLifecycleListener {
        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);
    }
}
