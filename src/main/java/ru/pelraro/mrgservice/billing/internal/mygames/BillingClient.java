/*
 * Declares the public billing client API for connecting, purchasing and querying products, and a
 * builder that validates all four dependencies before creating a BillingClientImpl.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

public abstract class BillingClient {

    public abstract void startConnection();

    public abstract void endConnection();

    public abstract void purchase(Activity activity, PurchaseParams params);

    public abstract void queryProducts(ProductsParams params, OnProductResponseListener listener);

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private RestClient client;
        private MRGSHost host;
        private OnPurchasesUpdatedListener listener;

        /**
         * Instances are created only through newBuilder; a null context is not rejected until
         * build() runs.
         */
        private Builder(Context context) {
            this.context = context;
        }

        public Builder setRestClient(RestClient client) {
            this.client = client;
            return this;
        }

        public Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public Builder setListener(OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The dependencies are checked in the order context, client, host, listener. Only the
         * first missing one is reported, as an IllegalArgumentException.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            if (client == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }

            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }

            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }

            return new BillingClientImpl(context, client, host, listener);
        }
    }

}
