package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerWrapper;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;

/**
 * Receives the install referrer, keeps its params for the MRGS server and hands it on to MyTracker.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String PREFS_NAME = "MRGSReferrer";
    private static final String KEY_REMOVED = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        MRGSLog.d("MRGSBroadcastReceiver referrer: " + referrer);
        if (referrer != null) {
            Uri uri = Uri.parse("?" + referrer);
            SharedPreferences.Editor editor = prefs(context).edit().clear();
            for (String name : uri.getQueryParameterNames()) {
                editor.putString(name, uri.getQueryParameter(name));
            }
            editor.apply();
        }
        MyTrackerWrapper.onReceive(context, intent);
    }

    /**
     * Referral params not yet sent; a "_mrgs_removed" key means they were sent already.
     */
    public static Map<String, String> retrieveReferralParams() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(MRGService.getAppContext()).getAll().entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    public static void removeReferralParams() {
        prefs(MRGService.getAppContext()).edit().clear().putString(KEY_REMOVED, "1").apply();
    }

    /**
     * Hands the source of a vendor install on to MyTracker as an install referrer.
     */
    public static void onVendorReceive(Context context, String source) {
        Intent intent = new Intent(INSTALL_REFERRER);
        intent.putExtra(EXTRA_REFERRER, "utm_source=" + Uri.encode(source));
        MyTrackerWrapper.onReceive(context, intent);
    }

    private static SharedPreferences prefs(Context context) {
        return MRGSSharedPreferences.newInstance(context, PREFS_NAME);
    }
}
