package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * MyTracker while it is disabled: calls are logged and dropped.
 */
final class MyTrackerFake extends MRGSMyTracker {

    private static void disabled(String method) {
        MRGSLog.vp("MRGSMyTracker is disabled, " + method + " skipped");
    }

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        disabled("setMyTrackerListener");
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        disabled("setAttributionListener");
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> consumer) {
        disabled("getInstanceId");
        consumer.accept(null);
    }

    @Override
    public void setBufferingPeriod(int seconds) {
        disabled("setBufferingPeriod");
    }

    @Override
    public void setForcingPeriod(int seconds) {
        disabled("setForcingPeriod");
    }

    @Override
    public void flush() {
        disabled("flush");
    }

    @Override
    public void trackEvent(String name, Map<String, String> attributes) {
        disabled("trackEvent");
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        disabled("trackLaunchManually");
    }

    @Override
    public void setLaunchTimeout(int seconds) {
        disabled("setLaunchTimeout");
    }

    @Override
    public void trackRegistrationEvent() {
        disabled("trackRegistrationEvent");
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> attributes) {
        disabled("trackRegistrationEvent");
    }

    @Override
    public void trackLoginEvent() {
        disabled("trackLoginEvent");
    }

    @Override
    public void trackLoginEvent(Map<String, String> attributes) {
        disabled("trackLoginEvent");
    }

    @Override
    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        disabled("trackPurchaseEvent");
    }
}
