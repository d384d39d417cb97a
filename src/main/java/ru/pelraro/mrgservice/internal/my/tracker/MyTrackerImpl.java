package ru.pelraro.mrgservice.internal.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.my.tracker.MyTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.config.MRGSConfig;
import ru.pelraro.mrgservice.internal.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * MRGSMyTracker on the MyTracker SDK.
 */
final class MyTrackerImpl extends MRGSMyTracker {
    private final MRGSExternalSDKParams.MyTrackerParams params;

    MyTrackerImpl(MRGSExternalSDKParams.MyTrackerParams params) {
        this.params = params;
    }

    void start(Application application) {
        MyTracker.setDebugMode(params.isDebuggable());
        MyTracker.getTrackerConfig().setTrackingLocationEnabled(params.isTrackingLocationEnabled());
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config != null && config.hasMyTrackerProxyHost()) {
            MyTracker.getTrackerConfig().setProxyHost(config.getMyTrackerProxyHost());
        }
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (userId != null) {
            setUserId(userId);
        }
        MyTracker.initTracker(params.getAppId(), application);
    }

    boolean isForwardMetricsEnabled() {
        return params.isForwardMetricsEnabled();
    }

    void setUserId(String userId) {
        MyTracker.getTrackerParams().setCustomUserId(userId);
    }

    void trackAuthorizeUser() {
        trackLoginEvent();
    }

    @Override
    public void setMyTrackerListener(final MRGSMyTrackerListener listener) {
        MyTracker.setInitListener(listener == null ? null : new MyTracker.InitListener() {
            @Override
            public void onInitCompleted() {
                listener.onInitCompleted();
            }
        });
    }

    @Override
    public void setAttributionListener(final MRGSMyTrackerAttributionListener listener) {
        MyTracker.setAttributionListener(listener == null ? null : new MyTracker.AttributionListener() {
            @Override
            public void onReceiveAttribution(String deeplink) {
                listener.onReceiveAttribution(deeplink);
            }
        });
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> consumer) {
        consumer.accept(MyTracker.getInstanceId(context));
    }

    @Override
    public void setBufferingPeriod(int seconds) {
        MyTracker.getTrackerConfig().setBufferingPeriod(seconds);
    }

    @Override
    public void setForcingPeriod(int seconds) {
        MyTracker.getTrackerConfig().setForcingPeriod(seconds);
    }

    @Override
    public void flush() {
        MyTracker.flush();
    }

    @Override
    public void trackEvent(String name, Map<String, String> attributes) {
        MyTracker.trackEvent(name, attributes);
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        MyTracker.trackLaunchManually(activity);
    }

    @Override
    public void setLaunchTimeout(int seconds) {
        MyTracker.getTrackerConfig().setLaunchTimeout(seconds);
    }

    @Override
    public void trackRegistrationEvent() {
        trackRegistrationEvent(new HashMap<String, String>());
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> attributes) {
        MRGSIntegrationCheck.getInstance().trackRegistrationEventMethodCalled();
        MyTracker.trackRegistrationEvent(MyTracker.getTrackerParams().getCustomUserId(), attributes);
    }

    @Override
    public void trackLoginEvent() {
        trackLoginEvent(new HashMap<String, String>());
    }

    @Override
    public void trackLoginEvent(Map<String, String> attributes) {
        MRGSIntegrationCheck.getInstance().trackLoginEventMethodCalled();
        MyTracker.trackLoginEvent(MyTracker.getTrackerParams().getCustomUserId(), attributes);
    }

    @Override
    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        try {
            MyTracker.trackPurchaseEvent(new JSONObject(skuDetails), new JSONObject(purchaseData), dataSignature);
        } catch (JSONException e) {
            MRGSLog.error("MRGSMyTracker trackPurchaseEvent failed: " + e);
        }
    }
}
