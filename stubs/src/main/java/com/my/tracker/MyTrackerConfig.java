// Stand-in for MyTracker's settings; it keeps the values it is given.
package com.my.tracker;

public final class MyTrackerConfig {
    private volatile boolean trackingLocationEnabled;
    private volatile String proxyHost;
    private volatile int bufferingPeriod;
    private volatile int forcingPeriod;
    private volatile int launchTimeout;

    MyTrackerConfig() {
    }

    public void setTrackingLocationEnabled(boolean enabled) {
        trackingLocationEnabled = enabled;
    }

    public boolean isTrackingLocationEnabled() {
        return trackingLocationEnabled;
    }

    public void setProxyHost(String host) {
        proxyHost = host;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setBufferingPeriod(int seconds) {
        bufferingPeriod = seconds;
    }

    public int getBufferingPeriod() {
        return bufferingPeriod;
    }

    public void setForcingPeriod(int seconds) {
        forcingPeriod = seconds;
    }

    public int getForcingPeriod() {
        return forcingPeriod;
    }

    public void setLaunchTimeout(int seconds) {
        launchTimeout = seconds;
    }

    public int getLaunchTimeout() {
        return launchTimeout;
    }
}
