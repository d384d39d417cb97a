/*
 * Fetches the Facebook cloud gaming catalog and keeps the entries that parse as Product, tagging
 * each with the type the bank request gives for its SKU. The constructor turns the request's
 * SKU/type pairs into a lookup map. collect stores the callback and calls getCatalog. Its
 * asynchronous result either reports a converted Facebook error or fills validItems and passes
 * that list to the callback.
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
import java.util.TreeMap;

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.MRGSBillingEntities;
import ru.pelraro.mrgservice.billing.MRGSBillingError;
import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.utils.MRGSPair;

public final class ProductCollector implements Collector<List<Product>> {
    private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";

    private final Context context;
    /**
     * The list handed to the callback. Its capacity is sized to the number of requested items, but
     * catalog entries are added to it whether or not they were requested.
     */
    @NonNull
    private final List<Product> validItems;
    /**
     * Sorted map from SKU to product type; if a SKU appears twice in the request, the type from
     * its last pair is kept.
     */
    @NonNull
    private final Map<String, String> skusWithTypes = new TreeMap<>();

    private Collector.ResultCallback<List<Product>> resultCallback;

    public ProductCollector(@NonNull Context context, @NonNull MRGSBillingEntities.MRGSBankProductsRequest bankRequest) {
        this.context = context;
        this.validItems = new ArrayList<>(bankRequest.getItems().size());
        for (MRGSPair<String, String> item : bankRequest.getItems()) {
            skusWithTypes.put(item.first, item.second);
        }
    }

    @Override
    public void collect(@NonNull Collector.ResultCallback<List<Product>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    void collect() {
        InAppPurchaseLibrary.getCatalog(context, null, new DaemonRequest.Callback() {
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
     * A response without a JSON array still reports success rather than failure.
     */
    private void onSuccess(@Nullable JSONArray response) {
        if (response != null) {
            fillResult(response);
        }
        resultCallback.onSuccess(validItems);
    }

    private void fillResult(@NonNull JSONArray response) {
        for (int i = 0; i < response.length(); i++) {
            try {
                Product product = Product.from(response.getJSONObject(i));
                // A SKU absent from the request gives a null type, which is passed to setType as
                // is. Entries that are not objects or have no productID throw, and are only logged
                // and skipped.
                product.setType(skusWithTypes.get(product.getSku()));
                validItems.add(product);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }
    }

    /**
     * Logs the Graph error and forwards its code and message to the callback as an
     * MRGSBillingError.
     */
    private void onFailure(@NonNull FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
