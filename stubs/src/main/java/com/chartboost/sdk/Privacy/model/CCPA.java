// Stand-in for the Chartboost SDK's CCPA consent (com.chartboost.sdk.Privacy.model).
package com.chartboost.sdk.Privacy.model;

public final class CCPA extends DataUseConsent {
    public static final String CCPA_STANDARD = "ccpa";

    public enum CCPA_CONSENT {
        OPT_IN_SALE,
        OPT_OUT_SALE
    }

    public CCPA(CCPA_CONSENT consent) {
        super(CCPA_STANDARD, consent);
    }
}
