package ru.pelraro.mrgservice.internal;

import android.app.Activity;

/**
 * A module that follows the activities and the application.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onAppStart(Activity activity) {
    }

    public void onAppStop(Activity activity) {
    }
}
