/*
 * Routes the client API to its parts: connection calls go to BillingManager, which registers the
 * purchase-update receiver; product queries go to BillingApi; purchase hands off to
 * MyGamesBillingActivity. Broadcast purchase updates reach the listener only between
 * startConnection and endConnection, because the receiver is registered only for that span.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

final class BillingClientImpl extends BillingClient {

    private final BillingApi api;
    private final BillingManager billingManager;

    BillingClientImpl(Context context, RestClient client, MRGSHost host, OnPurchasesUpdatedListener listener) {
        this.api = new BillingApi(client, host);
        this.billingManager = new BillingManager(context, listener);
    }

    @Override
    public void startConnection() {
        billingManager.connect();
    }

    @Override
    public void endConnection() {
        billingManager.disconnect();
    }

    @Override
    public void purchase(Activity activity, PurchaseParams params) {
        MyGamesBillingActivity.launchBilling(activity, params);
    }

    @Override
    public void queryProducts(ProductsParams params, OnProductResponseListener listener) {
        api.products(params, listener);
    }
}
