// Stand-in for MyTracker's install referrer receiver; it keeps the last referrer it received.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignReceiver extends BroadcastReceiver {
    private static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }

    public static String getLastReferrer() {
        return lastReferrer;
    }
}
