// Stand-in for MyTracker's user params; it keeps the custom user id.
package com.my.tracker;

public final class MyTrackerParams {
    private volatile String customUserId;

    MyTrackerParams() {
    }

    public void setCustomUserId(String userId) {
        customUserId = userId;
    }

    public String getCustomUserId() {
        return customUserId;
    }
}
