// Stand-in for the Flurry SDK (com.flurry.android): keeps the data sale opt-out flag it is given.
package com.flurry.android;

public final class FlurryAgent {
    private static volatile Boolean dataSaleOptOut;

    private FlurryAgent() {
    }

    public static void setDataSaleOptOut(boolean optOut) {
        dataSaleOptOut = optOut;
    }

    /** The flag last set, or null if it was never set. */
    public static Boolean getDataSaleOptOut() {
        return dataSaleOptOut;
    }
}
