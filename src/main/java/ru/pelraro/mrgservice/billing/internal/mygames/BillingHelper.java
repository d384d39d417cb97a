/*
 * Converts raw billing data into OperationResult, Purchase and JSON values. Intents and bundles
 * are read under the response_code, response_message and inapp_purchase_data keys. A
 * purchase-result JSON string is either mapped from its status field to code 0, 5 or 6, or
 * enriched with the product id and payload. Bad or missing input yields code 6, an empty message
 * or null instead of a thrown JSON exception.
 */
package ru.pelraro.mrgservice.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingHelper {
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_RESPONSE_MESSAGE = "response_message";
    static final String EXTRA_INAPP_PURCHASE_DATA = "inapp_purchase_data";
    private static final String STATUS_SUCCESS = "successfulPurchase";
    private static final String STATUS_FAILED = "failedPurchase";
    private static final String J_STATUS = "status";
    private static final String J_DETAIL = "detail";

    private BillingHelper() {
    }

    /**
     * Parse bundle and return OperationResult.
     */
    public static OperationResult retrieveResult(Intent i) {
        if (i == null) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }
        // If getExtras() is null, the code becomes 6 and the message becomes "".
        return OperationResult.newBuilder()
                .setResponseCode(retrieveResultCode(i.getExtras()))
                .setResponseMessage(retrieveResultMessage(i.getExtras()))
                .build();
    }

    /**
     * Parse bundle and return result code.
     */
    private static int retrieveResultCode(Bundle b) {
        if (b == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }
        Object o = b.get(EXTRA_RESPONSE_CODE);
        // A missing response_code counts as success (0), so an intent whose extras lack the code
        // is read as OK.
        if (o == null) {
            return 0;
        } else if (o instanceof Integer) {
            // Only an Integer is accepted; for example, a Long 0 stored under the key yields 6.
            return (int) o;
        } else {
            String message = "Unexpected type for bundle response code: " + o.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + message);
            return 6;
        }
    }

    /**
     * Parse bundle and return result message.
     */
    public static String retrieveResultMessage(Bundle b) {
        if (b == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }
        // A missing or non-String message yields "" rather than null.
        Object o = b.get(EXTRA_RESPONSE_MESSAGE);
        if (o == null) {
            return "";
        } else if (o instanceof String) {
            return (String) o;
        } else {
            String message = "Unexpected type for message: " + o.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + message);
            return "";
        }
    }

    /**
     * Parse bundle and return purchases list.
     */
    public static List<Purchase> retrievePurchases(Bundle b) {
        // A null bundle or unusable purchase data gives null, not an empty list, and the broadcast
        // receiver passes that null straight on to its listener.
        if (b == null) {
            return null;
        }

        Purchase purchase = toPurchase(b.getString(EXTRA_INAPP_PURCHASE_DATA));
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }
        // A bundle carries at most one purchase, returned in an immutable singleton list.
        return Collections.singletonList(purchase);
    }

    private static Purchase toPurchase(String purchaseData) {
        if (purchaseData == null || purchaseData.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }
        try {
            // The Purchase constructor parses the JSON; a JSONException from it is mapped to null.
            return new Purchase(purchaseData);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
            return null;
        }
    }

    public static OperationResult purchaseOperationResult(String purchaseResult) {
        if (purchaseResult == null || purchaseResult.length() == 0) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.")
                    .build();
        }

        try {
            JSONObject json = new JSONObject(purchaseResult);

            // "successfulPurchase" gives 0/OK, "failedPurchase" gives 5 with the detail text, and
            // any other or missing status gives 6. For example, {"status":"failedPurchase"} with
            // no detail gives 5 with "An internal error occurred."
            if (STATUS_SUCCESS.equals(json.optString(J_STATUS))) {
                return OperationResult.newBuilder()
                        .setResponseCode(0)
                        .setResponseMessage("OK")
                        .build();
            } else if (STATUS_FAILED.equals(json.optString(J_STATUS))) {
                // optString returns "" for a missing detail, so the length check applies the
                // fallback message.
                String errorMsg = json.optString(J_DETAIL);
                if (errorMsg == null || errorMsg.length() == 0) {
                    errorMsg = "An internal error occurred.";
                }

                return OperationResult.newBuilder()
                        .setResponseCode(5)
                        .setResponseMessage(errorMsg)
                        .build();
            } else {
                return OperationResult.newBuilder()
                        .setResponseCode(6)
                        .setResponseMessage("An internal error occurred.")
                        .build();
            }
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        // Both inputs are required; an empty bundle or an empty result string returns null.
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }

        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }

        try {
            JSONObject json = new JSONObject(purchaseResult);
            // purchaseState is 1 only for "successfulPurchase", otherwise 0, and status is removed
            // afterwards. For example, {"status":"successfulPurchase","orderId":"x"} with
            // product_id p becomes {"orderId":"x","purchaseState":1,"productId":"p",...}. A null
            // bundle value removes the key instead of storing it.
            json.put("purchaseState", STATUS_SUCCESS.equals(json.optString(J_STATUS)) ? 1 : 0);
            json.put("productId", productData.getString("product_id"));
            json.put("developerPayload", productData.getString("developer_payload"));
            json.remove(J_STATUS);
            return json.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            return null;
        }
    }

}
