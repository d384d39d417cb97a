// Stand-in for the Chartboost SDK (com.chartboost.sdk): keeps the data use consents it is given, by privacy standard.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Chartboost {
    private static final Map<String, DataUseConsent> consents = new ConcurrentHashMap<>();

    private Chartboost() {
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static DataUseConsent getDataUseConsent(String privacyStandard) {
        return consents.get(privacyStandard);
    }
}
