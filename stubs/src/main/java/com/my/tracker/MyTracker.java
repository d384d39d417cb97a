// Stand-in for the MyTracker SDK (com.my.tracker), the maker's attribution SDK, which no registry serves.
// It keeps what it is given: its settings, the user id and each tracked event, in the order they came.
package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MyTracker {
    private static final MyTrackerConfig config = new MyTrackerConfig();
    private static final MyTrackerParams params = new MyTrackerParams();
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private static volatile String appId;
    private static volatile InitListener initListener;

    private MyTracker() {
    }

    public static void initTracker(String trackerAppId, Application application) {
        appId = trackerAppId;
        if (initListener != null) {
            initListener.onInitCompleted();
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static MyTrackerConfig getTrackerConfig() {
        return config;
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static void setInitListener(InitListener listener) {
        initListener = listener;
    }

    public static void setAttributionListener(AttributionListener listener) {
    }

    /** The install's instance id: a random UUID kept in the app's preferences. */
    public static String getInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mytracker", Context.MODE_PRIVATE);
        String id = prefs.getString("instanceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("instanceId", id).commit();
        }
        return id;
    }

    public static void flush() {
        events.add(new Event("flush", null, null));
    }

    public static void trackEvent(String name, Map<String, String> attributes) {
        events.add(new Event(name, params.getCustomUserId(), attributes));
    }

    public static void trackLaunchManually(Activity activity) {
        events.add(new Event("launch", params.getCustomUserId(), null));
    }

    public static void trackRegistrationEvent(String userId, Map<String, String> attributes) {
        events.add(new Event("registration", userId, attributes));
    }

    public static void trackLoginEvent(String userId, Map<String, String> attributes) {
        events.add(new Event("login", userId, attributes));
    }

    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("skuDetails", skuDetails.toString());
        attributes.put("purchaseData", purchaseData.toString());
        attributes.put("dataSignature", dataSignature);
        events.add(new Event("purchase", params.getCustomUserId(), attributes));
    }

    /** The events tracked so far. */
    public static List<Event> getTrackedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public interface InitListener {
        void onInitCompleted();
    }

    public interface AttributionListener {
        void onReceiveAttribution(String deeplink);
    }

    public static final class Event {
        public final String name;
        public final String userId;
        public final Map<String, String> attributes;

        Event(String name, String userId, Map<String, String> attributes) {
            this.name = name;
            this.userId = userId;
            this.attributes = attributes != null ? new HashMap<>(attributes) : Collections.<String, String>emptyMap();
        }

        @Override
        public String toString() {
            return "Event{" + name + ", userId=" + userId + ", " + attributes + "}";
        }
    }
}
