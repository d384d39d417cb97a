// Stand-in for MyTracker's settings; the SDK only sets them.
package com.my.tracker;

public final class MyTrackerConfig {
    MyTrackerConfig() {
    }

    public void setTrackingLocationEnabled(boolean enabled) {
    }

    public void setProxyHost(String host) {
    }

    public void setBufferingPeriod(int seconds) {
    }

    public void setForcingPeriod(int seconds) {
    }

    public void setLaunchTimeout(int seconds) {
    }
}
