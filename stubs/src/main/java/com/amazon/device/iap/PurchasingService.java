// Stand-in for Amazon IAP 2.0: the purchasing service and the Appstore behind it. It keeps a catalogue that its
// caller sets and the receipts the user holds. A purchase fails (the user cancelled) unless the caller set that
// product as paid; fulfilling a consumable's receipt removes it. Answers reach the listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static boolean IS_SANDBOX_MODE = false;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final UserData user = new UserData("amzn1.account." + UUID.randomUUID());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /** Adds a product to the catalogue. */
    public static synchronized void addProduct(String sku, ProductType type, String title, String description, String price) {
        catalogue.put(sku, new Product(sku, type, title, description, price));
    }

    /** The user pays for the next purchase of this product. */
    public static synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    /** The receipts the user holds now. */
    public static synchronized ArrayList<Receipt> receipts() {
        return new ArrayList<>(receipts.values());
    }

    public static synchronized void reset() {
        catalogue.clear();
        receipts.clear();
        paid.clear();
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final PurchasingListener target = listener;
        main.post(() -> target.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
        return requestId;
    }

    public static synchronized RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response;
        Product product = catalogue.get(sku);
        if (product == null) {
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.INVALID_SKU, null, user);
        } else if (product.getProductType() != ProductType.CONSUMABLE && hasReceipt(sku)) {
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null, user);
        } else if (paid.remove(sku)) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), System.currentTimeMillis());
            receipts.put(receipt.getReceiptId(), receipt);
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, user);
        } else {
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null, user);
        }
        final PurchasingListener target = listener;
        main.post(() -> target.onPurchaseResponse(response));
        return requestId;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<>(receipts.values()), user);
        final PurchasingListener target = listener;
        main.post(() -> target.onPurchaseUpdatesResponse(response));
        return new RequestId();
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = receipts.get(receiptId);
        if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
            receipts.remove(receiptId);
        }
    }

    private static boolean hasReceipt(String sku) {
        for (Receipt receipt : receipts.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
