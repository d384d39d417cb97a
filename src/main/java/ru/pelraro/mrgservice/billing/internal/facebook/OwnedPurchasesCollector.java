/*
 * Loads purchases from the Facebook cloud gaming InAppPurchaseLibrary and turns them into Purchase
 * objects, each tagged with the type of its matching known product. collect stores the callback
 * and then requests the purchases. The asynchronous response goes either to onFailure, which
 * converts the Graph error into an MRGSBillingError, or to onSuccess, which parses the array. The
 * callback is a field that each collect call overwrites, so a response is delivered to whichever
 * callback was set last.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.MRGSBillingError;
import ru.pelraro.mrgservice.billing.internal.Collector;

/**
 * Загрузчик данных о совершенных покупках для {@code Facebook}.
 */
public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {
    private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

    private final Context context;
    /**
     * Known products keyed by SKU; a purchase is kept only if its SKU is found here.
     */
    private final Map<String, Product> availableProducts;
    private Collector.ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(@NonNull Context context, @NonNull Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    @Override
    public void collect(@NonNull Collector.ResultCallback<List<Purchase>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    private void collect() {
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(@NonNull GraphResponse response) {
                if (response.getError() != null) {
                    onFailure(response.getError());
                    return;
                }

                onSuccess(response.getJSONArray());
            }
        });
    }

    /**
     * A response that carries no JSON array is reported as a success with an empty list, not as a
     * failure.
     */
    private void onSuccess(@Nullable JSONArray response) {
        if (response != null) {
            resultCallback.onSuccess(parseResponse(response));
        } else {
            resultCallback.onSuccess(new ArrayList<Purchase>());
        }
    }

    @NonNull
    private List<Purchase> parseResponse(@NonNull JSONArray response) {
        final List<Purchase> validPurchases = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                Purchase purchase = Purchase.from(response.getJSONObject(i));
                Product product = availableProducts.get(purchase.getSku());
                // If the SKU is missing from availableProducts, product is null and this line
                // throws. The catch logs it and leaves the purchase out, the same as for any
                // element that is not an object or has an empty SKU.
                purchase.setType(product.getType());
                validPurchases.add(purchase);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }

        return validPurchases;
    }

    /**
     * Logs the Graph error and passes its code and message to the callback as an MRGSBillingError.
     */
    private void onFailure(@NonNull FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
