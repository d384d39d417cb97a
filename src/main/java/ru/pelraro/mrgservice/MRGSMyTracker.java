package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerWrapper;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * MyTracker, the attribution and analytics SDK, as MRGService drives it.
 */
public abstract class MRGSMyTracker {
    private static volatile MRGSMyTracker instance;

    protected MRGSMyTracker() {
    }

    public static MRGSMyTracker getInstance() {
        MRGSMyTracker result = instance;
        if (result == null) {
            synchronized (MRGSMyTracker.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MyTrackerWrapper();
                }
            }
        }
        return result;
    }

    public abstract void setMyTrackerListener(MRGSMyTrackerListener listener);

    public abstract void setAttributionListener(MRGSMyTrackerAttributionListener listener);

    public abstract void getInstanceId(Context context, Consumer<String> consumer);

    public abstract void setBufferingPeriod(int seconds);

    public abstract void setForcingPeriod(int seconds);

    public abstract void flush();

    public abstract void trackEvent(String name, Map<String, String> attributes);

    public abstract void trackLaunchManually(Activity activity);

    public abstract void setLaunchTimeout(int seconds);

    public abstract void trackRegistrationEvent();

    public abstract void trackRegistrationEvent(Map<String, String> attributes);

    public abstract void trackLoginEvent();

    public abstract void trackLoginEvent(Map<String, String> attributes);

    public abstract void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature);

    public interface MRGSMyTrackerListener {
        void onInitCompleted();
    }

    public interface MRGSMyTrackerAttributionListener {
        void onReceiveAttribution(String deeplink);
    }
}
