/*
 * Listens for purchase-update broadcasts and forwards each one to the listener after converting
 * the intent into an OperationResult and a purchase list through BillingHelper. connect and
 * disconnect are synchronized and guarded by isRegistered, so repeated calls register or
 * unregister the receiver only once. Because no handler is given, the receiver, and so the
 * listener, runs on the main thread.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

final class BillingManager {
    static final String ACTION_PURCHASES_UPDATED = "ru.mrgservice.mygames.billing.PURCHASES_UPDATED";
    private final OnPurchasesUpdatedListener listener;
    private final BillingBroadcastReceiver receiver;
    private boolean isRegistered;
    private final Context context;

    BillingManager(Context context, OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BillingBroadcastReceiver();
    }

    final synchronized void connect() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
            // From Android 13 onward an export flag is required; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out. Earlier versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // The flag is set only after registration succeeds, so an exception from
            // registerReceiver leaves it false.
            isRegistered = true;
        }
    }

    final synchronized void disconnect() {
        if (isRegistered) {
            // unregisterReceiver throws for a receiver that is not registered; the flag prevents
            // that on a repeated disconnect.
            context.unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    final OnPurchasesUpdatedListener getPurchasesUpdatedListener() {
        return listener;
    }

    private final class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            OperationResult result = BillingHelper.retrieveResult(intent);
            // getExtras() may be null, in which case the listener receives null purchases.
            List<Purchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());

            listener.onPurchasesUpdated(result, purchases);
        }
    }

}
