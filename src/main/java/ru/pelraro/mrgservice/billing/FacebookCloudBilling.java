package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.billing.internal.facebook.OwnedPurchasesCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Product;
import ru.pelraro.mrgservice.billing.internal.facebook.ProductCollector;
import ru.pelraro.mrgservice.billing.internal.facebook.Purchase;
import ru.pelraro.mrgservice.internal.MRGSReflection;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Биллинг Facebook Cloud Gaming: продукты и покупки через InAppPurchaseLibrary, проверка покупок на сервере MRGS.
 */
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {
    private static final String TAG = "MRGSFacebookCloudBilling";

    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    // Покупки, отправленные на проверку, по sku
    private final Map<String, Purchase> purchasesOnVerification = new ConcurrentHashMap<>();
    private final Set<String> purchasesToBeRestored = Collections.synchronizedSet(new HashSet<String>());
    private final PayloadStorage payloads = new PayloadStorage();
    private boolean autoRestoreTransactions;
    private volatile boolean restoreTransactionRunning;

    static FacebookCloudBilling newInstance() {
        return new FacebookCloudBilling();
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        if (productsRequest == null || productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3,
                    "productsRequest with empty products")));
            return;
        }

        new ProductCollector(getContext(), productsRequest).collect(new Collector.ResultCallback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> result) {
                final Set<String> requested = new HashSet<>();
                for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                    requested.add(pair.first);
                }
                final List<Product> validItems = new ArrayList<>();
                for (Product product : result) {
                    if (requested.remove(product.getSku())) {
                        products.put(product.getSku(), product);
                        validItems.add(product);
                    }
                }
                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(validItems, requested));
            }

            @Override
            public void onFailed(MRGSError error) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            }
        });
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(request);
    }

    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        final Product product = products.get(request.getProductIdentifier());
        if (product == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductIdentifier()),
                    new BillingProduct(request.getProductIdentifier()));
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), product);
            return;
        }
        final String developerPayload = request.getDeveloperPayload().orElse(null);
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        payloads.putPayload(product.getSku(), developerPayload);
        BillingMetrics.logPurchasingEvent();

        final JSONObject params = new JSONObject();
        try {
            params.put("productID", product.getSku());
            params.putOpt("developerPayload", developerPayload);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " cannot create purchase params", e);
        }
        InAppPurchaseLibrary.purchase(getContext(), params, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    BillingMetrics.logFailedEvent();
                    requestFail(MRGSBillingError.facebookError(response.getError().getErrorCode(), response.getError().getErrorMessage()), product);
                    return;
                }
                BillingMetrics.logPurchasedEvent();
                try {
                    proceedPurchase(Purchase.from(response.getJSONObject()), product);
                } catch (Throwable e) {
                    requestFail(MRGSBillingError.facebookError(1, "Invalid purchase: " + e), product);
                }
            }
        });
    }

    private void proceedPurchase(Purchase purchase, Product product) {
        MRGSLog.function();
        product.transactionId = purchase.getPaymentId();
        product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
        product.purchaseToken = purchase.getPurchaseToken();
        if (purchasesOnVerification.put(product.getSku(), purchase) != null) {
            return;
        }

        final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        request.setPrice(product.getPrice())
                .setProductDescription(product.getDescription())
                .setProductTitle(product.getTitle())
                .setProductSku(product.getSku())
                .setTransactionReceipt(purchase.getSignedRequest())
                .setTransactionId(purchase.getPaymentId())
                .setDeveloperPayload(payloads.getPayload(product.getSku()).orElse(purchase.getDeveloperPayload()))
                .setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
                .setProductType(product.getType())
                .setBilling(getBillingName());
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void requestSuccess(String answer, String sku, MRGSMap params) {
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        final Purchase purchase = sku != null ? purchasesOnVerification.remove(sku) : null;
        final Product product = sku != null ? products.get(sku) : null;
        if (purchase == null || product == null) {
            purchasesOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), product);
            return;
        }
        if (!"cons".equals(product.getType())) {
            purchaseSucceeded(purchase, product);
            return;
        }

        final JSONObject consumeParams = new JSONObject();
        try {
            consumeParams.put("purchaseToken", purchase.getPurchaseToken());
        } catch (JSONException e) {
            MRGSLog.error(TAG + " cannot create consume params", e);
        }
        InAppPurchaseLibrary.consumePurchase(getContext(), consumeParams, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    requestFail(MRGSBillingError.facebookError(response.getError().getErrorCode(), response.getError().getErrorMessage()), product);
                } else {
                    purchaseSucceeded(purchase, product);
                }
            }
        });
    }

    private void purchaseSucceeded(Purchase purchase, Product product) {
        MRGSPayLog.instance().clear();
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getPaymentId());
        transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
        transaction.setSignature(purchase.getSignedRequest());
        final String developerPayload = payloads.getPayload(product.getSku()).orElse(purchase.getDeveloperPayload());
        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(product.getSku(), product, transaction, developerPayload);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(result);
                }
                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    @Override
    public void requestFail(int code, String message, String sku, MRGSMap params) {
        if (sku != null) {
            purchasesOnVerification.remove(sku);
        } else {
            purchasesOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(code, message), getProductInfo(sku));
    }

    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String sku = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(sku, product,
                BillingUtils.toTransaction(product), error, payloads.getPayload(product != null ? sku : null).orElse(""));
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveFailedPurchase(result);
                }
                callTransactionRestoreCompleteIfNeed(result.getProductIdentifier());
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;

        new OwnedPurchasesCollector(getContext(), products).collect(new Collector.ResultCallback<List<Purchase>>() {
            @Override
            public void onSuccess(List<Purchase> result) {
                final List<Purchase> pending = new ArrayList<>();
                for (Purchase purchase : result) {
                    if (!purchase.isConsumed()) {
                        pending.add(purchase);
                        purchasesToBeRestored.add(purchase.getSku());
                    }
                }
                if (purchasesToBeRestored.isEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty");
                    restoreTransactionRunning = false;
                    callTransactionRestoreComplete();
                    return;
                }
                for (Purchase purchase : pending) {
                    proceedPurchase(purchase, products.get(purchase.getSku()));
                }
            }

            @Override
            public void onFailed(MRGSError error) {
                MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed(String sku) {
        if (restoreTransactionRunning && purchasesToBeRestored.remove(sku) && purchasesToBeRestored.isEmpty()) {
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsResponse(response);
                }
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsError(response);
                }
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enabled ? "enabled" : "disabled"));
        this.autoRestoreTransactions = enabled;
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public String getBillingName() {
        return BILLING_FACEBOOK_CLOUD;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return MRGSReflection.isClassExists("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d(TAG + "#openSubscriptionManager is not supported.");
    }
}
