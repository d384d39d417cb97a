/*
 * Forwards every MRGSMyTracker call to a swappable delegate that starts as a MyTrackerFake and is
 * replaced through setBase. Three extra operations that the base type lacks (the forward-metrics
 * query, setting the user id and authorize tracking) act only when the delegate is a
 * MyTrackerImpl. With any other delegate they do nothing or return false. Campaign broadcasts are
 * handed by reflection to a receiver class looked up by name, and onStart records a launch through
 * the same delegate.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.internal.MRGSReflection;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class MyTrackerWrapper extends MRGSMyTracker {

    private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";

    /**
     * Initialised eagerly, so calls made before setBase land on the MyTrackerFake rather than on a
     * null reference.
     */
    private MRGSMyTracker base = new MyTrackerFake();

    /**
     * Builds a fresh receiver instance by class name on every call and invokes its onReceive; the
     * Class array selects the (Context, Intent) overload for the reflective lookup.
     */
    public static void onReceive(Context context, Intent intent) {
        MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS)
                .invokeMethod("onReceive",
                        new Class[]{Context.class, Intent.class},
                        context, intent);
    }

    /**
     * Replaces the delegate for all later calls; calls already made are not replayed on the new
     * delegate.
     */
    void setBase(MRGSMyTracker base) {
        this.base = base;
    }

    /**
     * The instanceof test runs first, so the cast is only reached for a MyTrackerImpl; any other
     * delegate yields false.
     */
    public boolean isForwardMetricsEnabled() {
        return base instanceof MyTrackerImpl && ((MyTrackerImpl) base).isForwardMetricsEnabled();
    }

    /**
     * While the delegate is not a MyTrackerImpl the id is dropped, not stored for later.
     */
    public void setUserId(String userId) {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).setUserId(userId);
        }
    }

    public void trackAuthorizeUser() {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).trackAuthorizeUser();
        }
    }

    @Override
    public void setMyTrackerListener(@Nullable MRGSMyTrackerListener listener) {
        base.setMyTrackerListener(listener);
    }

    @Override
    public void setAttributionListener(@Nullable MRGSMyTrackerAttributionListener listener) {
        base.setAttributionListener(listener);
    }

    @Override
    public void getInstanceId(@NonNull Context context, @NonNull Consumer<String> consumer) {
        base.getInstanceId(context, consumer);
    }

    @Override
    public void setBufferingPeriod(@IntRange(from = 0) int seconds) {
        base.setBufferingPeriod(seconds);
    }

    @Override
    public void setForcingPeriod(@IntRange(from = 0) int seconds) {
        base.setForcingPeriod(seconds);
    }

    @Override
    public void flush() {
        base.flush();
    }

    @Override
    public void trackEvent(@NonNull String name, @NonNull Map<String, String> attributes) {
        base.trackEvent(name, attributes);
    }

    @Override
    public void trackLaunchManually(@NonNull Activity activity) {
        base.trackLaunchManually(activity);
    }

    @Override
    public void setLaunchTimeout(@IntRange(from = 1) int seconds) {
        base.setLaunchTimeout(seconds);
    }

    @Override
    public void trackRegistrationEvent() {
        base.trackRegistrationEvent();
    }

    @Override
    public void trackRegistrationEvent(@NonNull Map<String, String> attributes) {
        base.trackRegistrationEvent(attributes);
    }

    @Override
    public void trackLoginEvent() {
        base.trackLoginEvent();
    }

    @Override
    public void trackLoginEvent(@NonNull Map<String, String> attributes) {
        base.trackLoginEvent(attributes);
    }

    @Override
    public void trackPurchaseEvent(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        base.trackPurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * Goes through trackLaunchManually, so the launch reaches whichever delegate is current at
     * that moment.
     */
    void onStart(Activity activity) {
        trackLaunchManually(activity);
    }

    public static String getCampaignReceiverClassName() {
        return CAMPAIGN_RECEIVER_CLASS;
    }
}
