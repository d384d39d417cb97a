/*
 * Fetches product details from the billing server for a set of SKUs. products() builds a
 * form-encoded POST body on a worker thread, runs the call synchronously there, parses the JSON
 * reply into Product objects and posts the outcome to the main looper, so the listener runs on the
 * main thread in both the success and the error path. Any failure, whether from HTTP or from
 * parsing, is caught and reported as code 6 with a null title and null products. Success is
 * reported as code 0 with message OK.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.internal.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Provides functionality for sending requests to billing
 */

final class BillingApi {

    private final RestClient client;
    private final MRGSHost host;
    /**
     * Bound to the main looper; every listener callback is posted through it rather than run on
     * the worker thread.
     */
    private final Handler handler;
    private final Executor executor;

    BillingApi(RestClient client, MRGSHost host) {
        this.handler = new Handler(Looper.getMainLooper());
        // Three worker threads, so up to three product queries can run at the same time.
        this.executor = Executors.newFixedThreadPool(3);
        this.client = client;
        this.host = host;
    }

    void products(final ProductsParams params, final OnProductResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds repeated productIds[]= pairs joined by "&". For example, SKUs a and b
                    // give "productIds[]=a&productIds[]=b". With no SKUs the body begins with
                    // "&appVersion=".
                    StringBuilder productIdsBuilder = new StringBuilder();
                    for (String sku : params.getSkus()) {
                        if (productIdsBuilder.length() != 0) {
                            productIdsBuilder.append("&");
                        }
                        productIdsBuilder.append("productIds");
                        productIdsBuilder.append("[]=");
                        productIdsBuilder.append(sku);
                    }
                    // The application version follows the SKU pairs, e.g.
                    // "productIds[]=a&appVersion=1.2".
                    String body = productIdsBuilder + "&" + "appVersion" + "=" + MRGSApplication.getInstance().getApplicationVersion();

                    HttpRequest request = new HttpRequest.Builder()
                            .url(host.products(params.getAppId()))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body))
                            .build();

                    // execute() blocks this worker thread until the response arrives.
                    HttpResponse response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseBody = response.body();
                        // An empty body, a missing "response" key or a missing "products" key each
                        // throw; the catch below turns them into a code 6 result that carries the
                        // exception message.
                        if (MRGSStringUtils.isEmpty(responseBody)) {
                            throw new IllegalArgumentException("Http body is empty");
                        }

                        JSONObject answerBody = new JSONObject(responseBody);

                        if (!answerBody.has("response")) {
                            throw new IllegalArgumentException("Response is null");
                        }

                        JSONObject responseObject = answerBody.getJSONObject("response");
                        if (!responseObject.has("products")) {
                            throw new IllegalArgumentException("Products is null");
                        }

                        JSONArray productsArray = responseObject.getJSONArray("products");
                        final List<Product> products = new ArrayList<>(productsArray.length());

                        for (int i = 0; i < productsArray.length(); i++) {
                            // Each array element is read with getString and handed to the Product
                            // constructor.
                            products.add(new Product(productsArray.getString(i)));
                        }

                        // optString returns "" when windowTitle is absent, so the title passed on
                        // success is never null.
                        final String currentStoreTitle = responseObject.optString("windowTitle");

                        final OperationResult result = OperationResult.newBuilder()
                                .setResponseMessage("OK")
                                .setResponseCode(0)
                                .build();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProductsResponse(result, currentStoreTitle, products);
                            }
                        });
                    } else {
                        // A non-successful status is thrown so it shares the error path below,
                        // with the code and message in the exception text.
                        int code = response.code();
                        String message = response.message();
                        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
                    }
                } catch (final Throwable e) {
                    String errorMsg = e.getMessage();
                    // Exceptions without a message are given this fallback text.
                    if (errorMsg == null) {
                        errorMsg = "Unknown error";
                    }

                    final OperationResult result = OperationResult.newBuilder()
                            .setResponseMessage(errorMsg)
                            .setResponseCode(6)
                            .build();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsResponse(result, null, null);
                        }
                    });
                }
            }
        });
    }
}
