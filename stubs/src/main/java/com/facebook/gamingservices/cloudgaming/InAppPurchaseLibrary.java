// Stand-in for the Facebook gaming services SDK: cloud-gaming in-app purchases and the store behind them. It keeps
// a catalogue that its caller sets and the user's purchases. A purchase answers an error (the user cancelled)
// unless the caller set that product as paid; consume marks a purchase consumed. Callbacks run on the main thread.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class InAppPurchaseLibrary {
    private static final int USER_CANCELED = 1;
    private static final int NOT_FOUND = 2;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static final Set<String> paid = new HashSet<>();

    private InAppPurchaseLibrary() {
    }

    /** Adds a product to the catalogue. */
    public static synchronized void addProduct(String productId, String title, String description, String price, String currency) {
        try {
            catalogue.put(productId, new JSONObject().put("productID", productId).put("title", title)
                    .put("description", description).put("price", price).put("priceCurrencyCode", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The user pays for the next purchase of this product. */
    public static synchronized void setPaid(String productId) {
        paid.add(productId);
    }

    /** The user's purchases, consumed ones included. */
    public static synchronized List<JSONObject> purchases() {
        return new ArrayList<>(purchases);
    }

    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
        paid.clear();
    }

    public static synchronized void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, null, new JSONArray(catalogue.values()), null);
    }

    public static synchronized void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        JSONArray result = new JSONArray();
        for (JSONObject purchase : purchases) {
            if (!purchase.optBoolean("isConsumed")) {
                result.put(purchase);
            }
        }
        answer(callback, null, result, null);
    }

    public static synchronized void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        String productId = parameters.optString("productID");
        JSONObject product = catalogue.get(productId);
        if (product == null) {
            answer(callback, null, null, new FacebookRequestError(NOT_FOUND, "Product not found: " + productId));
        } else if (!paid.remove(productId)) {
            answer(callback, null, null, new FacebookRequestError(USER_CANCELED, "User canceled the purchase"));
        } else {
            try {
                String paymentId = UUID.randomUUID().toString();
                JSONObject purchase = new JSONObject().put("productID", productId).put("paymentID", paymentId)
                        .put("purchaseTime", System.currentTimeMillis() / 1000).put("purchaseToken", UUID.randomUUID().toString())
                        .put("signedRequest", "signed." + paymentId).put("developerPayload", parameters.optString("developerPayload"))
                        .put("isConsumed", false)
                        .put("purchasePrice", new JSONObject().put("amount", product.optString("price")).put("currency", product.optString("priceCurrencyCode")));
                purchases.add(purchase);
                answer(callback, new JSONObject(purchase.toString()), null, null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        String token = parameters.optString("purchaseToken");
        for (JSONObject purchase : purchases) {
            if (token.equals(purchase.optString("purchaseToken")) && !purchase.optBoolean("isConsumed")) {
                try {
                    purchase.put("isConsumed", true);
                    answer(callback, new JSONObject().put("success", true), null, null);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        answer(callback, null, null, new FacebookRequestError(NOT_FOUND, "Purchase not found"));
    }

    private static void answer(final DaemonRequest.Callback callback, JSONObject object, JSONArray array, FacebookRequestError error) {
        final GraphResponse response = new GraphResponse(object, array, error);
        main.post(() -> callback.onCompleted(response));
    }
}
