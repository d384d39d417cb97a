// Stand-in for the AppsFlyer SDK's entry point (com.appsflyer.AppsFlyerLib), the attribution SDK, which can't be had here.
// It keeps what it is given: the dev key and conversion listener of init, the started activity, the settings
// and each logged event, in the order they came. The AppsFlyer id is a random UUID kept in the app's preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile Context startedContext;
    private volatile String appInviteOneLink;
    private volatile String currencyCode;
    private volatile boolean sharingFilterForAllPartners;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        startedContext = context;
    }

    public void setCollectOaid(boolean collect) {
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(new Event(name, values, currencyCode));
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
    }

    public boolean isSharingFilteredForAllPartners() {
        return sharingFilterForAllPartners;
    }

    public String getDevKey() {
        return devKey;
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    public Context getStartedContext() {
        return startedContext;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    /** The events logged so far. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class Event {
        public final String name;
        public final Map<String, Object> values;
        public final String currencyCode;

        Event(String name, Map<String, Object> values, String currencyCode) {
            this.name = name;
            this.values = values != null ? new HashMap<>(values) : Collections.<String, Object>emptyMap();
            this.currencyCode = currencyCode;
        }

        @Override
        public String toString() {
            return "Event{" + name + ", " + values + ", currency=" + currencyCode + "}";
        }
    }
}
