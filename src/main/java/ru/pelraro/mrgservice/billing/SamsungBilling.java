/*
 * Connects the MRGS billing layer to the Samsung in-app purchase SDK. It loads the store catalog,
 * starts payments, restores owned items and sends each purchase to the MRGS server for a receipt
 * check before the delegate hears of it. Catalog loading fills purchaseItems through
 * onGetProducts, and buying and restoring both look products up there, so the catalog must be
 * loaded first. A purchase flows from buyItem to startPayment, onPayment, reportPurchase and
 * sendRequestToServer, which queues a BankCheckReceipt request. The server outcome arrives through
 * requestSuccess or requestFail, whose tasks run on the UI thread, notify the delegate and, on
 * success, consume the item; currentProduct, productsOnVerification and the payload storage carry
 * state between these asynchronous steps.
 */
package ru.pelraro.mrgservice.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.billing.internal.SamsungUtils;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.internal.utils.Preconditions;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Implements every Samsung SDK listener interface it uses, so this instance is itself the callback
 * for each store request, and also the validation listener through which the server outcome
 * arrives.
 */
@SuppressWarnings("unused")
final class SamsungBilling extends MRGSBilling implements
        OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener,
        OnConsumePurchasedItemsListener, OnPurchaseValidationListener {

    /**
     * Tag under which MRGSPayLog records entries from this class.
     */
    static final String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * SDK helper obtained for the application context in the constructor; every store request goes
     * through it.
     */
    IapHelper iapHelper;
    /**
     * Empty until setDelegate receives a non-null delegate. Every callback checks presence, so
     * results are silently dropped while none is set.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Catalog keyed by SKU and rebuilt on each successful product load; getProductInfo returns
     * null for any SKU not loaded.
     */
    Map<String, MRGSBillingProduct> purchaseItems = new TreeMap<>();

    /**
     * Product of the purchase in flight. It is set by buyItemInternal, by onPayment when absent,
     * and by each restored item, and it is cleared only after a successful server check starts
     * consumption.
     */
    private Optional<BillingProduct> currentProduct = Optional.empty();
    /**
     * SKUs whose receipts are queued for server checking, in a synchronized list because SDK
     * callbacks and UI-thread result tasks both touch it. While a SKU is listed,
     * sendRequestToServer skips it until a result task removes it.
     */
    private final List<String> productsOnVerification =
            Collections.synchronizedList(new ArrayList<String>());
    /**
     * Developer payloads per SKU, stored at buy time and copied onto the product in onPayment.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * When true, a successful catalog load immediately starts restoreTransaction.
     */
    private boolean autoRestoreTransactions;

    /**
     * Fails fast through Preconditions when the params or their operation mode are null, before
     * the SDK is touched. SamsungUtils translates the mode into the SDK's own value.
     */
    SamsungBilling(final MRGSExternalSDKParams.SamsungBillingParams billingParams) {
        MRGSLog.d("MRGSSamsungBilling init with: " + billingParams);
        Preconditions.checkNotNull(billingParams, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(billingParams.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");
        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(
                SamsungUtils.toSamsungOperationMode(billingParams.getOperationMode()));
    }

    public static SamsungBilling newInstance(final MRGSExternalSDKParams.SamsungBillingParams billingParams) {
        return new SamsungBilling(billingParams);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // ofNullable lets a null argument clear the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productIdentifier) {
        // Returns null for unknown SKUs. Callers cast the result to BillingProduct, which holds
        // because this class only puts BillingProduct values into the map.
        return purchaseItems.get(productIdentifier);
    }


    /**
     * Records the call for the integration check, then asks the SDK for product details with an
     * empty id string; the answer comes back in onGetProducts on this instance.
     */
    private void getProductsInfoInternal() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        iapHelper.getProductsDetails("", this);
    }


    @Override
    public void buyItem(String productId) {
        // The two-argument overload turns a missing payload into an empty string.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productID, String developerPayload) {
        // Rejects unknown SKUs early with code 3, so products must be loaded before buying.
        // Failures are reported asynchronously through requestFail rather than thrown.
        if (getProductInfo(productID) == null) {
            requestFail(3, "Invalid SKU: " + productID, "", null);
            return;
        }
        if (developerPayload == null) {
            developerPayload = "";
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productID, developerPayload));
    }

    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request is reported as a failed purchase with code 3 and an empty SKU.
        if (request == null) {
            requestFail(3,
                    "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }
        buyItemInternal(request);
    }

    /**
     * Checks in order that the SKU is in the catalog, that a current user is known and that the
     * payload fits, failing through requestFail with codes 3, 2 and 1. State changes and payment
     * start only after all three pass.
     */
    private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        final BillingProduct product = (BillingProduct) getProductInfo(request.productIdentifier);
        if (product == null) {
            requestFail(3, "Invalid SKU: "
                    + request.productIdentifier, "", null);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2,
                    "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }
        final String developerPayload = request.getDeveloperPayload().orElse("");
        // The limit counts encoded bytes in the platform default charset, not characters. For
        // example, 200 two-byte characters give 400 bytes and are rejected, while 255 ASCII
        // characters pass.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)",
                    request.getProductIdentifier(), null);
            return;
        }

        // Product and payload are stored before the payment starts, so onPayment can find them
        // when the SDK calls back.
        currentProduct = Optional.of(product);
        payloads.putPayload(request.getProductIdentifier(), developerPayload);
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // startPayment is posted to the UI thread, and its result comes back through onPayment on
        // this instance.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                iapHelper.startPayment(request.getProductIdentifier(),
                        developerPayload == null ? "" : developerPayload, false, SamsungBilling.this);
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // Requests owned items with "all". onGetOwnedProducts then keeps only consumable item-type
        // purchases and submits each for a server check.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void autoRestoreTransactions(boolean value) {
        autoRestoreTransactions = value;
    }

    /**
     * UI-thread task run after the server accepts a receipt. It releases the SKU from
     * verification, reports success with the current transaction, clears the pay log and consumes
     * the purchase in the store.
     */
    class TaskPayLogJsonResponse implements Runnable {
        private final String answer;
        private final String productId;
        private final MRGSMap params;

        TaskPayLogJsonResponse(final String answer, final String productId,
                final MRGSMap parameters) {
            this.answer = answer;
            this.productId = productId;
            this.params = parameters;
        }

        @Override
        public void run() {
            MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productId);
            BillingProduct product = (BillingProduct) getProductInfo(productId);
            if (product != null) {
                // If the SKU is no longer in the catalog, every pending verification is dropped,
                // so no SKU stays blocked.
                productsOnVerification.remove(product.getSku());
            } else {
                productsOnVerification.clear();
            }
            if (delegate.isPresent()) {
                BankTransaction transaction = new BankTransaction();
                // Transaction id and raw receipt come from currentProduct, or are empty strings
                // when no purchase is in flight.
                transaction.setTransactionId(currentProduct.isPresent() ?
                        currentProduct.get().transactionId : "");
                transaction.setRawPurchaseResult(currentProduct.isPresent() ?
                        currentProduct.get().transactionReceipt : "");
                BankPurchaseResult result = new BankPurchaseResult(productId,
                        product, transaction, product != null ? product.developerPayload : "");

                delegate.get().
                        onReceiveSuccessfulPurchase(result);

            }
            // After a success the pay log is cleared; the failure task uploads it instead.
            MRGSPayLog.instance().clear();

            // Consumption uses the stored receipt, which is the purchase id, and is answered in
            // onConsumePurchasedItems. Emptying currentProduct then ends the purchase in flight.
            if (currentProduct.isPresent()) {
                iapHelper.consumePurchasedItems(currentProduct.get().transactionReceipt,
                        SamsungBilling.this);
                currentProduct = Optional.empty();
            }
        }
    }

    /**
     * UI-thread failure task, used both for local checks in buyItem and for server rejections. It
     * releases the SKU, uploads the pay log with the answer text and reports a failed purchase
     * built from the catalog product.
     */
    class TaskPayLogJsonError implements Runnable {
        private final int code;
        private final String answer;
        private final String itemId;
        private final MRGSMap params;

        TaskPayLogJsonError(final int code, final String answer, final String itemId,
                final MRGSMap parameters) {
            this.code = code;
            this.answer = answer;
            this.itemId = itemId;
            this.params = parameters;
        }

        @Override
        public void run() {
            MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
            // An unknown or empty SKU falls back to a blank BillingProduct and drops all pending
            // verifications, and the NullPointerException branch does the same. As a result the
            // delegate branch always has a product object.
            BillingProduct item = null;
            try {
                item = (BillingProduct) getProductInfo(itemId);
                if (item != null) {
                    productsOnVerification.remove(item.getSku());
                } else {
                    item = new BillingProduct();
                    productsOnVerification.clear();
                }
            } catch (NullPointerException exception) {
                item = new BillingProduct();
                productsOnVerification.clear();
            }

            MRGSPayLog.instance().sendToServer(answer);

            if (delegate.isPresent()) {
                // The raw receipt is set only when the converted transaction is this package's
                // BankTransaction type.
                MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);
                if (transaction instanceof BankTransaction) {
                    ((BankTransaction) transaction).setRawPurchaseResult(item.transactionReceipt);
                }
                // The caller's code and answer text become the error the delegate sees.
                final MRGSError error = MRGSBillingError.MRGSBillingError(code, answer);
                BankPurchaseResult result = new BankPurchaseResult(item.getSku(),
                        item, transaction, error, item.developerPayload);
                delegate.get().onReceiveFailedPurchase(result);
            }

        }
    }

    @Override
    public void requestSuccess(String requestID, final String itemId, final MRGSMap params) {
        // Both result entry points post their work to the UI thread, so delegate calls and state
        // updates from server results happen there.
        MRGSThreadUtil.invokeInUiThread(new TaskPayLogJsonResponse(requestID, itemId, params));
    }

    @Override
    public void requestFail(int code, String answer, String itemId, final MRGSMap params) {
        MRGSThreadUtil.invokeInUiThread(new TaskPayLogJsonError(code, answer, itemId, params));
    }

    //
    // Payment system availability methods
    //
    @Override
    public boolean isBillingAvailable(Context ctx) {
        // Availability comes straight from HelperUtil.checkAppsPackage, and only a zero result
        // counts as available.
        return HelperUtil.checkAppsPackage(ctx) == 0;
    }

    @Override
    public void isBillingAvailable(final Context ctx, final MRGSBillingAvailableCallback callback) {
        // Answers synchronously through the callback; a null callback is ignored.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(ctx));
        }
    }

    @Override
    public void openSubscriptionManager(final Activity activity) {
        // Only logs; no delegate callback follows.
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        // The request's contents are not used; the whole catalog is loaded each time.
        getProductsInfoInternal();
    }

    /**
     * Handles the catalog answer. A null ErrorVo or a non-zero code is reported as a products
     * error and leaves purchaseItems unchanged. Otherwise the catalog is rebuilt, the delegate
     * gets the products with an empty invalid-id list, and auto restore may follow.
     */
    @Override
    public void onGetProducts(final ErrorVo errorVo, final ArrayList<ProductVo> itemList) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);

        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US,
                    "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(), errorVo.getErrorCode()));
            final MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(),
                    errorVo.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }

        ArrayList<MRGSBillingProduct> products = mrgsPurchaseItemsFromSamsungProducts(itemList);
        if (delegate.isPresent()) {
            final BankProductsResponse response =
                    BankProductsResponse.newInstance(products, Collections.<String>emptyList());
            delegate.get().onReceiveProductsResponse(response);
        }
        // Restoring only after the rebuild lets onGetOwnedProducts find each owned item's product.
        if (autoRestoreTransactions) {
            restoreTransaction();
        }
    }

    /**
     * Handles the payment result. Code 1 counts as a user cancel, while a missing ErrorVo or
     * PurchaseVo, or any other non-zero code, is reported as a failed purchase for currentProduct.
     * Otherwise the product is resolved, its payload is attached and the purchase goes to
     * reportPurchase.
     */
    @Override
    public void onPayment(final ErrorVo errorVo, final PurchaseVo purchase) {
        // The cancel check runs before the null check, so a cancel is reported even when no
        // purchase object arrives.
        if (errorVo != null &&
                errorVo.getErrorCode() == 1) {
            userCanceledPurchases(currentProduct.orElse(null));
            return;
        }

        if (errorVo == null || purchase == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                final String productId = currentProduct.isPresent() ?
                        currentProduct.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(productId,
                        currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, String.format(Locale.US,
                    "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                final String productId = currentProduct.isPresent() ?
                        currentProduct.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(productId,
                        currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // With no purchase in flight, the product is looked up by the purchase id and the SDK ids
        // are copied onto it. An unknown id ends in a failed purchase with an empty SKU.
        if (!currentProduct.isPresent()) {
            final BillingProduct item = (BillingProduct) getProductInfo(purchase.getPurchaseId());
            if (item == null) {
                final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                        "Samsung onPayment item is null");
                if (delegate.isPresent()) {
                    final String productId = currentProduct.isPresent() ?
                            currentProduct.get().getSku() : "";
                    BankPurchaseResult result = new BankPurchaseResult(productId,
                            currentProduct.orElse(null), error, "");
                    delegate.get().onReceiveFailedPurchase(result);
                }
                return;
            }
            item.transactionId = purchase.getPaymentId();
            item.transactionReceipt = purchase.getPurchaseId();
            currentProduct = Optional.of(item);
        }
        // The payload saved by buyItemInternal replaces the product's field only when one was
        // stored for this SKU.
        Optional<String> devPayload = payloads.getPayload(currentProduct.get().sku);
        if (devPayload.isPresent()) {
            currentProduct.get().developerPayload = devPayload.get();
        }
        reportPurchase(purchase, currentProduct.get());
    }

    /**
     * Builds a cancel result from the product's stored ids and payload, or an empty result when
     * nothing was in flight; both carry an error text.
     */
    private void userCanceledPurchases(BillingProduct item) {
        MRGSLog.function();
        if (item != null) {
            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(item.transactionId);
            transaction.setRawPurchaseResult(item.transactionReceipt);
            BankPurchaseResult result = new BankPurchaseResult(item.getSku(),
                    item, transaction, item.developerPayload);
            result.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            callPurchaseCanceledDelegate(result);
        } else {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "User canceled purchase but purchase item is empty");
            callPurchaseCanceledDelegate(new BankPurchaseResult("", null, error, ""));
        }
    }

    /**
     * The delegate call is posted to the UI thread, like the success and failure tasks.
     */
    private void callPurchaseCanceledDelegate(
            final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    /**
     * Builds and queues the receipt check for one purchase. Nested maps carry GET query values and
     * a POST body with the receipt, ids, product data, and optional payload and verify URL.
     * SENDING_PARAMS carries the flags and the raw store fields.
     */
    private void sendRequestToServer(final String transactionId,
            final String transactionReceipt,
            final BillingProduct product,
            final Optional<String> verifyUrl) {
        // Skips when this SKU already has a check pending, such as a second owned entry with the
        // same SKU.
        if (productsOnVerification.contains(product.getSku())) {
            return;
        }
        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
        MRGSMap item = new MRGSMap();
        item.put("localizedDescription", product.description);
        item.put("localizedTitle", product.title);
        item.put("productIdentifier", product.sku);
        // When micros parse and a currency is set, the price is sent as a number in currency
        // units: 990000 micros with USD gives 0.99 and a localeIdentifier of USD. Otherwise,
        // including a parse failure, the store's formatted price string is sent.
        try {
            long price = Long.parseLong(product.getPriceMicros());
            final String currencyCode = product.getCurrency();
            if (price > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                item.put("price", price * 1e-06);
                item.put("localeIdentifier", currencyCode);
            } else {
                item.put("price", product.price);
            }
        } catch (Throwable t) {
            item.put("price", product.price);
        }

        MRGSMap samsungItem = new MRGSMap();
        samsungItem.put("productId", product.sku);
        samsungItem.put("transaction_id", product.transactionId);
        samsungItem.put("price_amount_micros", product.getPriceMicros());
        samsungItem.put("price_currency_code", product.getCurrency());
        samsungItem.put("type", product.type);

        MRGSMap params2Send = new MRGSMap();
        MRGSMap getParams = new MRGSMap();
        getParams.put("action", "BankCheckReceipt");
        getParams.put("sq", product.sku);
        params2Send.put("GET", getParams);

        // The ids are written onto the catalog product only after samsungItem was filled. So
        // samsungItem's transaction_id holds the value the product had on entry, while postParams
        // gets the new one.
        product.transactionId = transactionId;
        product.transactionReceipt = transactionReceipt;
        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", transactionReceipt);
        // transactionIdentifier carries the SKU, not a transaction id.
        postParams.put("transactionIdentifier", product.sku);
        postParams.put("transactionId", product.transactionId);
        postParams.put("product", item);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");

        // Optional fields are added only when non-empty.
        if (!MRGSStringUtils.isEmpty(product.developerPayload)) {
            postParams.put("developerPayload", product.developerPayload);
        }
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            postParams.put("verifyUrl", verifyUrl.get());
        }
        params2Send.put("POST", postParams);

        // SEND_NOW and SECURE travel with the request to the transfer manager, together with the
        // raw store fields.
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendingParams.put("SAMSUNG_ITEM", samsungItem);
        params2Send.put("SENDING_PARAMS", sendingParams);
        MRGSLog.vp("billing params2Send = " + params2Send);

        // The SKU is marked before queueing, so any later call for it returns early until a result
        // task removes it.
        productsOnVerification.add(product.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }

    /**
     * Requires both ids before submitting. A null purchase fails with code 0, and an empty payment
     * or purchase id fails with code 3, all through requestFail with the product's SKU.
     */
    private void reportPurchase(final PurchaseVo purchase, final BillingProduct product) {
        if (purchase == null) {
            final String error = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(0, error, product.sku, null);
            return;
        }
        if (MRGSStringUtils.isEmpty(purchase.getPaymentId())) {
            final String error = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(3, error, product.sku, null);
            return;
        }
        if (MRGSStringUtils.isEmpty(purchase.getPurchaseId())) {
            final String error = "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'";
            requestFail(3, error, product.sku, null);
            return;
        }
        // The SDK's verify URL is forwarded only when present.
        sendRequestToServer(purchase.getPaymentId(), purchase.getPurchaseId(),
                product, Optional.ofNullable(purchase.getVerifyUrl()));
    }

    private BillingProduct mrgsPurchaseItemFromSamsungProduct(ProductVo product) {
        final BillingProduct item = new BillingProduct();
        item.sku = product.getItemId();
        item.title = product.getItemName();
        item.description = product.getItemDesc();
        item.price = product.getItemPriceString();
        item.currency = product.getCurrencyCode();
        // Micros are the decimal price times a million, rounded: 4.99 gives 4990000.
        item.priceMicros = String.valueOf(Math.round(
                product.getItemPrice() * 1E06));
        // Only "subscription" maps to "subs"; every other type maps to "cons".
        item.type = product.getType().equals("subscription") ?
                "subs" : "cons";
        return item;
    }

    /**
     * Clears the catalog before refilling, so SKUs missing from the new answer stop resolving. A
     * repeated SKU keeps its last entry in the map but appears twice in the returned list.
     */
    private ArrayList<MRGSBillingProduct> mrgsPurchaseItemsFromSamsungProducts(
            final ArrayList<ProductVo> products) {
        ArrayList<MRGSBillingProduct> result = new ArrayList<>(products.size());
        purchaseItems.clear();
        for (ProductVo productVo : products) {
            BillingProduct product = mrgsPurchaseItemFromSamsungProduct(productVo);
            purchaseItems.put(product.sku, product);
            result.add(product);
        }
        return result;
    }

    /**
     * Handles the owned list. A null ErrorVo ends processing, while a non-zero code is only logged
     * and the list is still walked. Each consumable item-type purchase whose SKU is in the catalog
     * gets its receipt, payment id and pass-through payload copied onto the product, then is
     * submitted for checking.
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> purchaseList) {
        if (errorVo == null) {
            return;
        }
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US,
                    "Error %s onGetOwnedProducts. %d",
                    errorVo.getErrorString(), errorVo.getErrorCode()));
        }
        for (OwnedProductVo item : purchaseList) {
            if (!item.getType().equals("item")) {
                // Don't support subscription for now, can get item only
                continue;
            }
            if (!item.getIsConsumable()) {
                // Don't support non-consume products
                continue;
            }
            BillingProduct product = (BillingProduct) getProductInfo(item.getItemId());
            if (product != null) {
                product.transactionReceipt = item.getPurchaseId();
                product.transactionId = item.getPaymentId();
                product.developerPayload = item.getPassThroughParam();
                // currentProduct ends as the last restored product, so the success task consumes
                // that product's receipt.
                currentProduct = Optional.of(product);
                sendRequestToServer(item.getPaymentId(),
                        item.getPurchaseId(), product, Optional.<String>empty());
            } else {
                MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId "
                        + item.getItemId());
            }
        }
    }

    /**
     * Consumption answer. A null ErrorVo or non-zero code stops after at most one log line;
     * otherwise each consumed entry is dumped to the debug log.
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo,
            ArrayList<ConsumeVo> consumeList) {
        if (errorVo == null) {
            return;
        }
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror "
                    + errorVo.getErrorCode());
            return;
        }
        for (ConsumeVo item : consumeList) {
            MRGSLog.d("Samsung billing Consumed item " + item.dump());
        }
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public void redeemPromoCode(final String promoCode) {
        // Not supported yet
    }
}
