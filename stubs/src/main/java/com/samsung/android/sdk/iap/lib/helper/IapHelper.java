// Stand-in for Samsung IAP 6: the IAP helper and the Galaxy Store behind it. It keeps a catalogue that its caller
// sets and the products the user owns. A payment is cancelled by the user (error 1) unless the caller set that
// product as paid; consume removes an owned product. Listeners run on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class IapHelper {
    private static final ErrorVo NONE = new ErrorVo(0, "");
    private static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private static final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static IapHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** Adds a product; type is "item" or "subscription". */
    public static synchronized void addProduct(String itemId, String name, String description, double price, String currency, String type) {
        catalogue.put(itemId, new ProductVo(itemId, name, description, price, currency, type));
    }

    /** The user pays on the next payment of this product. */
    public static synchronized void setPaid(String itemId) {
        paid.add(itemId);
    }

    /** The products the user owns now (consumed ones are gone). */
    public static synchronized ArrayList<OwnedProductVo> owned() {
        return new ArrayList<>(owned.values());
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        synchronized (IapHelper.class) {
            Set<String> ids = new HashSet<>(Arrays.asList(itemIds.split(",")));
            for (ProductVo product : catalogue.values()) {
                if (itemIds.isEmpty() || ids.contains(product.getItemId())) {
                    products.add(product);
                }
            }
        }
        main.post(() -> listener.onGetProducts(NONE, products));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        final ErrorVo error;
        final PurchaseVo purchase;
        synchronized (IapHelper.class) {
            ProductVo product = catalogue.get(itemId);
            if (product == null) {
                error = new ErrorVo(-1002, "Item not found: " + itemId);
                purchase = null;
            } else if (paid.remove(itemId)) {
                String purchaseId = UUID.randomUUID().toString().replace("-", "");
                String paymentId = "TPMTID" + System.currentTimeMillis();
                owned.put(purchaseId, new OwnedProductVo("subscription".equals(product.getType()) ? "subscription" : "item",
                        !"subscription".equals(product.getType()), itemId, purchaseId, paymentId, passThroughParam));
                error = NONE;
                purchase = new PurchaseVo(itemId, purchaseId, paymentId, "galaxy-store:verify/" + purchaseId);
            } else {
                error = new ErrorVo(1, "Payment canceled");
                purchase = null;
            }
        }
        main.post(() -> listener.onPayment(error, purchase));
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> result = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo product : owned.values()) {
                if ("all".equals(productType) || product.getType().equals(productType)) {
                    result.add(product);
                }
            }
        }
        main.post(() -> listener.onGetOwnedProducts(NONE, result));
    }

    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> result = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String purchaseId : purchaseIds.split(",")) {
                result.add(new ConsumeVo(purchaseId, owned.remove(purchaseId) != null ? 0 : 1));
            }
        }
        main.post(() -> listener.onConsumePurchasedItems(NONE, result));
    }
}
