// Stand-in for Huawei IAP: the IAP client and the store behind it. The store keeps a catalogue that its caller
// sets and the purchases the user owns. A payment screen (payResult) answers cancelled unless the caller set that
// product as paid; consume removes an owned purchase. Tasks complete at once.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class IapClient {
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    public static final String ACTION_IAP_SCREEN = "com.huawei.hms.iap.IAP_SCREEN";
    private static final int PRODUCT_NOT_EXIST = 60001;
    private static final int NOT_OWNED = 60051;

    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders;

    IapClient(Context context) {
    }

    /** Adds a product; priceType 0 consumable, 1 non-consumable, 2 subscription. */
    public static synchronized void addProduct(String productId, int priceType, String name, String description, long microsPrice, String currency) {
        catalogue.put(productId, new ProductInfo(productId, priceType, name, description, microsPrice, currency));
    }

    /** The user pays on the next payment screen of this product. */
    public static synchronized void setPaid(String productId) {
        paid.add(productId);
    }

    /** The user owns this product, as bought before; returns its purchase data. */
    public static synchronized String own(String productId, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject().put("orderId", "HW" + (++orders)).put("productId", productId)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", 0)
                    .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload);
            owned.put(purchase.getString("purchaseToken"), purchase);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Purchase data of what the user owns now (consumed ones are gone). */
    public static synchronized List<String> owned() {
        List<String> result = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            result.add(purchase.toString());
        }
        return result;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    /** What the payment screen started with this intent gives back: paid if the caller set it, else cancelled. */
    public static synchronized Intent payResult(Intent payIntent) {
        String productId = payIntent.getStringExtra("productId");
        if (!paid.remove(productId)) {
            return new Intent().putExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL).putExtra("errMsg", "User canceled");
        }
        String data = own(productId, payIntent.getStringExtra("developerPayload"));
        return new Intent().putExtra("returnCode", OrderStatusCode.ORDER_STATE_SUCCESS)
                .putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", sign(data));
    }

    private static String sign(String data) {
        return "signed:" + Integer.toHexString(data.hashCode());
    }

    private static int priceTypeOf(JSONObject purchase) {
        ProductInfo product = catalogue.get(purchase.optString("productId"));
        return product != null ? product.getPriceType() : 0;
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        return Task.forResult(new IsEnvReadyResult(new Status(0, "OK", null), ""));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product;
        synchronized (IapClient.class) {
            product = catalogue.get(req.getProductId());
        }
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return Task.forException(new IapApiException(new Status(PRODUCT_NOT_EXIST, "Product not exist: " + req.getProductId(), null)));
        }
        Intent pay = new Intent(ACTION_PAY).putExtra("productId", req.getProductId()).putExtra("developerPayload", req.getDeveloperPayload());
        return Task.forResult(new PurchaseIntentResult(new Status(0, "OK", pay)));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> items = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        synchronized (IapClient.class) {
            for (JSONObject purchase : owned.values()) {
                if (priceTypeOf(purchase) == req.getPriceType()) {
                    items.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
        }
        return Task.forResult(new OwnedPurchasesResult(items, data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (IapClient.class) {
            if (owned.remove(req.getPurchaseToken()) == null) {
                return Task.forException(new IapApiException(new Status(NOT_OWNED, "Product not owned", null)));
            }
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> result = new ArrayList<>();
        synchronized (IapClient.class) {
            for (String productId : req.getProductIds()) {
                ProductInfo product = catalogue.get(productId);
                if (product != null && product.getPriceType() == req.getPriceType()) {
                    result.add(product);
                }
            }
        }
        return Task.forResult(new ProductInfoResult(result));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return Task.forResult(new StartIapActivityResult(new Intent(ACTION_IAP_SCREEN).putExtra("type", req.getType())));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        if (data == null) {
            info.setErrMsg("No payment result");
            return info;
        }
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        info.setErrMsg(data.getStringExtra("errMsg"));
        return info;
    }
}
