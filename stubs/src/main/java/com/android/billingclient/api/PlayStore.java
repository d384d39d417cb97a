// Stand-in for Google Play Billing Library 4.x: the store behind BillingClient. It keeps a catalogue that its
// caller sets and the purchases the user owns. A purchase flow is cancelled by the user unless the caller set
// that product as paid; consume removes an owned purchase, acknowledge marks it. Listeners run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore extends BillingClient {
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Adds a product to the catalogue; type is BillingClient.SkuType.INAPP or SUBS. */
    public static synchronized void addProduct(String sku, String type, String title, String description, long priceMicros, String currency) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", String.format("%.2f %s", priceMicros / 1e6, currency))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The user pays for the next purchase flow of this product. */
    public static synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    /** The user owns this product, as bought before; returns the purchase. */
    public static synchronized Purchase own(String sku) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                    .put("productIds", new JSONArray().put(sku)).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("purchaseToken", token)
                    .put("quantity", 1).put("acknowledged", false);
            owned.put(token, purchase);
            return toPurchase(purchase);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The purchases the user owns now (consumed ones are gone). */
    public static synchronized List<Purchase> owned() {
        List<Purchase> result = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            result.add(toPurchase(purchase));
        }
        return result;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "signed:" + Integer.toHexString(json.toString().hashCode()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String typeOf(JSONObject purchase) {
        JSONObject product = catalogue.get(purchase.optJSONArray("productIds").optString(0));
        return product != null ? product.optString("type") : SkuType.INAPP;
    }

    @Override
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }
        String sku = params.skuDetails.getSku();
        final List<Purchase> bought;
        synchronized (PlayStore.class) {
            if (!catalogue.containsKey(sku)) {
                return new BillingResult(ITEM_UNAVAILABLE, "Item unavailable: " + sku);
            }
            if (paid.remove(sku)) {
                if (params.subscriptionUpdateParams != null) {
                    owned.remove(params.subscriptionUpdateParams.oldSkuPurchaseToken);
                }
                bought = Collections.singletonList(own(sku));
            } else {
                bought = null;
            }
        }
        main.post(() -> listener.onPurchasesUpdated(bought != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), bought));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (PlayStore.class) {
            for (JSONObject purchase : owned.values()) {
                if (typeOf(purchase).equals(skuType)) {
                    result.add(toPurchase(purchase));
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), result);
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean consumed;
        synchronized (PlayStore.class) {
            consumed = owned.remove(params.purchaseToken) != null;
        }
        main.post(() -> consumeListener.onConsumeResponse(consumed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener acknowledgeListener) {
        final JSONObject purchase;
        synchronized (PlayStore.class) {
            purchase = owned.get(params.purchaseToken);
            if (purchase != null) {
                try {
                    purchase.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(purchase != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(ITEM_NOT_OWNED, "Item not owned")));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (PlayStore.class) {
            for (String sku : params.skus) {
                JSONObject product = catalogue.get(sku);
                if (product != null && product.optString("type").equals(params.type)) {
                    try {
                        details.add(new SkuDetails(product.toString()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }
}
