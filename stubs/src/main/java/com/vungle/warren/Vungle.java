// Stand-in for the Vungle SDK (com.vungle.warren): keeps the CCPA status it is given.
package com.vungle.warren;

public final class Vungle {
    private static volatile Consent ccpaStatus;

    private Vungle() {
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static Consent getCCPAStatus() {
        return ccpaStatus;
    }
}
