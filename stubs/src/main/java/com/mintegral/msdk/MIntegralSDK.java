// Stand-in for the Mintegral SDK (com.mintegral.msdk): keeps the "do not track" status it is given.
package com.mintegral.msdk;

public class MIntegralSDK {
    private volatile Boolean doNotTrackStatus;

    public void setDoNotTrackStatus(boolean status) {
        doNotTrackStatus = status;
    }

    /** The status last set, or null if it was never set. */
    public Boolean getDoNotTrackStatus() {
        return doNotTrackStatus;
    }
}
